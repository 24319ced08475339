/*
 * Holds one integer request id and nothing else.
 */
package Contenedores.config.requests;

public class CompleteConfigAuthRequest {
	public int idDeLaSolicitud;
}
