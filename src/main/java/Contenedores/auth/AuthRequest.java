package Contenedores.auth;

/**
 * Solicitud de autenticación del suscriptor.
 */
public class AuthRequest {
	public String identificacion;
}
