package Tray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Ayuda de las pruebas: espera a que JavaFX muestre una ventana, lee sus nodos y anota cada
 * ventana que se muestra.
 */
public class VentanasFx {

	/**
	 * Cada ventana que se muestra, aunque otra la oculte enseguida: un globo oculta el último que
	 * se abrió, así que los globos se buscan aquí y no entre las ventanas abiertas.
	 */
	public static final List<Window> LAS_MOSTRADAS = new CopyOnWriteArrayList<>();

	static {
		new JFXPanel();
		Platform.runLater(() -> Window.getWindows().addListener((ListChangeListener<Window>) elCambio -> {
			while (elCambio.next()) {
				LAS_MOSTRADAS.addAll(elCambio.getAddedSubList());
			}
		}));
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
