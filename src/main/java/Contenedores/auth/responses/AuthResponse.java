package Contenedores.auth.responses;

import java.util.Date;

/**
 * Respuesta a una solicitud de autenticación.
 */
public class AuthResponse {
	public boolean fueExitoso;
	public int idDeLaSolicitud;
	public Date fechaDeExpiracion;

	public AuthResponse(boolean fueExitoso) {
		this.fueExitoso = fueExitoso;
	}
}
