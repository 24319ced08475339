package Tray.Opciones;

import Tray.VentanasFx;

import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Ayuda de las pruebas de firma y validación: las ventanas de carga comparten el título del
 * formulario que abren, así que se espera la ventana por su título y por uno de sus nodos.
 */
class FormulariosDeDocumentosFx {

	/** Espera hasta 20 s una ventana visible con ese título cuyo nodo #elId cumpla la condición. */
	static Stage espereLaVentana(String elTitulo, String elId, Predicate<Node> laCondicion) throws Exception {
		for (int i = 0; i < 200; i++) {
			Stage laVentana = VentanasFx.enFx(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof Stage && elTitulo.equals(((Stage) w).getTitle())) {
						Node elNodo = w.getScene().lookup("#" + elId);
						if (elNodo != null && laCondicion.test(elNodo)) {
							return (Stage) w;
						}
					}
				}
				return null;
			});
			if (laVentana != null) {
				return laVentana;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No se mostró la ventana " + elTitulo + " con #" + elId);
	}
}
