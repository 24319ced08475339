package Tray.Opciones.FirmarDocumentos.FormularioDeCarga;

import Contenedores.firma.SolicitudFirmaDocumento;
import Contenedores.firma.respuesta.RespuestaFirmaDocumento;

import Tray.ConsolaControlador;
import Tray.Opciones.FormularioDeCarga;

import hubclient.AppState;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import mibedex.firma.SigningServiceClient;

/**
 * Ventana que solicita al servicio la firma del documento, espera (en un hilo aparte) a que el
 * suscriptor la confirme con su tarjeta, y luego deja elegir dónde guardar el documento firmado.
 * Los errores se muestran en la misma ventana; al cerrarla se habilita otra vez la opción de firma
 * de la consola.
 */
public class FormularioFirmaCargaDeFirmaControlador extends FormularioDeCarga {

	/** El único objeto que se pasa a start() y que es el controlador del FXML. */
	private static FormularioFirmaCargaDeFirmaControlador laInstancia;

	@FXML
	private ProgressIndicator indicador;
	/** Oculto en el FXML mientras el servicio firma: la llamada sigue esperando la confirmación. */
	@FXML
	private Button btnCerrar;

	private static int elTipoDeFirma;
	private static String laRutaDelArchivo;
	private static int laExtensionDelArchivo;
	private static String laRazon;
	private static String elNombreDelDocumento;

	public FormularioFirmaCargaDeFirmaControlador() {
		super("Agente MIBEDEX Firma de documentos", "Firmando el documento\u2026 Confirme la firma con su tarjeta cuando se le solicite.",
				"Recursos/Opciones/FirmarDocumentos/FormularioDeCarga/FormularioFirmaCargaDeFirmaFx.fxml");
	}

	public FormularioFirmaCargaDeFirmaControlador(int elTipoDeFirma, String laRutaDelArchivo, int laExtensionDelArchivo, String laRazon, String elNombreDelDocumento) {
		if (laInstancia == null) {
			laInstancia = new FormularioFirmaCargaDeFirmaControlador();
		}
		FormularioFirmaCargaDeFirmaControlador.elTipoDeFirma = elTipoDeFirma;
		FormularioFirmaCargaDeFirmaControlador.laRutaDelArchivo = laRutaDelArchivo;
		FormularioFirmaCargaDeFirmaControlador.laExtensionDelArchivo = laExtensionDelArchivo;
		FormularioFirmaCargaDeFirmaControlador.laRazon = laRazon;
		FormularioFirmaCargaDeFirmaControlador.elNombreDelDocumento = elNombreDelDocumento;
		laInstancia.run();
	}

	/**
	 * Lee el documento y llama al servicio en un hilo aparte; la llamada queda bloqueada hasta que
	 * el servicio responde (la confirmación con la tarjeta ocurre mientras tanto por el hub).
	 */
	@Override
	protected void InicieLaCarga(Stage laVentana) {
		SolicitudFirmaDocumento laSolicitud = new SolicitudFirmaDocumento(AppState.getInstance().token, elNombreDelDocumento, null,
				elTipoDeFirma, laExtensionDelArchivo, laRazon);
		String laRuta = laRutaDelArchivo;
		CargueEnOtroHilo("FirmaDeDocumento", () -> {
			laSolicitud.documento = LeaElDocumento(laRuta);
			return new SigningServiceClient().signDocument(laSolicitud);
		}, "Ocurri\u00f3 un error al firmar el documento.", new RespuestaFirmaDocumento(false, null),
				laRespuesta -> MuestreElResultadoDeLaFirma(laVentana, laRuta, laSolicitud.nombre, laRespuesta));
	}

	/**
	 * Si la firma fue exitosa pide dónde guardar el documento firmado y lo escribe; en cualquier
	 * caso deja el resultado en la ventana con el botón Cerrar.
	 */
	private void MuestreElResultadoDeLaFirma(Stage laVentana, String laRuta, String elNombre, RespuestaFirmaDocumento laRespuesta) {
		String elMensaje;
		if (laRespuesta != null && laRespuesta.fueExitoso && laRespuesta.documentoFirmado != null) {
			elMensaje = GuardeElDocumentoFirmado(laVentana, laRuta, elNombre, laRespuesta.documentoFirmado);
		} else {
			elMensaje = (laRespuesta != null && laRespuesta.mensajeDeError != null && !laRespuesta.mensajeDeError.isEmpty())
					? laRespuesta.mensajeDeError
					: "No es posible firmar el documento, por favor intente de nuevo.";
			lblMensaje.getStyleClass().add("error");
		}
		indicador.setVisible(false);
		indicador.setManaged(false);
		lblMensaje.setText(elMensaje);
		btnCerrar.setVisible(true);
	}

	/**
	 * @return el mensaje a mostrar: dónde quedó el documento, que no se guardó, o el error al guardarlo.
	 */
	private String GuardeElDocumentoFirmado(Stage laVentana, String laRuta, String elNombre, String elDocumentoFirmado) {
		try {
			byte[] elDocumento = Base64.getDecoder().decode(elDocumentoFirmado);
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Guardar el documento firmado");
			String elNombreFirmado = ObtengaElNombreDelDocumentoFirmado(elNombre);
			fileChooser.setInitialFileName(elNombreFirmado);
			int elPunto = elNombreFirmado.lastIndexOf('.');
			if (elPunto > 0) {
				fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Documento firmado", "*" + elNombreFirmado.substring(elPunto)));
			}
			File laCarpeta = new File(laRuta).getAbsoluteFile().getParentFile();
			if (laCarpeta != null && laCarpeta.isDirectory()) {
				fileChooser.setInitialDirectory(laCarpeta);
			}
			File elArchivo = fileChooser.showSaveDialog(laVentana);
			if (elArchivo == null) {
				return "El documento se firm\u00f3, pero no se guard\u00f3 porque no se eligi\u00f3 d\u00f3nde guardarlo.";
			}
			Files.write(elArchivo.toPath(), elDocumento);
			return "El documento firmado se guard\u00f3 en: " + elArchivo.getPath();
		} catch (Exception laExcepcion) {
			logger.error("Ocurri\u00f3 un error al guardar el documento firmado.", laExcepcion);
			lblMensaje.getStyleClass().add("error");
			return "El documento se firm\u00f3, pero no fue posible guardarlo.";
		}
	}

	/**
	 * Nombre propuesto para el documento firmado: "contrato.pdf" da "contrato-firmado.pdf" y un
	 * nombre sin extensión solo recibe "-firmado".
	 */
	static String ObtengaElNombreDelDocumentoFirmado(String elNombre) {
		String elNombreBase = elNombre == null || elNombre.isEmpty() ? "documento" : new File(elNombre).getName();
		int elPunto = elNombreBase.lastIndexOf('.');
		if (elPunto <= 0) {
			return elNombreBase + "-firmado";
		}
		return elNombreBase.substring(0, elPunto) + "-firmado" + elNombreBase.substring(elPunto);
	}

	@FXML
	protected void handleSubmitButtonCerrar(MouseEvent event) {
		try {
			// Habilita la opción de firma de la consola antes de ocultar la ventana, como el
			// formulario de firma.
			ConsolaControlador.Instancia().HabiliteLaOpcionDeFirma();
			((Node) (event.getSource())).getScene().getWindow().hide();
		} catch (Exception e) {
			logger.error("Ocurri\u00f3 un error al cerrar la ventana de firma.", e);
		}
	}
}
