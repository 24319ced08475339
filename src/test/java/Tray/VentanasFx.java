package Tray;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Ayuda de las pruebas: espera a que JavaFX muestre una ventana y lee sus nodos.
 */
public class VentanasFx {

	static {
		new JFXPanel();
	}

	/** Espera hasta 10 s una ventana visible con ese título. */
	public static Stage espereLaVentana(String elTitulo) throws Exception {
		for (int i = 0; i < 100; i++) {
			Stage laVentana = enFx(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof Stage && elTitulo.equals(((Stage) w).getTitle())) {
						return (Stage) w;
					}
				}
				return null;
			});
			if (laVentana != null) {
				return laVentana;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No se mostró la ventana " + elTitulo);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> T nodo(Stage laVentana, String elId) throws Exception {
		return enFx(() -> (T) laVentana.getScene().lookup("#" + elId));
	}

	public static <T> T enFx(java.util.concurrent.Callable<T> laTarea) throws Exception {
		if (Platform.isFxApplicationThread()) {
			return laTarea.call();
		}
		FutureTask<T> laFutura = new FutureTask<>(laTarea);
		Platform.runLater(laFutura);
		return laFutura.get(10, TimeUnit.SECONDS);
	}

	/** Oculta todas las ventanas que hayan quedado abiertas. */
	public static void cierreTodo() throws Exception {
		enFx(() -> {
			for (Window w : Window.getWindows().toArray(new Window[0])) {
				w.hide();
			}
			return null;
		});
	}

	public static void cierre(Stage laVentana) throws Exception {
		enFx(() -> {
			laVentana.hide();
			return null;
		});
	}
}
