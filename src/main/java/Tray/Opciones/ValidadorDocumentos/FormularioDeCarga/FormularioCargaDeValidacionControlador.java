/*
 * Shows a loading window while the document is sent to the validation service, then hides that
 * window and opens either the result window or the validation form with an error. The constructor
 * with arguments stores the path, name and maximum size in static fields and runs one shared
 * instance. InicieLaCarga copies those fields into locals for the service call and its callback. A
 * failed validation reopens the form with the same path, name and size.
 */
package Tray.Opciones.ValidadorDocumentos.FormularioDeCarga;

import Contenedores.SolicitudDocumento;
import Contenedores.validador.RespuestaValidacion;

import Tray.Opciones.FormularioDeCarga;
import Tray.Opciones.ValidadorDocumentos.FormularioResultadoValidacionControlador;
import Tray.Opciones.ValidadorDocumentos.FormularioValidacionControlador;

import hubclient.AppState;

import javafx.stage.Stage;

import mibedex.validador.ValidationServiceClient;

/**
 * Ventana de carga que envía el documento al servicio para validar sus firmas. Con una respuesta
 * exitosa abre la ventana del resultado; si la validación falla vuelve a abrir el formulario de
 * validación con el error.
 */
public class FormularioCargaDeValidacionControlador extends FormularioDeCarga {

	/** El único objeto que se pasa a start() y que es el controlador del FXML. */
	private static FormularioCargaDeValidacionControlador laInstancia;

	/**
	 * Static because the instance that runs is laInstancia, not the object the caller builds with
	 * new.
	 */
	private static String laRutaDelArchivo;
	private static String elNombreDelDocumento;
	private static int elTamanoMaximo;

	public FormularioCargaDeValidacionControlador() {
		super("Agente MIBEDEX Validador de documentos", "Validando el documento\u2026");
	}

	public FormularioCargaDeValidacionControlador(String laRutaDelArchivo, String elNombreDelDocumento, int elTamanoMaximo) {
		if (laInstancia == null) {
			laInstancia = new FormularioCargaDeValidacionControlador();
		}
		FormularioCargaDeValidacionControlador.laRutaDelArchivo = laRutaDelArchivo;
		FormularioCargaDeValidacionControlador.elNombreDelDocumento = elNombreDelDocumento;
		FormularioCargaDeValidacionControlador.elTamanoMaximo = elTamanoMaximo;
		laInstancia.run();
	}

	@Override
	protected void InicieLaCarga(Stage laVentana) {
		// Copied into locals so the lambdas keep this run's values even if a later call overwrites
		// the static fields.
		String laRuta = laRutaDelArchivo;
		String elNombre = elNombreDelDocumento;
		int elMaximo = elTamanoMaximo;
		CargueEnOtroHilo("ValidacionDeDocumento",
				() -> new ValidationServiceClient().validateDocument(new SolicitudDocumento(AppState.getInstance().token, elNombre, LeaElDocumento(laRuta))),
				"Ocurri\u00f3 un error al validar el documento.", new RespuestaValidacion(false, "No fue posible leer el documento."),
				laRespuesta -> MuestreElResultadoDeLaValidacion(laVentana, laRuta, elNombre, elMaximo, laRespuesta));
	}

	private void MuestreElResultadoDeLaValidacion(Stage laVentana, String laRuta, String elNombre, int elMaximo, RespuestaValidacion laRespuesta) {
		laVentana.hide();
		if (laRespuesta.fueExitoso) {
			// A successful response with a null or empty name gets the name given by the caller.
			if (laRespuesta.nombre == null || laRespuesta.nombre.isEmpty()) {
				laRespuesta.nombre = elNombre;
			}
			new FormularioResultadoValidacionControlador(laRespuesta);
		} else {
			// A null or empty error message is replaced by a generic one before the form is
			// reopened with its error flag set to true.
			String elMensaje = laRespuesta.mensajeDeError == null || laRespuesta.mensajeDeError.isEmpty()
					? "No fue posible validar el documento." : laRespuesta.mensajeDeError;
			new FormularioValidacionControlador(true, elMensaje, laRuta, elNombre, elMaximo);
		}
	}
}
