/*
 * The constructor sets the success flag. The request id is assigned separately.
 */
package Contenedores.config.requests.responses;

public class ConfigAuthResponse {
	public boolean fueExitoso;
	public int idDeLaSolicitud;

	public ConfigAuthResponse(boolean fueExitoso) {
		this.fueExitoso = fueExitoso;
	}
}
