package utilidades;

import java.util.Date;

import hubclient.AppState;

/**
 * Revisa si el token obtenido al autenticarse sigue vigente.
 */
public class ValidadorDeToken {

	public boolean estaActivo() {
		AppState elEstado = AppState.getInstance();
		return elEstado.token != null && elEstado.fechaDeExpiracionDelToken != null
				&& elEstado.fechaDeExpiracionDelToken.after(new Date());
	}
}
