/*
 * The constructor sets only the success flag. The token and expiry date are assigned afterwards.
 */
package Contenedores.config.requests.responses;

import java.util.Date;

public class CompleteConfigAuthResponse {
	public boolean fueExitoso;
	public String token;
	public Date fechaDeExpiracion;

	public CompleteConfigAuthResponse(boolean fueExitoso) {
		this.fueExitoso = fueExitoso;
	}
}
