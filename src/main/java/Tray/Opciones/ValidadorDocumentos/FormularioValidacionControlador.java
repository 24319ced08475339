/*
 * Shows an undecorated, always-on-top modal JavaFX window where the user picks a document, checks
 * its extension and size against a limit, and then passes it to a login form or an upload form.
 * Both argument constructors write their inputs into static fields, create one shared instance if
 * none exists, and call run, which starts the JavaFX toolkit and schedules start on the JavaFX
 * thread. start loads the FXML with the shared instance as controller, so initialize reads the
 * static fields to fill the texts and choose which controls are visible. The click handlers update
 * those same static fields, so any later window built by this class sees the last values written.
 */
package Tray.Opciones.ValidadorDocumentos;

import Tray.ConsolaControlador;
import Tray.Opciones.Autenticacion.FormularioDeIngresoOpcionesControlador;
import Tray.Opciones.ValidadorDocumentos.FormularioDeCarga.FormularioCargaDeValidacionControlador;

import model.EstadoConexion;
import model.operation.OperationType;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.scene.web.HTMLEditor;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import hubclient.AppState;

import utilidades.CalculadoraDeTamano;

import utilidades.ValidadorDeToken;

import utilidades.UtilidadSistemaOperativo;

import org.apache.log4j.Logger;

public class FormularioValidacionControlador extends Application implements Runnable {	
	
	static final Logger logger = Logger.getLogger(FormularioValidacionControlador.class);
	/**
	 * Created by whichever argument constructor runs first and reused afterwards; start and the
	 * FXML injection always target this object, not the one the caller built with new.
	 */
	private static FormularioValidacionControlador laInstancia; 
	
	@FXML
	private FlowPane flowPane;
	@FXML
	private ImageView boximageFooter; 
	@FXML
	private Button btnSeleccionar; 
	@FXML
	private TextField txtRutaDelDocumento;
	@FXML
	private Label lblError; 
	@FXML
	private HTMLEditor informacion;
	@FXML
	private Hyperlink hyperlink;
	private HostServices hostServices;
	@FXML
	private HTMLEditor confidencialidad;
	@FXML
	private Button btnValidacion;
	@FXML
	private Button btnCerrar;

	
	
	/**
	 * Together with the path, name and size limit below, these are static so the constructors can
	 * hand values to the shared instance before its FXML controls exist.
	 */
	private static boolean errorAlValidar;
	private static String mensajeDeErrorAlValidar;
	private static String laRutaDelArchivo;
	private static String elNombreDelDocumento;
	/**
	 * A value of zero makes initialize show the error text and disable document selection;
	 * otherwise it is the limit shown in the help text and compared in the size check.
	 */
	private static int elTamanoMaximo;
	
	/**
	 * Scene coordinates of the last mouse press, used to move the undecorated window while
	 * dragging.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	/**
	 * Turning off implicit exit keeps the JavaFX runtime alive after this window hides, so later
	 * forms can still open new stages.
	 */
	public FormularioValidacionControlador() {
		Platform.setImplicitExit(false);
	}
	
	/**
	 * Clears the error state and path but leaves elNombreDelDocumento as it was;
	 * this.elTamanoMaximo still writes the static field.
	 */
	public FormularioValidacionControlador(int elTamanoMaximo) {
		if (laInstancia == null) {
			laInstancia = new FormularioValidacionControlador();
        }
		errorAlValidar = false;
		mensajeDeErrorAlValidar = "";
		this.elTamanoMaximo = elTamanoMaximo;
		laRutaDelArchivo = "";
		laInstancia.run();
	}
	
	/**
	 * Used to reopen the form with an earlier result; a true pErrorAlValidar makes initialize show
	 * the error text and the validate button for a retry.
	 */
	public FormularioValidacionControlador(boolean pErrorAlValidar, String pMensajeDeErrorAlValidar, 
			String pLaRutaDelArchivo, String pElNombreDelDocumento, int pElTamanoMaximo) {
		if (laInstancia == null) {
			laInstancia = new FormularioValidacionControlador();
        }
		errorAlValidar = pErrorAlValidar;
		mensajeDeErrorAlValidar = pMensajeDeErrorAlValidar;
		laRutaDelArchivo = pLaRutaDelArchivo;
		elNombreDelDocumento = pElNombreDelDocumento;
		elTamanoMaximo = pElTamanoMaximo;
		laInstancia.run();
	}

	public void start(final Stage primaryStage) throws Exception {
		Group root = new Group();
		root.setFocusTraversable(true);
			
		Scene scene = new Scene(root, 587, 502, Color.WHITE);
		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/FormularioValidacionFx.fxml"));
		// load also calls initialize on the controller, so the static fields must be set before
		// start runs; the FXML root must be a FlowPane or the assignment fails.
		flowPane = loader.load();
		flowPane.setStyle("-fx-border-color: #334261;");
		flowPane.setAccessibleText("texto de prueba");
				
		URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");			
		// getResource returns null for a missing stylesheet, which makes toExternalForm throw and
		// stops the window from showing.
		scene.getStylesheets().add(hojaDeEstilo.toExternalForm());
		root.getChildren().add(flowPane);
		
		InputStream imagenUrlFooter = getClass().getClassLoader().getResourceAsStream("Recursos/Logo-Firma-Digital.png");
		Image imageFooter = new Image(imagenUrlFooter);
		// The Image constructor has read the stream by the time it returns, so closing it here is
		// safe for the picture.
		imagenUrlFooter.close();
		// Replaces any injected image view with a new one placed at absolute coordinates inside
		// the Group, beside the separator drawn below.
		boximageFooter = new ImageView();
		boximageFooter.setImage(imageFooter);
		boximageFooter.setFitWidth(33);
		boximageFooter.setFitHeight(33);
		boximageFooter.setLayoutX(522);
		boximageFooter.setLayoutY(20);
		root.getChildren().addAll(boximageFooter);
		
		Separator elSeparador = new Separator(Orientation.HORIZONTAL);
		elSeparador.setMinWidth(525);
		elSeparador.setMaxWidth(525);
		elSeparador.setLayoutX(30);
		elSeparador.setLayoutY(65);
		root.getChildren().add(elSeparador);
		
		// Permite arrastrar la ventana sin decoraciones
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
		    @Override 
		    public void handle(MouseEvent event) {
		        // Dragging subtracts these from the screen position so the pressed point stays
		        // under the cursor; a press at scene (100, 20) dragged to screen (600, 300) puts
		        // the stage at (500, 280).
		        xOffset = event.getSceneX();
		        yOffset = event.getSceneY();
		    }
		});
		
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
		    @Override 
		    public void handle(MouseEvent event) {
		        primaryStage.setX(event.getScreenX() - xOffset);
		        primaryStage.setY(event.getScreenY() - yOffset);
		    }
		});
		
		primaryStage.setScene(scene);
		primaryStage.setTitle("Agente MIBEDEX Validador de documentos");
		primaryStage.titleProperty().set("Agente MIBEDEX Validador de documentos");
        // initStyle and initModality must be called before show, otherwise JavaFX throws
        // IllegalStateException.
        primaryStage.initStyle(StageStyle.UNDECORATED);
		primaryStage.setAlwaysOnTop(true);
		primaryStage.setResizable(false);
		primaryStage.initModality(Modality.APPLICATION_MODAL); 
		primaryStage.show();
		
	}
	
	
	/**
	 * Runs during FXML loading after the controls are injected; the validate button and support
	 * link start hidden and only AgregueElTexto or a file choice reveal them.
	 */
	public void initialize() {
		txtRutaDelDocumento.setText(laRutaDelArchivo);
		btnValidacion.setVisible(false);
		hyperlink.setVisible(false);
		AgregueElTexto();
	}

	private void AgregueElTexto() {
		String elTextoDeInformacion = "<html>" +
										"<head></head>" +
						                "<body style=\"font-family:Arial;font-size:12.2pt;" +
										"border-color: transparent;" +
										"color: #274063;" +
										"\" contentEditable=\"false\">" +
										"El tamaño máximo permitido es de " + elTamanoMaximo + "MB." +
										"<br>Los Formatos permitidos son:" +
										"<ul style=\"margin:0px;\"><li>Microsoft Office (.docx, .pptx, .xlsx)</li><li>Libre Office (.odt, .ods, .odp)</li><li>PDF</li></ul>" +
						                "</body>" +
						                "</html>";
		
		// The editor's toolbars are found by style class and set unmanaged as well as invisible so
		// they take no layout space; disabling the editor makes it a read-only text block.
		informacion.lookup(".top-toolbar").setManaged(false);
		informacion.lookup(".top-toolbar").setVisible(false);
		informacion.lookup(".bottom-toolbar").setManaged(false);
		informacion.lookup(".bottom-toolbar").setVisible(false);
		informacion.setDisable(true);
		informacion.setPadding(new Insets(0.0, 0.0, 0.0, 0.0));
		informacion.setHtmlText(elTextoDeInformacion);

		String elTextoDeConfidencialidad = "<html>" +
								"<head></head>" +
				                "<body style=\"font-family:Arial;font-size:12.2pt;font-weight:bold;" +
								"border-color: transparent;" +
								"color: #274063;" +
								"\" contentEditable=\"false\"><b>Por razones de seguridad y confidencialidad la Organización Ejemplo no almacenará este documento firmado.</b>" +
				                "</body>" +
				                "</html>";

		confidencialidad.lookup(".top-toolbar").setManaged(false);
		confidencialidad.lookup(".top-toolbar").setVisible(false);
		confidencialidad.lookup(".bottom-toolbar").setManaged(false);
		confidencialidad.lookup(".bottom-toolbar").setVisible(false);
		confidencialidad.setDisable(true);
		confidencialidad.setPadding(new Insets(0.0, 0.0, 0.0, 0.0));
		confidencialidad.setHtmlText(elTextoDeConfidencialidad);
		
		// Normal case: a nonzero limit and no earlier error only shows a stored message, if any,
		// in the label. Otherwise the help text is replaced by the error text and the support link
		// appears; a zero limit also blocks selection, and an earlier error brings the validate
		// button back.
		if ((elTamanoMaximo != 0) && !errorAlValidar){
			if (!"".equals(mensajeDeErrorAlValidar)) {
				lblError.setText(mensajeDeErrorAlValidar);
			}
		}else {
			String elTextoDeError = "<html>"  +
					"<head></head>"  +
	                "<body style=\"font-family:Arial;font-size:12.2pt;"  +
					"border-color: transparent;"  +
					"color: #ED1C24;"  +
					"\" contentEditable=\"false\">No es posible validar el documento, por favor intente de nuevo."
					+ " Si el problema persiste, contacte al Centro de Soporte de Firma Digital al teléfono +506 5550 0100 o al siguiente enlace:" +
	                "</body>" +
	                "</html>";
			

			informacion.lookup(".top-toolbar").setManaged(false);
			informacion.lookup(".top-toolbar").setVisible(false);
			informacion.lookup(".bottom-toolbar").setManaged(false);
			informacion.lookup(".bottom-toolbar").setVisible(false);
			informacion.setDisable(true);
			informacion.setPadding(new Insets(0.0, 0.0, 0.0, 0.0));
			informacion.setHtmlText(elTextoDeError);
			hyperlink.setVisible(true);
			if(elTamanoMaximo == 0) {
				btnSeleccionar.setDisable(true);
			}
			if(errorAlValidar) {
				btnValidacion.setVisible(true);
			}
		}
	}
	
	/**
	 * Takes the text from the last dot onward in lower case, so "Informe.PDF" yields ".pdf" and
	 * passes; a name with no dot makes substring throw, and the selection handler then hides the
	 * validate button.
	 */
	private void ValideElFormatoDelDocumento() {
		elNombreDelDocumento = new File(laRutaDelArchivo).getName();
		String laExtension = elNombreDelDocumento.substring(elNombreDelDocumento.lastIndexOf(".")).toLowerCase();
		if(laExtension.compareTo(".docx")!=0 &&
				laExtension.compareTo(".xlsx")!=0 &&
				laExtension.compareTo(".pptx")!=0 &&
				laExtension.compareTo(".odp")!=0 &&
				laExtension.compareTo(".ods")!=0 &&
				laExtension.compareTo(".odt")!=0 &&
				laExtension.compareTo(".pdf")!=0) {
			lblError.setText("No es posible validar el documento porque el formato del documento no es válido.");
			btnValidacion.setVisible(false);
		}else {
			lblError.setText("");
			btnValidacion.setVisible(true);
		}
	}

	/**
	 * Runs after the format check and can only hide the button and overwrite the label, so a
	 * rejected format stays rejected.
	 */
	private void ValideElTamanoDelDocumento() {
		String elDocumento = ObtengaElDocumento(laRutaDelArchivo);
		CalculadoraDeTamano calculos = new CalculadoraDeTamano();
		// The size comes from the Base64 text length, about four thirds of the byte count: a
		// 3,000,000-byte file gives 4,000,000 characters.
		double elTamanoDelDocumento = calculos.calcularTamano(elDocumento.length());
		if(elTamanoDelDocumento > elTamanoMaximo) {
			String elTamanoAMostrar = calculos.formatearTamano(elTamanoDelDocumento);
			lblError.setText("No es posible validar el documento porque el tamaño ("+ elTamanoAMostrar +") supera el máximo permitido.");
			btnValidacion.setVisible(false);
		}
		
	}
	
	/**
	 * Any read or encoding failure is logged and an empty string is returned, so the size check
	 * then works on a length of zero.
	 */
	private String ObtengaElDocumento(String laRutaDelArchivo) {
		byte[] elDocumentoEnArregloDeByte = new byte[0];
		String elDocumento = "";
		try {
			File elArchivo = new File(laRutaDelArchivo);
			elDocumentoEnArregloDeByte = Files.readAllBytes(elArchivo.toPath());
			elDocumento = Base64.getEncoder().encodeToString(elDocumentoEnArregloDeByte);
		} catch (Exception laExcepcion) {
			logger.error("Ocurrió un error al intentar convertir el documento en base64 al cargar el documento en la opción de firma en mibedex.", laExcepcion);
		}
		
		return elDocumento;
	}
	
	
	/**
	 * Cancelling the chooser leaves the previous path in place; the text field is refreshed from
	 * the static path in both cases.
	 */
	@FXML 
	protected void handleSubmitButtonSeleccionar(MouseEvent event) {
		try {
			FileChooser fileChooser = new FileChooser();
		    FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("Todos los formatos soportados", "*.docx", "*.xlsx", "*.pptx", "*.odp", "*.ods", "*.odt", "*.pdf");
		    fileChooser.getExtensionFilters().add(filter);
		    fileChooser.setTitle("Seleccione el archivo a validar");
		    
		    // The chooser's owner is the window holding the clicked node, so the dialog stays in
		    // front of this always-on-top form.
		    File elArchivo = fileChooser.showOpenDialog(((Node) event.getSource()).getScene().getWindow());
		    if (elArchivo != null) {
				laRutaDelArchivo = elArchivo.getPath();
				ValideElFormatoDelDocumento();
				ValideElTamanoDelDocumento();
		    }
			txtRutaDelDocumento.setText(laRutaDelArchivo);
		}catch (Exception e) {
			btnValidacion.setVisible(false);
			e.printStackTrace();
		}
	}
	
	public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }
	
	/**
	 * On systems whose name contains "os x" the AWT Desktop opens the support address; elsewhere
	 * the HostServices of this Application do it.
	 */
	@FXML 
	protected void handleSubmitButtonUrl(MouseEvent event) {
		try {
			String sistemaOperativo = UtilidadSistemaOperativo.nombre();
			if (sistemaOperativo.toLowerCase().contains("os x")) {
				Desktop.getDesktop().browse(new URL("https://soporte.example/").toURI());
			} else {
				// This replaces the injected hyperlink field with a new, unattached control that
				// only carries the address text.
				hyperlink = new Hyperlink();
				hyperlink.setText("https://soporte.example/");
				setHostServices(this.getHostServices());
				hostServices.showDocument(hyperlink.getText());
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * The form is hidden first; without an active token and no Conectado connection the operation
	 * type is set to VALIDACION and the login form opens, otherwise the upload form receives the
	 * path, name and size limit.
	 */
	@FXML 
	protected void handleSubmitButtonValidar(MouseEvent event) {
		try {
			((Node) event.getSource()).getScene().getWindow().hide();
			ValidadorDeToken laValidacionToken = new ValidadorDeToken();
			boolean elTokenEstaActivo = laValidacionToken.estaActivo();
			if (!elTokenEstaActivo && (AppState.getInstance().connectionState != EstadoConexion.Conectado)) {
				AppState.getInstance().operationType = OperationType.VALIDACION;
				new FormularioDeIngresoOpcionesControlador(true);
			}else{
				new FormularioCargaDeValidacionControlador(laRutaDelArchivo, elNombreDelDocumento, elTamanoMaximo);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-enables the validation option in the console before hiding the window, so the user can
	 * open this form again.
	 */
	@FXML 
	protected void handleSubmitButtonCerrar(MouseEvent event) {
		try {
			ConsolaControlador.Instancia().HabiliteLaOpcionDeValidacion();
			((Node) event.getSource()).getScene().getWindow().hide();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// Creating a JFXPanel starts the JavaFX toolkit when this is called from a non-JavaFX
		// context, which Platform.runLater needs.
		new JFXPanel();
		
		// start must build its Stage on the JavaFX application thread, so it is queued here
		// instead of being called directly.
		Platform.runLater(new Runnable() {
		    @Override
		    public void run() {
		        try {
					laInstancia.start(new Stage());
				} catch (Exception e) {
					e.printStackTrace();
				} 
		    }
		});
	}
	
}
