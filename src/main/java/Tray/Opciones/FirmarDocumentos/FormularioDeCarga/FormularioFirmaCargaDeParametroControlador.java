package Tray.Opciones.FirmarDocumentos.FormularioDeCarga;

import Tray.Opciones.FirmarDocumentos.FormularioFirmaControlador;
import Tray.Opciones.FormularioDeCarga;

import javafx.stage.Stage;

import mibedex.firma.SigningServiceClient;

/**
 * Ventana de carga que consulta al servicio el tamaño máximo de los documentos a firmar y luego
 * abre el formulario de firma con ese tamaño (0 si no se pudo obtener, que el formulario muestra
 * como error). Sigue el patrón de los demás formularios: el estado vive en campos estáticos y la
 * única instancia que se muestra es laInstancia.
 */
public class FormularioFirmaCargaDeParametroControlador extends FormularioDeCarga {

	/** El único objeto que se pasa a start() y que es el controlador del FXML. */
	private static FormularioFirmaCargaDeParametroControlador laInstancia;

	/** true: muestra la ventanita "Cargando…" mientras consulta el servicio; false: consulta sin mostrarla. */
	private static boolean muestreLaVentanaDeCarga;

	public FormularioFirmaCargaDeParametroControlador() {
		super("Agente MIBEDEX Firma de documentos", "Cargando\u2026");
	}

	/**
	 * @param muestreLaVentanaDeCarga si se muestra la ventanita de carga mientras se consulta el servicio.
	 */
	public FormularioFirmaCargaDeParametroControlador(boolean muestreLaVentanaDeCarga) {
		if (laInstancia == null) {
			laInstancia = new FormularioFirmaCargaDeParametroControlador();
		}
		FormularioFirmaCargaDeParametroControlador.muestreLaVentanaDeCarga = muestreLaVentanaDeCarga;
		laInstancia.run();
	}

	@Override
	protected boolean MuestreLaVentana() {
		return muestreLaVentanaDeCarga;
	}

	@Override
	protected void InicieLaCarga(Stage laVentana) {
		CargueEnOtroHilo("CargaDeParametroDeFirma", () -> new SigningServiceClient().getMaximumSize(),
				"Ocurri\u00f3 un error al consultar el tama\u00f1o m\u00e1ximo del documento a firmar.", 0, elTamanoMaximo -> {
					laVentana.hide();
					new FormularioFirmaControlador(elTamanoMaximo);
				});
	}
}
