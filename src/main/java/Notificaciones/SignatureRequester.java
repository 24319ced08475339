package Notificaciones;

import hubclient.AppState;

/**
 * Quien pidió una firma desde el hub; la ventana de confirmación le avisa cómo terminó.
 */
public class SignatureRequester {

	public SignatureRequester() {
		AppState.getInstance().isSigning = true;
	}

	public void onSigningError() {
		Notificador.mostrar(Mensajes.mensajeErrorAlFirmar());
	}

	public void onClosed() {
		AppState.getInstance().isSigning = false;
	}
}
