package Tray.Opciones.ValidadorDocumentos.FormularioDeCarga;

import Tray.Opciones.FormularioDeCarga;
import Tray.Opciones.ValidadorDocumentos.FormularioValidacionControlador;

import javafx.stage.Stage;

import mibedex.validador.ValidationServiceClient;

/**
 * Ventana de carga que consulta al servicio el tamaño máximo de los documentos a validar y luego
 * abre el formulario de validación con ese tamaño (0 si no se pudo obtener, que el formulario muestra
 * como error). Sigue el patrón de los demás formularios: el estado vive en campos estáticos y la
 * única instancia que se muestra es laInstancia.
 */
public class FormularioValidacionCargaDeParametroControlador extends FormularioDeCarga {

	/** El único objeto que se pasa a start() y que es el controlador del FXML. */
	private static FormularioValidacionCargaDeParametroControlador laInstancia;

	/** true: muestra la ventanita "Cargando…" mientras consulta el servicio; false: consulta sin mostrarla. */
	private static boolean muestreLaVentanaDeCarga;

	public FormularioValidacionCargaDeParametroControlador() {
		super("Agente MIBEDEX Validador de documentos", "Cargando\u2026");
	}

	/**
	 * @param muestreLaVentanaDeCarga si se muestra la ventanita de carga mientras se consulta el servicio.
	 */
	public FormularioValidacionCargaDeParametroControlador(boolean muestreLaVentanaDeCarga) {
		if (laInstancia == null) {
			laInstancia = new FormularioValidacionCargaDeParametroControlador();
		}
		FormularioValidacionCargaDeParametroControlador.muestreLaVentanaDeCarga = muestreLaVentanaDeCarga;
		laInstancia.run();
	}

	@Override
	protected boolean MuestreLaVentana() {
		return muestreLaVentanaDeCarga;
	}

	@Override
	protected void InicieLaCarga(Stage laVentana) {
		CargueEnOtroHilo("CargaDeParametroDeValidacion", () -> new ValidationServiceClient().getMaximumSize(),
				"Ocurri\u00f3 un error al consultar el tama\u00f1o m\u00e1ximo del documento a validar.", 0, elTamanoMaximo -> {
					laVentana.hide();
					new FormularioValidacionControlador(elTamanoMaximo);
				});
	}
}
