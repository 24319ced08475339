package Tray;

import Sesiones.CoordinadorDeInicioDeSesion;

import hubclient.AppState;
import hubclient.ClientView;

import model.TipoDeInicio;

/**
 * Inicia la sesión para una vista fuera del hilo que lo pide. En el inicio automático espera a
 * que haya una tarjeta.
 */
public class HiloDeConexion extends Thread {

	private final ClientView laVista;

	public HiloDeConexion(ClientView laVista) {
		this.laVista = laVista;
	}

	@Override
	public void run() {
		AppState.getInstance().conexionDetenida = false;
		new CoordinadorDeInicioDeSesion(laVista).inicieSesion(AppState.getInstance().startMode == TipoDeInicio.Automatico);
	}
}
