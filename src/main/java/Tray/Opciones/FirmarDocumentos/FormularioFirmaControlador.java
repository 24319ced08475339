/*
 * Shows a JavaFX form where the user picks an office or PDF document to sign and sees why signing
 * cannot go on. A constructor stores its inputs in static fields and calls run(), which starts the
 * JavaFX toolkit. run() then queues start() on the FX thread for the one shared instance. start()
 * loads the FXML with this object as controller, so FXMLLoader calls initialize(), which reads
 * those static fields to decide what to show. Choosing a file checks its extension first and then
 * its size. If the file passes, the next form is opened with the path, name and size limit and
 * this window is hidden; Next and Close do the same hand-off for the later steps.
 */
package Tray.Opciones.FirmarDocumentos;

import Contenedores.firma.respuesta.RespuestaFirma;

import Tray.ConsolaControlador;
import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeDatosControlador;
import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeFirmaControlador;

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
import javafx.collections.FXCollections;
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
import javafx.scene.control.ComboBox;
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

import javax.swing.SwingWorker;

import utilidades.CalculadoraDeTamano;

import utilidades.UtilidadSistemaOperativo;

import org.apache.log4j.Logger;

/**
 * Acts both as the JavaFX Application that builds the window and as the FXML controller, because
 * start() passes this same object to the loader.
 */
public  class FormularioFirmaControlador extends Application implements Runnable
{	
	final static Logger logger = Logger.getLogger(FormularioFirmaControlador.class);
	/**
	 * Single instance that every window is built on; the constructors that take arguments create
	 * it on first use and call run() on it.
	 */
	private static FormularioFirmaControlador laInstancia;
	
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
	private HTMLEditor informacionDocumento;
	@FXML
	private HTMLEditor informacion;
	@FXML
	private Hyperlink hyperlink;
	/**
	 * Set only by handleSubmitButtonUrl just before it is used to open the support page.
	 */
	private HostServices hostServices;
	@FXML
	private Label lblRazon;
	@FXML
	private ComboBox<String>  cmbRazon; 
	@FXML
	private HTMLEditor confidencialidad;
	@FXML 
	private Button btnSiguiente;
	@FXML 
	private Button btnCerrar;
	/**
	 * Static state is written by a constructor on the caller's thread and read later on the FX
	 * thread by initialize() and the handlers, so each call overwrites what the previous form
	 * left.
	 */
	private static boolean errorAlValidar;
	private static String mensajeDeErrorAlValidar;
	private static String laRutaDelArchivo;
    private static String elNombreDelDocumento;
    /**
     * Size limit shown in the text as megabytes; zero puts the form into its error state and
     * disables file selection.
     */
    private static int elTamanoMaximo;
    private static String elFormatoDelDocumento;
    private static String elTamanoDelDocumento;
    /**
     * Set by the format check and cleared by the size check; it gates the move to the next form.
     */
    private static boolean esValido;
    private static int elTipoDeFirma;
    private static int laExtensionDelArchivo;
    private static boolean esPdf;
    private static String elDocumento;
    private SwingWorker elProceso;
	
	
	public FormularioFirmaControlador()
	{
		// Keeps the JavaFX runtime alive after this window is hidden, so later forms can still
		// open on the same toolkit.
		Platform.setImplicitExit(false);
	}

	/**
	 * Opens an empty form in which the user has not yet picked a file. It resets the error,
	 * validity and path state, but not the name, format, size or PDF flag from an earlier call.
	 */
	public FormularioFirmaControlador(int elTamanoMaximo)
	{
		if (laInstancia == null) 
		{
			laInstancia = new FormularioFirmaControlador(); 
		}
		FormularioFirmaControlador.errorAlValidar = false;
		FormularioFirmaControlador.mensajeDeErrorAlValidar = "";	
		FormularioFirmaControlador.esValido = false;
		FormularioFirmaControlador.elTamanoMaximo = elTamanoMaximo;
		FormularioFirmaControlador.laRutaDelArchivo = "";
		// Builds the window on the shared instance, not on this newly constructed object.
		laInstancia.run();
	}
	
	/**
	 * Reopens the form with a result for an already chosen file. Every field is read from
	 * laRespuestaDeLaFirma, so it must not be null.
	 */
	public FormularioFirmaControlador(boolean errorAlValidar, String laRutaDelArchivo, String elNombreDelDocumento,RespuestaFirma laRespuestaDeLaFirma, int elTamanoMaximo)
	{
		if (laInstancia == null) 
		{
			laInstancia = new FormularioFirmaControlador(); 
		}
		FormularioFirmaControlador.errorAlValidar = errorAlValidar;
		FormularioFirmaControlador.mensajeDeErrorAlValidar = laRespuestaDeLaFirma.mensajeDeError;	
		FormularioFirmaControlador.laRutaDelArchivo = laRutaDelArchivo;
		FormularioFirmaControlador.elNombreDelDocumento = elNombreDelDocumento;
		FormularioFirmaControlador.elFormatoDelDocumento = laRespuestaDeLaFirma.formato;
		FormularioFirmaControlador.elTamanoDelDocumento = laRespuestaDeLaFirma.tamano;
		FormularioFirmaControlador.elTipoDeFirma = laRespuestaDeLaFirma.tipoDeFirma;
		FormularioFirmaControlador.laExtensionDelArchivo = laRespuestaDeLaFirma.extension;
		FormularioFirmaControlador.esValido = laRespuestaDeLaFirma.esValido;
		FormularioFirmaControlador.esPdf = laRespuestaDeLaFirma.esPdf;
		FormularioFirmaControlador.elTamanoMaximo = elTamanoMaximo;	
		// Calls run() after every static field is set, because initialize() reads them when the
		// FXML is loaded.
		laInstancia.run();
	}
	
	/**
	 * Cursor position inside the scene at mouse press. Dragging uses it so the grabbed point stays
	 * under the cursor.
	 */
	private double xOffset = 0;
    private double yOffset = 0;
    
	@Override
    public void start(Stage primaryStage) throws Exception 
    {   
        Group root = new Group(); 
        root.setFocusTraversable(true);
		final Scene scene = new Scene(root, 587, 622, Color.WHITE);
		FXMLLoader loader = new FXMLLoader();
		// Binding this object as controller makes the loader inject the @FXML fields into it and
		// then call initialize() before load() returns.
		loader.setController(this);
		loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/FirmarDocumentos/FormularioFirmaFx.fxml"));
		
		// The FXML root must be a FlowPane, or this assignment fails with a ClassCastException.
		flowPane = loader.load();		
        flowPane.setStyle("-fx-border-color: #334261;");
        flowPane.setAccessibleText("texto de prueba");
        
		
		URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
        // getResource returns null when the stylesheet is missing, and toExternalForm would then
        // throw.
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());
		
       
		root.getChildren().add(flowPane);
		
		
		InputStream imagenUrlFooter = getClass().getClassLoader().getResourceAsStream("Recursos/Logo-Firma-Digital.png");	
		final Image imageFooter = new Image(imagenUrlFooter);
		// The Image constructor reads the whole stream before returning, so closing it here does
		// not affect the image.
		imagenUrlFooter.close();
		// Replaces the injected ImageView with a new one placed in the root group; the logo is
		// drawn 33x33 at (522, 20) in the 587-wide scene.
		boximageFooter = new ImageView();							
		boximageFooter.setImage(imageFooter);
		boximageFooter.setFitWidth(33);
		boximageFooter.setFitHeight(33);
		boximageFooter.setLayoutX(522);
		boximageFooter.setLayoutY(20);
		root.getChildren().addAll(boximageFooter);
		
		final Separator elSeparador = new Separator(Orientation.HORIZONTAL);
        // Fixing both widths at 525 and starting at x=30 makes the rule span x=30 to 555 under the
        // logo.
        elSeparador.setMinWidth(525);
        elSeparador.setMaxWidth(525);
        elSeparador.setLayoutX(30);
        elSeparador.setLayoutY(65);
        root.getChildren().add(elSeparador);
		
		// The stage is undecorated, so these two handlers stand in for dragging by a title bar.
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override 
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
         
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override 
            public void handle(MouseEvent event) {
                // For example, pressing at scene (100, 20) and dragging to screen (600, 300) moves
                // the stage to (500, 280).
                primaryStage.setX(event.getScreenX() - xOffset);
                primaryStage.setY(event.getScreenY() - yOffset);
            }
        });
		
		primaryStage.setScene(scene);
		primaryStage.setTitle("Agente MIBEDEX Firma de documentos");
		primaryStage.titleProperty().set("Agente MIBEDEX Firma de documentos");
        // initStyle and initModality must run before show(), which is why a new Stage is created
        // for each opening.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setAlwaysOnTop(true);  
        primaryStage.setResizable(false);
        primaryStage.initModality(Modality.APPLICATION_MODAL);
		primaryStage.show();
    }
	
	/**
	 * Called by FXMLLoader during load(). Next, the reason controls and the link start hidden, so
	 * only the branches below can show them.
	 */
	public void initialize() 
    {
		txtRutaDelDocumento.setText(FormularioFirmaControlador.laRutaDelArchivo);
		btnSiguiente.setVisible(false);
		lblRazon.setVisible(false);
		cmbRazon.setVisible(false);
		hyperlink.setVisible(false);
		AgregueElTexto();
		// Document details appear only when the file is valid, no error was reported and the
		// message is exactly the empty string; a null message also takes the error branch.
		if(FormularioFirmaControlador.esValido && !FormularioFirmaControlador.errorAlValidar && "".equals(FormularioFirmaControlador.mensajeDeErrorAlValidar))
		{
			AgregueLaInformacionDelDocumento();
	    	btnSiguiente.setVisible(true);
	
	    	// A signing reason is offered only for PDF files; handleSubmitButtonSiguiente reads
	    	// the selection under the same condition.
	    	if(FormularioFirmaControlador.esPdf)
	    	{	
	    		AgregueLaRazonDeFirma();
	    		lblRazon.setVisible(true);
	    		cmbRazon.setVisible(true);
	    	}
	    }
		else
		{
			RemuevaElToolbarEnCasoDeError();
		}
    }
	
	/**
	 * Shows name, format and size as read-only HTML. The values come straight from the static
	 * fields the second constructor filled.
	 */
	private void AgregueLaInformacionDelDocumento()
    {
    	String laInformacionDelDocumento;
    	laInformacionDelDocumento = "<html><head></head><body style=\"font-family:Arial;font-size:12.2pt;border-color: transparent;color: #274063;\" contentEditable=\"false\">" 
    	        + "<b>Nombre del documento:</b> " + FormularioFirmaControlador.elNombreDelDocumento + "<br>" 
    			+ "<b>Formato:</b> " + FormularioFirmaControlador.elFormatoDelDocumento + "<br>" 
    	        + "<b>Tama\u00f1o:</b> " +  FormularioFirmaControlador.elTamanoDelDocumento
    	        + "</body></html>";
    	// Unmanaging and hiding both toolbars removes them from layout, so the editor shows only
    	// the text; disabling it blocks edits.
    	informacionDocumento.lookup(".top-toolbar").setManaged(false);
    	informacionDocumento.lookup(".top-toolbar").setVisible(false);
    	informacionDocumento.lookup(".bottom-toolbar").setManaged(false);
    	informacionDocumento.lookup(".bottom-toolbar").setVisible(false);
    	informacionDocumento.setDisable(true);
    	informacionDocumento.setPadding(new Insets(0, 0, 0, 0));
    	informacionDocumento.setHtmlText(laInformacionDelDocumento);            	
    }
	
	/**
	 * Fills the limits text and the notice, then either replaces the limits text with the error
	 * message or shows any validation message in the error label.
	 */
	private void AgregueElTexto()
    {
		String elTextoDeInformacion = 	"<html><head></head><body style=\"font-family:Arial;font-size:12.2pt;border-color: transparent;color: #274063;\" contentEditable=\"false\">"
										+ "El tama\u00f1o m\u00e1ximo permitido es de "+ FormularioFirmaControlador.elTamanoMaximo + "MB.<br>Los Formatos permitidos son:"
										+ "<ul style=\"margin:0px;\">"
										+ "<li>Microsoft Office (.docx, .pptx, .xlsx)</li>"
										+ "<li>Libre Office (.odt, .ods, .odp)</li>"
										+ "<li>PDF</li>"
										+ "</ul></body></html>";
		
		informacion.lookup(".top-toolbar").setManaged(false);
		informacion.lookup(".top-toolbar").setVisible(false);
		informacion.lookup(".bottom-toolbar").setManaged(false);
		informacion.lookup(".bottom-toolbar").setVisible(false);
		informacion.setDisable(true);
		informacion.setPadding(new Insets(0, 0, 0, 0));
		informacion.setHtmlText(elTextoDeInformacion);
		
		String elTextoDeConfidencialidad = "<html><head></head><body style=\"font-family:Arial;font-size:12.2pt;font-weight:bold;border-color: transparent;color: #274063;\" contentEditable=\"false\">" 
  										+  "<b>Por razones de seguridad y confidencialidad ACME no almacenar\u00e1 este documento firmado.</b>" 
										+  "</body></html>";

		confidencialidad.lookup(".top-toolbar").setManaged(false);
		confidencialidad.lookup(".top-toolbar").setVisible(false);
		confidencialidad.lookup(".bottom-toolbar").setManaged(false);
		confidencialidad.lookup(".bottom-toolbar").setVisible(false);
		confidencialidad.setDisable(true);
		confidencialidad.setPadding(new Insets(0, 0, 0, 0));
		confidencialidad.setHtmlText(elTextoDeConfidencialidad);
		
		// A zero limit and a reported error both show the support message and link. Only the zero
		// limit also disables file selection, because no size can pass the check.
		if(FormularioFirmaControlador.elTamanoMaximo == 0 || FormularioFirmaControlador.errorAlValidar)
		{
			String elTextoDeError = "<html><head></head><body style=\"font-family:Arial;font-size:12.2pt;border-color: transparent;color: #ED1C24;\" contentEditable=\"false\">"
	     				+ "No es posible firmar el documento, por favor intente de nuevo. Si el problema persiste, contacte al Centro de Soporte de Firma Digital al tel\u00e9fono +506 5555 0100 o al siguiente enlace:"
	    		  		+ "</body></html>";
			informacion.lookup(".top-toolbar").setManaged(false);
			informacion.lookup(".top-toolbar").setVisible(false);
			informacion.lookup(".bottom-toolbar").setManaged(false);
			informacion.lookup(".bottom-toolbar").setVisible(false);
			informacion.setDisable(true);
			informacion.setPadding(new Insets(0, 0, 0, 0));
			informacion.setHtmlText(elTextoDeError);
    		hyperlink.setVisible(true);
    		if(FormularioFirmaControlador.elTamanoMaximo ==0 )
    		{
    			btnSeleccionar.setDisable(true);
    		}
			
		}
		else
		{
			// An empty message leaves the label as loaded from the FXML.
			if(!"".equals(FormularioFirmaControlador.mensajeDeErrorAlValidar))
			{
				lblError.setText(FormularioFirmaControlador.mensajeDeErrorAlValidar);
			}
		}						
	}
	
	/**
	 * Fills the reason list and preselects the first entry, so a PDF always has a reason when Next
	 * is pressed.
	 */
	private void AgregueLaRazonDeFirma()
    {
		String[] misRazones = {"Soy el autor de este documento", 
    						  "He revisado este documento", 
    						  "Estoy aprobando este documento", 
    						  "Certifico la precisi\u00f3n e integridad de este documento", 
    						  "Estoy de acuerdo con las condiciones definidas, estampando mi firma en este documento", 
    						  "Estoy de acuerdo con las partes especificadas de este documento"
    						  };
    	cmbRazon.setItems(FXCollections.observableArrayList(misRazones));
    	cmbRazon.getSelectionModel().select(0);
    }
	
	/**
	 * Clears the document details area and hides its toolbars, so the error state shows no
	 * leftover editor chrome or text.
	 */
	private void RemuevaElToolbarEnCasoDeError()
	{
		String elTextoHtml = "<html><head></head><body style=\"border-color: transparent;\" contentEditable=\"false\">" 
				+"</body></html>";
			informacionDocumento.lookup(".top-toolbar").setManaged(false);
			informacionDocumento.lookup(".top-toolbar").setVisible(false);
			informacionDocumento.lookup(".bottom-toolbar").setManaged(false);
			informacionDocumento.lookup(".bottom-toolbar").setVisible(false);
			informacionDocumento.setDisable(true);
			informacionDocumento.setPadding(new Insets(0, 0, 0, 0));
			informacionDocumento.setHtmlText(elTextoHtml);
	}
	
	/**
	 * Takes the name from the selected path and accepts it only for the seven listed extensions;
	 * the result drives both esValido and the Next button.
	 */
	private void ValideElFormatoDelDocumento()
    {
		FormularioFirmaControlador.elNombreDelDocumento = new File(FormularioFirmaControlador.laRutaDelArchivo).getName();
    	// The extension runs from the last dot and is lowercased, so "Informe.Final.PDF" yields
    	// ".pdf". A name with no dot makes substring(-1) throw, and the caller's catch then hides
    	// Next.
    	String laExtension = FormularioFirmaControlador.elNombreDelDocumento.substring(FormularioFirmaControlador.elNombreDelDocumento.lastIndexOf(".")).toLowerCase();
		if(laExtension.compareTo(".docx") != 0 && laExtension.compareTo(".xlsx") != 0 && laExtension.compareTo(".pptx") != 0 && laExtension.compareTo(".odp") != 0 && laExtension.compareTo(".ods") != 0 && laExtension.compareTo(".odt") != 0 && laExtension.compareTo(".pdf") != 0)
    	{
    		lblError.setText("No es posible firmar el documento porque el formato del documento no es v\u00e1lido.");
        	btnSiguiente.setVisible(false);
        	FormularioFirmaControlador.esValido = false;
    	}
    	else
    	{   		
    		lblError.setText(""); 
    		btnSiguiente.setVisible(true);
    		FormularioFirmaControlador.esValido = true;
    	}    	
    }
	
	/**
	 * Can only mark the file invalid, never valid, so it must run after the format check, which
	 * sets esValido true for an accepted extension.
	 */
	private void ValideElTamanoDelDocumento()
	{
		String elDocumento = ObtengaElDocumento(FormularioFirmaControlador.laRutaDelArchivo); 			
    	CalculadoraDeTamano calculos = new CalculadoraDeTamano();
    	double elTamanoDelDocumento;
    	// The measure passed is the Base64 text length, not the byte count. A 3,000,000-byte file
    	// becomes 4,000,000 characters, since every 3 bytes encode to 4 characters.
    	elTamanoDelDocumento = calculos.calcularTamano(elDocumento.length());
    	// Only a result strictly greater than the limit is rejected; a file equal to the limit
    	// passes.
    	if(elTamanoDelDocumento > FormularioFirmaControlador.elTamanoMaximo)
    	{
    		String elTamanoAMostrar = calculos.formatearTamano(elTamanoDelDocumento);
    		lblError.setText("No es posible firmar el documento porque el tama\u00f1o (" + elTamanoAMostrar +  ") supera el m\u00e1ximo permitido."); 
    		btnSiguiente.setVisible(false);
    		esValido = false;
    	}
	}
	
	/**
	 * Reads the whole file and returns it as Base64. Any failure is logged and yields an empty
	 * string, so the size check then sees length zero.
	 */
	private String ObtengaElDocumento(String laRutaDelArchivo)
    {
    	byte[] elDocumentoEnArregloDeByte = new byte[0];
    	String elDocumento = "";
    	try
    	{ 
    		File elArchivo = new File(laRutaDelArchivo);
        	elDocumentoEnArregloDeByte = Files.readAllBytes(elArchivo.toPath());
        	elDocumento = Base64.getEncoder().encodeToString(elDocumentoEnArregloDeByte);
    	}
    	catch(Exception laExcepcion)
    	{
    		logger.error("Ocurri\u00f3 un error al intentar convertir el documento en base64 al cargar el documento en la opci\u00f3n de firma en mibedex.",laExcepcion);
    	}
    			
		return elDocumento;
    }
		
	/**
	 * Handles the select button: on an accepted file it opens the data-loading form and closes
	 * this one; on an exception it hides Next.
	 */
	@FXML
    protected void handleSubmitButtonSeleccionar(MouseEvent event)
    {	
		try 				
		{
			FileChooser fileChooser = new FileChooser();
	        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("Todos los formatos soportados", "*.docx", "*.xlsx", "*.pptx","*.odp","*.ods", "*.odt","*.pdf");
	        fileChooser.getExtensionFilters().add(filter);
	        fileChooser.setTitle("Seleccione el archivo a firmar");  
	        // The dialog is owned by this window and blocks until the user picks a file or
	        // cancels; cancelling returns null.
	        File elArchivo = fileChooser.showOpenDialog(((Node)event.getSource()).getScene().getWindow());                      
	        if(elArchivo != null)
			{
				laRutaDelArchivo = elArchivo.getPath();
				ValideElFormatoDelDocumento();
				ValideElTamanoDelDocumento();
				// Both checks have already run; esValido holds their combined result.
				if(FormularioFirmaControlador.esValido)
				{
					// Hands the path, name and limit to the next form before hiding this window.
					new FormularioFirmaCargaDeDatosControlador(FormularioFirmaControlador.laRutaDelArchivo, FormularioFirmaControlador.elNombreDelDocumento, FormularioFirmaControlador.elTamanoMaximo);
					((Node)(event.getSource())).getScene().getWindow().hide();
				}		
			}	        
		}
		catch(Exception e) 
		{
			btnSiguiente.setVisible(false);
			e.printStackTrace();
		} 
    }
	
	public void setHostServices(HostServices hostServices) {
	    this.hostServices = hostServices;
	}
	
	/**
	 * Opens the support page in the system browser: on macOS through AWT Desktop, elsewhere
	 * through the application's HostServices.
	 */
	@FXML
    protected void handleSubmitButtonUrl(MouseEvent event)
    { 
	try 
	{
		String sistemaOperativo = UtilidadSistemaOperativo.nombre();
	    // Matches any operating system name containing "os x", compared in lower case.
	    if (sistemaOperativo.toLowerCase().contains("os x")) 
	    {
	        Desktop.getDesktop().browse(new URL("https://soporte.example/").toURI());
	    }
	    else 
	    {
	        // From here the field points to a new Hyperlink that only carries the address text,
	        // not to the one shown in the scene.
	        hyperlink = new Hyperlink();
	        hyperlink.setText("https://soporte.example/");
	        setHostServices(getHostServices());
	        hostServices.showDocument(hyperlink.getText());
	    }			
	} 
	catch (MalformedURLException e1) 
	{
		e1.printStackTrace();
	} 
	catch (IOException e1) 
	{
		e1.printStackTrace();
	} 
	catch (URISyntaxException e1)
	{
		e1.printStackTrace();
	}
    }
	
	@FXML
    protected void handleSubmitButtonSiguiente(MouseEvent event)
    {
		// Hides this window first, then opens the signing form with the type, extension and name
		// set by the second constructor.
		try
    	{
    		((Node)(event.getSource())).getScene().getWindow().hide(); 
    		// Non-PDF documents pass an empty reason.
    		String laRazon = "";
    		if(FormularioFirmaControlador.esPdf)
    		{
    			laRazon = cmbRazon.getSelectionModel().getSelectedItem();
    		}    		
    		new FormularioFirmaCargaDeFirmaControlador(FormularioFirmaControlador.elTipoDeFirma, FormularioFirmaControlador.laRutaDelArchivo, FormularioFirmaControlador.laExtensionDelArchivo, laRazon, FormularioFirmaControlador.elNombreDelDocumento);
    	}
    	catch(Exception e) 
    	{
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Re-enables the signing option in the console before closing. If that call throws, the window
	 * stays open and the exception is printed.
	 */
	@FXML
    protected void handleSubmitButtonCerrar(MouseEvent event)
    {       
		try
    	{  		
			ConsolaControlador.Instancia().HabiliteLaOpcionDeFirma();
			((Node)(event.getSource())).getScene().getWindow().hide();     		
    	}
    	catch(Exception e) 
    	{
    		e.printStackTrace();
    	}
    }	
          
	/**
	 * Can be called from any thread. It makes sure the toolkit exists and then defers building the
	 * window to the FX thread, where Stage objects must be created.
	 */
	@Override
	public void run() 
	{
		// Crear el panel inicializa el toolkit de JavaFX
		new JFXPanel();
		Platform.runLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					// A new Stage is used each time, while start() always runs on the shared
					// instance and reloads the FXML into its fields.
					laInstancia.start(new Stage());				
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});		
	}
}
