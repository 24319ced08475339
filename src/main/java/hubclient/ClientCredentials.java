package hubclient;

import com.github.signalr4j.client.Credentials;
import com.github.signalr4j.client.http.Request;

/**
 * Agrega el token de la sesión a cada solicitud que se hace al hub.
 */
public class ClientCredentials implements Credentials {

	@Override
	public void prepareRequest(Request laSolicitud) {
		laSolicitud.addHeader("Authorization", "Bearer " + AppState.getInstance().token);
	}
}
