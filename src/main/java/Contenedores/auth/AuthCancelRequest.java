/*
 * Holds one integer request id and nothing else.
 */
package Contenedores.auth;

public class AuthCancelRequest {
	public int idDeLaSolicitud;
}
