package Notificaciones;

import Tray.BalloonControlador;

/**
 * Muestra un mensaje en un globo. El globo duerme mientras se muestra, así que se abre en un
 * hilo propio y nunca en el hilo de JavaFX.
 */
public class Notificador {

	public static void mostrar(String elMensaje) {
		new Thread(() -> new BalloonControlador(elMensaje)).start();
	}
}
