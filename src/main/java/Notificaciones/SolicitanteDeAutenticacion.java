package Notificaciones;

import hubclient.AppState;

/**
 * Quien pidió una autenticación desde el hub; la ventana de confirmación le avisa cómo terminó.
 */
public class SolicitanteDeAutenticacion {

	public SolicitanteDeAutenticacion() {
		AppState.getInstance().isAuthenticating = true;
	}

	public void informeErrorAlFirmar() {
		Notificador.mostrar(Mensajes.mensajeErrorAlFirmar());
	}

	public void finalice() {
		AppState.getInstance().isAuthenticating = false;
	}
}
