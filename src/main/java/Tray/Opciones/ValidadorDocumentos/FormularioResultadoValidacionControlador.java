package Tray.Opciones.ValidadorDocumentos;

import Contenedores.validador.RespuestaValidacion;
import Contenedores.validador.firma.Firma;

import Tray.ConsolaControlador;
import Tray.Opciones.ValidadorDocumentos.Paneles.PanelDatosDocumento;
import Tray.Opciones.ValidadorDocumentos.Paneles.PanelDatosDocumentoConAdvertencia;
import Tray.Opciones.ValidadorDocumentos.Paneles.PanelErrorAlValidar;
import Tray.Opciones.ValidadorDocumentos.Paneles.PanelFirmantes;
import Tray.Opciones.ValidadorDocumentos.Paneles.PanelResumen;
import Tray.Opciones.ValidadorDocumentos.detalle.PanelDetalleFirmaAutoria;
import Tray.Opciones.ValidadorDocumentos.detalle.PanelDetalleFirmaResultado;
import Tray.Opciones.ValidadorDocumentos.detalle.PanelDetalleFirmaResumen;
import Tray.Opciones.ValidadorDocumentos.detalle.validacion.PanelDetalleFirmaDetalleValidacion;
import Tray.Opciones.ValidadorDocumentos.detalle.validacion.PanelDetalleFirmaDetalleValidacionConEstampa;

import java.net.URL;
import java.util.Date;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Logger;

/**
 * Ventana con el resultado de validar un documento: apila en un ScrollPane los paneles de datos
 * del documento, error, resumen, firmantes y el detalle de cada firma. Al cerrarla se habilita otra
 * vez la opción de validación de la consola.
 */
public class FormularioResultadoValidacionControlador extends Application implements Runnable {

	static final Logger logger = Logger.getLogger(FormularioResultadoValidacionControlador.class);

	/** El único objeto que se pasa a start() y que es el controlador del FXML. */
	private static FormularioResultadoValidacionControlador laInstancia;

	@FXML
	private FlowPane flowPane;
	@FXML
	private ImageView boximageLogo;
	@FXML
	private ScrollPane scrollPane;
	@FXML
	private VBox contenedorDePaneles;
	@FXML
	private Button btnCerrar;

	/** Respuesta del servicio que muestra la ventana; initialize() la lee al cargar el FXML. */
	private static RespuestaValidacion laRespuestaAMostrar;

	private double xOffset = 0;
	private double yOffset = 0;

	public FormularioResultadoValidacionControlador() {
		Platform.setImplicitExit(false);
	}

	public FormularioResultadoValidacionControlador(RespuestaValidacion laRespuesta) {
		if (laInstancia == null) {
			laInstancia = new FormularioResultadoValidacionControlador();
		}
		FormularioResultadoValidacionControlador.laRespuestaAMostrar = laRespuesta;
		laInstancia.run();
	}

	@Override
	public void start(final Stage primaryStage) throws Exception {
		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/FormularioResultadoValidacionFx.fxml"));
		flowPane = loader.load();
		flowPane.setStyle("-fx-border-color: #334261;");

		Scene scene = new Scene(flowPane, Color.WHITE);
		URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
		scene.getStylesheets().add(hojaDeEstilo.toExternalForm());

		// Permite arrastrar la ventana sin decoraciones
		flowPane.setOnMousePressed(elEvento -> {
			xOffset = elEvento.getSceneX();
			yOffset = elEvento.getSceneY();
		});
		flowPane.setOnMouseDragged(elEvento -> {
			primaryStage.setX(elEvento.getScreenX() - xOffset);
			primaryStage.setY(elEvento.getScreenY() - yOffset);
		});

		primaryStage.setScene(scene);
		primaryStage.setTitle("Agente MIBEDEX Resultado de la validaci\u00f3n");
		primaryStage.initStyle(StageStyle.UNDECORATED);
		primaryStage.setAlwaysOnTop(true);
		primaryStage.setResizable(false);
		primaryStage.initModality(Modality.APPLICATION_MODAL);
		primaryStage.show();
	}

	public void initialize() {
		URL elLogo = getClass().getClassLoader().getResource("Recursos/Logo-Firma-Digital.png");
		if (elLogo != null) {
			boximageLogo.setImage(new Image(elLogo.toExternalForm()));
		}
		scrollPane.setFitToWidth(true);
		MuestreElResultadoDeLaValidacion(laRespuestaAMostrar);
	}

	/**
	 * Apila los paneles: datos del documento (con la advertencia si la hay), el error que reporte
	 * el servicio, y si el documento tiene firmas el resumen, los firmantes y el detalle de cada una.
	 */
	private void MuestreElResultadoDeLaValidacion(final RespuestaValidacion laRespuesta) {
		contenedorDePaneles.getChildren().clear();

		if (laRespuesta.advertencia != null && !laRespuesta.advertencia.isEmpty()) {
			AgregueElPanel(() -> new PanelDatosDocumentoConAdvertencia().crearPanelDatosConAdvertencia(
					laRespuesta.nombre, laRespuesta.formato, laRespuesta.tamano, laRespuesta.advertencia));
		} else {
			AgregueElPanel(() -> new PanelDatosDocumento().crearPanelDatos(laRespuesta.nombre, laRespuesta.formato, laRespuesta.tamano));
		}

		if (laRespuesta.mensajeDeError != null && !laRespuesta.mensajeDeError.isEmpty()) {
			AgregueElPanel(() -> new PanelErrorAlValidar().crearPanelErrorAlValidar(laRespuesta.mensajeDeError));
		}

		if (laRespuesta.resumen != null && laRespuesta.resumenDeFirmas != null && !laRespuesta.resumenDeFirmas.isEmpty()) {
			AgregueElPanel(() -> new PanelResumen().crearPanelResumen(laRespuesta.resumen));
			AgregueElPanel(() -> new PanelFirmantes().crearPanelFirmantes(laRespuesta.resumenDeFirmas));
		}

		List<Firma> lasFirmas = laRespuesta.firmas;
		if (lasFirmas != null) {
			Date laFechaActual = new Date();
			for (int i = 0; i < lasFirmas.size(); i++) {
				AgregueElDetalleDeLaFirma(lasFirmas.get(i), i + 1, laFechaActual);
			}
		}
	}

	/**
	 * Paneles de una firma: autoría, resultado (con su número y la fecha de hoy), resumen y una fila
	 * por cada verificación. La fecha oficial usa el panel con estampa cuando la firma la tiene.
	 */
	private void AgregueElDetalleDeLaFirma(final Firma laFirma, final int elNumeroDeFirma, final Date laFechaActual) {
		if (laFirma.firmante != null) {
			AgregueElPanel(() -> new PanelDetalleFirmaAutoria().crearPanel(laFirma));
		}
		AgregueElPanel(() -> new PanelDetalleFirmaResultado().crearPanel(laFirma, elNumeroDeFirma, laFechaActual));
		if (laFirma.garantiaDeValidezEnElTiempo != null) {
			AgregueElPanel(() -> new PanelDetalleFirmaResumen().crearPanel(laFirma));
		}

		final PanelDetalleFirmaDetalleValidacion elDetalle = new PanelDetalleFirmaDetalleValidacion();
		if (laFirma.jerarquiaDeConfianza != null) {
			AgregueElPanel(() -> elDetalle.cargarJerarquiaConfianza(laFirma.jerarquiaDeConfianza));
		}
		if (laFirma.integridad != null) {
			AgregueElPanel(() -> elDetalle.cargarIntegridad(laFirma.integridad));
		}
		if (laFirma.vigencia != null) {
			AgregueElPanel(() -> elDetalle.cargarVigencia(laFirma.vigencia));
		}
		if (laFirma.tipoDeCertificado != null) {
			AgregueElPanel(() -> elDetalle.cargarTipoCertificado(laFirma.tipoDeCertificado));
		}
		if (laFirma.revocacion != null) {
			AgregueElPanel(() -> elDetalle.cargarRevocacion(laFirma.revocacion));
		}
		if (laFirma.fechaOficial != null) {
			if (laFirma.fechaOficial.fechaEstampa != null) {
				AgregueElPanel(() -> new PanelDetalleFirmaDetalleValidacionConEstampa().crearPanel(laFirma.fechaOficial));
			} else {
				AgregueElPanel(() -> elDetalle.cargarFechaOficial(laFirma.fechaOficial));
			}
		}
	}

	/** Crea un panel; puede lanzar la excepción que ocurra al cargar su vista. */
	private interface CreadorDePanel {
		Node crear() throws Exception;
	}

	/**
	 * Agrega el panel al contenedor. Si un panel no se puede crear se registra el error y se
	 * siguen mostrando los demás.
	 */
	private void AgregueElPanel(CreadorDePanel elCreador) {
		try {
			contenedorDePaneles.getChildren().add(elCreador.crear());
		} catch (Exception laExcepcion) {
			logger.error("Ocurri\u00f3 un error al crear un panel del resultado de la validaci\u00f3n.", laExcepcion);
		}
	}

	@FXML
	protected void handleSubmitButtonCerrar(MouseEvent event) {
		try {
			// Habilita la opción de validación de la consola y oculta la ventana.
			ConsolaControlador.Instancia().HabiliteLaOpcionDeValidacion();
			((Node) event.getSource()).getScene().getWindow().hide();
		} catch (Exception e) {
			logger.error("Ocurri\u00f3 un error al cerrar el resultado de la validaci\u00f3n.", e);
		}
	}

	@Override
	public void run() {
		// Crear el panel inicializa el toolkit de JavaFX
		new JFXPanel();
		Platform.runLater(() -> {
			try {
				laInstancia.start(new Stage());
			} catch (Exception e) {
				logger.error("Ocurri\u00f3 un error al mostrar el resultado de la validaci\u00f3n.", e);
			}
		});
	}
}
