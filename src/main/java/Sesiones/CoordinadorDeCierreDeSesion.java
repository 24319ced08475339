package Sesiones;

import hubclient.AppState;
import hubclient.HubClient;

/**
 * Cierra la sesión: informa la desconexión al hub, detiene la conexión y olvida el token.
 */
public class CoordinadorDeCierreDeSesion {

	public void cierreLaSesion(String elToken) {
		AppState elEstado = AppState.getInstance();
		elEstado.conexionDetenida = true;
		HubClient.getInstance().disconnect();
		if (elToken != null && elToken.equals(elEstado.token)) {
			elEstado.token = null;
			elEstado.fechaDeExpiracionDelToken = null;
		}
	}
}
