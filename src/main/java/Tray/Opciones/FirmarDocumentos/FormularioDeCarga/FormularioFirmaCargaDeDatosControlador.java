package Tray.Opciones.FirmarDocumentos.FormularioDeCarga;

import Contenedores.SolicitudDocumento;
import Contenedores.firma.respuesta.RespuestaFirma;

import Tray.Opciones.FirmarDocumentos.FormularioFirmaControlador;
import Tray.Opciones.FormularioDeCarga;

import hubclient.AppState;

import javafx.stage.Stage;

import mibedex.firma.SigningServiceClient;

/**
 * Ventana de carga que envía el documento elegido al servicio, recibe sus datos (formato, tamaño,
 * tipo de firma...) y vuelve a abrir el formulario de firma con ellos. Si la llamada falla, el
 * formulario se abre con errorAlValidar en true.
 */
public class FormularioFirmaCargaDeDatosControlador extends FormularioDeCarga {

	/** El único objeto que se pasa a start() y que es el controlador del FXML. */
	private static FormularioFirmaCargaDeDatosControlador laInstancia;

	private static String laRutaDelArchivo;
	private static String elNombreDelDocumento;
	private static int elTamanoMaximo;

	public FormularioFirmaCargaDeDatosControlador() {
		super("Agente MIBEDEX Firma de documentos", "Cargando el documento\u2026");
	}

	public FormularioFirmaCargaDeDatosControlador(String laRutaDelArchivo, String elNombreDelDocumento, int elTamanoMaximo) {
		if (laInstancia == null) {
			laInstancia = new FormularioFirmaCargaDeDatosControlador();
		}
		// Deben quedar listos antes de run(), porque start() los lee luego en el hilo de JavaFX.
		FormularioFirmaCargaDeDatosControlador.laRutaDelArchivo = laRutaDelArchivo;
		FormularioFirmaCargaDeDatosControlador.elNombreDelDocumento = elNombreDelDocumento;
		FormularioFirmaCargaDeDatosControlador.elTamanoMaximo = elTamanoMaximo;
		laInstancia.run();
	}

	@Override
	protected void InicieLaCarga(Stage laVentana) {
		String laRuta = laRutaDelArchivo;
		String elNombre = elNombreDelDocumento;
		int elMaximo = elTamanoMaximo;
		CargueEnOtroHilo("CargaDeDatosDeFirma",
				() -> new SigningServiceClient().uploadDocument(new SolicitudDocumento(AppState.getInstance().token, elNombre, LeaElDocumento(laRuta))),
				"Ocurri\u00f3 un error al cargar el documento a firmar.", null, laRespuesta -> {
					// Vuelve a abrir el formulario de firma; laRespuesta null indica que la llamada falló.
					laVentana.hide();
					boolean elErrorAlValidar = laRespuesta == null;
					// El formulario de firma lee la respuesta sin revisar si es null.
					RespuestaFirma laRespuestaAMostrar = elErrorAlValidar ? new RespuestaFirma() : laRespuesta;
					new FormularioFirmaControlador(elErrorAlValidar, laRuta, elNombre, laRespuestaAMostrar, elMaximo);
				});
	}
}
