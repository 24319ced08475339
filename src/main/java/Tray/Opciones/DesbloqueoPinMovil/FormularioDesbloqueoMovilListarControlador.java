/*
 * Shows an undecorated, always-on-top modal JavaFX window that lists mobile devices taken from a
 * listing response. The user picks one, and the window then opens either a document-loading form
 * or an authentication form, depending on whether the token validator reports an active token. The
 * constructor that takes the response copies its success flag and device list into static fields,
 * then runs a shared singleton instance. That instance starts the JavaFX toolkit and calls start
 * on the FX thread. start loads the FXML with itself as controller, so initialize fills the table
 * from those static fields, and selecting a row stores the device id that the Next handler reads.
 */
package Tray.Opciones.DesbloqueoPinMovil;

import Contenedores.movil.DispositivoMovilInfo;
import Contenedores.movil.RespuestaListarDispositivos;
import Contenedores.movil.FilaDispositivoMovil;

import Tray.ConsolaControlador;
import Tray.Opciones.DesbloqueoPinMovil.FormularioDeCarga.FormularioDesbloqueoMovilCargaDeAutenticacionControlador;
import Tray.Opciones.DesbloqueoPinMovil.FormularioDeCarga.FormularioDesbloqueoMovilCargaDeDocumentoControlador;

import model.EstadoConexion;

import hubclient.AppState;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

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
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import utilidades.UtilidadSistemaOperativo;

public class FormularioDesbloqueoMovilListarControlador extends Application implements Runnable {
	
	static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(FormularioDesbloqueoMovilListarControlador.class);

	private static FormularioDesbloqueoMovilListarControlador laInstancia;
	
	/**
	 * Turning off implicit exit keeps the JavaFX runtime alive after this window hides, so the
	 * form can be opened again later in the same process.
	 */
	public FormularioDesbloqueoMovilListarControlador() {
		Platform.setImplicitExit(false);
    }
	/**
	 * The object built here only carries the response; the window is always shown by the single
	 * shared instance, created on the first call and reused afterwards.
	 */
	public FormularioDesbloqueoMovilListarControlador(RespuestaListarDispositivos laRespuestaAlListar) {
		if(laInstancia==null){
			laInstancia = new FormularioDesbloqueoMovilListarControlador();
		}
		// These statics are written before run so that initialize, which FXMLLoader calls later on
		// the FX thread, reads this response; a new listing overwrites the previous one for every
		// instance.
		fueExitoso=laRespuestaAlListar.fueExitoso;
		losDispositivosAMostrar=laRespuestaAlListar.dispositivos;
    	laInstancia.run();
    }
    
    
	@FXML
    private FlowPane flowPane;
	@FXML
	private ImageView boximageFooter;
	@FXML
	private HTMLEditor mensaje;
	@FXML
	private Hyperlink hyperlink;
	/**
	 * Not injected by FXML; it is filled only inside the link handler, just before it is used.
	 */
	private HostServices hostServices;
	@FXML
	private TableView tableDispositivos;
	@FXML
	private Button btnSiguiente;
	@FXML
	private Button btnCerrar;
	
	/**
	 * Static state shared between the instance that receives the response and the singleton that
	 * displays it.
	 */
	private static List<DispositivoMovilInfo> losDispositivosAMostrar;
	private static boolean fueExitoso;
	/**
	 * Set when a table row is selected and read by the Next handler; it keeps its last value
	 * between windows.
	 */
	private static int elIdDispositivoMovil;
	
	
	private Stage stage;
	/**
	 * Mouse position inside the scene at press time, so a drag moves the window without jumping:
	 * pressing at scene (100,20) and dragging to screen (600,400) puts the stage at (500,380).
	 */
	private double xOffset = 0;
    private double yOffset = 0;
	

    public void start(Stage primaryStage) throws Exception {
    	
    	Group root = new Group();
        root.setFocusTraversable(true);
        Scene scene = new Scene(root, 782, 572, Color.WHITE);
        FXMLLoader loader = new FXMLLoader();
        // Using this object as controller binds the @FXML fields and handlers to it, and the
        // loader calls initialize before load returns, so the table and text are ready before the
        // stage is shown.
        loader.setController(this);
        loader.setLocation(this.getClass().getClassLoader().getResource("Recursos/Opciones/DesbloqueoPinMovil/FormularioDesbloqueoMovilListarFx.fxml"));
		flowPane = loader.load();
		flowPane.setStyle("-fx-border-color: #334261;");
		flowPane.setAccessibleText("texto de prueba");
        
		URL hojaDeEstilo = this.getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
		// getResource returns null when the stylesheet is absent, so toExternalForm throws; start
		// then fails and run only prints the stack trace.
		scene.getStylesheets().add(hojaDeEstilo.toExternalForm());
		
		
		root.getChildren().add(flowPane);
		
		//Se agrega el logo
		InputStream imagenUrlFooter = this.getClass().getClassLoader().getResourceAsStream("Recursos/Logo-Firma-Digital.png");
		Image imageFooter = new Image(imagenUrlFooter);
		// The Image constructor taking a stream reads it fully, so closing the stream right
		// afterwards does not affect the logo.
		imagenUrlFooter.close();
		// A new ImageView replaces the injected one and is placed directly in the root group at
		// fixed coordinates, near the top-right corner of the 782-pixel-wide scene.
		boximageFooter=new ImageView();
		boximageFooter.setImage(imageFooter);
		boximageFooter.setFitWidth(33);
		boximageFooter.setFitHeight(33);
		boximageFooter.setLayoutX(717);
		boximageFooter.setLayoutY(20);
		root.getChildren().addAll(boximageFooter);
		
		//Se dibuja un separador
		Separator elSeparador = new Separator(Orientation.HORIZONTAL);
		elSeparador.setMinWidth(720);
		elSeparador.setMaxWidth(720);
		elSeparador.setLayoutX(30);
		elSeparador.setLayoutY(65);
		root.getChildren().add(elSeparador);
		
		// The drag handlers below read this field when each event fires, so it must hold the stage
		// before the window is shown.
		stage = new Stage();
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
              stage.setX(event.getScreenX() - xOffset);
              stage.setY(event.getScreenY() - yOffset);
          }
		});
		stage.setScene(scene);
		stage.setTitle("Agente MIBEDEX Desbloqueo de PIN móvil");
		stage.titleProperty().set("Agente MIBEDEX Desbloqueo de PIN móvil");
		// With no system title bar, the press and drag handlers above are the only way to move the
		// window.
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setAlwaysOnTop(true);
		stage.setResizable(false);
		// APPLICATION_MODAL blocks input to the application's other windows until this one is
		// hidden.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.show();
    }

	public void initialize() {
	    // Next stays disabled until a row is selected in the table.
	    btnSiguiente.setDisable(true);
		// On failure the help link is shown instead, but only inside the deferred error task, not
		// here.
		if(fueExitoso){
			hyperlink.setVisible(false);
			AgregueElTexto();
       	}else{
	       	AgregueElTextoDeError();
       	}        
        
	    AgregueLosDispositivosDisponibles();
    }

    private void AgregueElTexto() {
    	String elTextoDeInformacion="<html><head></head><body style=\"font-family:Arial;font-size:14.2pt;border-color: transparent;color: #274063;margin: 0px;\" contentEditable=\"false\">Listado de dispositivos móviles disponibles para su respectivo desbloqueo de PIN.<br><br>Seleccione el dispositivo que desea desbloquear el PIN:</body></html>";    	
	        // Hiding the editor toolbars and disabling it makes the HTMLEditor act as a read-only
	        // formatted label; setManaged(false) also frees the space the toolbars would take up.
	        mensaje.lookup(".top-toolbar").setManaged(false);
	        mensaje.lookup(".top-toolbar").setVisible(false);
	        mensaje.lookup(".bottom-toolbar").setManaged(false);
	        mensaje.lookup(".bottom-toolbar").setVisible(false);
	        mensaje.setDisable(true);
	        mensaje.setPadding(new Insets(0,0,0,0));
	        mensaje.setHtmlText(elTextoDeInformacion);
    }

    private void AgregueElTextoDeError() {
       	// Deferred onto the FX queue, so this runs after initialize and start have returned.
       	Platform.runLater(new Runnable() {
  			@Override
  			public void run() {
  				try{
  					String elTextoDeError = "<html><head></head><body style=\"font-family:Arial;font-size:14.2pt;border-color: transparent;color: #ED1C24;margin: 0px;\" contentEditable=\"false\">No es posible mostrar los dispositivos a desbloquear el PIN, por favor intente de nuevo. Si el problema persiste, contacte al Centro de Soporte de Firma Digital al teléfono +000 0000 0000 o al siguiente enlace:</body></html>";
  			        mensaje.lookup(".top-toolbar").setManaged(false);
  			        mensaje.lookup(".top-toolbar").setVisible(false);
  			        mensaje.lookup(".bottom-toolbar").setManaged(false);
  			        mensaje.lookup(".bottom-toolbar").setVisible(false);
  			        mensaje.setDisable(true);
  			        mensaje.setPadding(new Insets(0,0,0,0));
  			        mensaje.setHtmlText(elTextoDeError);  			       
  			        hyperlink.setVisible(true);			        
  				}catch(Exception e){
  					e.printStackTrace();
  				}
  			}
  		});
    }
    
    /**
     * Builds Marca, Modelo and Nombre columns plus a hidden id column; the id travels with each
     * row but is never displayed.
     */
    private void AgregueLosDispositivosDisponibles() {
       	TableColumn<FilaDispositivoMovil, String> columnaMarca = new TableColumn<>("Marca");
       	columnaMarca.setPrefWidth(150);
        columnaMarca.setCellValueFactory(
                (TableColumn.CellDataFeatures<FilaDispositivoMovil, String> celda) -> celda.getValue().marca());
        columnaMarca.setStyle("-fx-alignment: CENTER-LEFT;");
       
        TableColumn<FilaDispositivoMovil, String> columnaModelo = new TableColumn<>("Modelo");
        columnaModelo.setPrefWidth(200);
        columnaModelo.setCellValueFactory(
                (TableColumn.CellDataFeatures<FilaDispositivoMovil, String> celda) -> celda.getValue().modelo());
        columnaModelo.setStyle("-fx-alignment: CENTER-LEFT;");
        
        TableColumn<FilaDispositivoMovil, String> columnaNombre = new TableColumn<>("Nombre");
        columnaNombre.setPrefWidth(200);
        columnaNombre.setCellValueFactory(
                (TableColumn.CellDataFeatures<FilaDispositivoMovil, String> celda) -> celda.getValue().nombre());
        columnaNombre.setStyle("-fx-alignment: CENTER-LEFT;");
        
        TableColumn<FilaDispositivoMovil, Integer> columnaIdDispositivoMovil = new TableColumn<>("IdDispositivoMovil");
        columnaIdDispositivoMovil.setPrefWidth(50);
        columnaIdDispositivoMovil.setCellValueFactory(
                (TableColumn.CellDataFeatures<FilaDispositivoMovil, Integer> celda) -> celda.getValue().idDispositivoMovilProperty());
        columnaIdDispositivoMovil.setStyle("-fx-alignment: CENTER-LEFT;");
        columnaIdDispositivoMovil.setVisible(false);
        
        tableDispositivos.getColumns().add(columnaMarca);
        tableDispositivos.getColumns().add(columnaModelo);
        tableDispositivos.getColumns().add(columnaNombre);
        tableDispositivos.getColumns().add(columnaIdDispositivoMovil);
        
        
        // A null or empty list leaves the table with only headers, and Next stays disabled because
        // no row can be chosen.
        if(losDispositivosAMostrar!=null){
	        for (DispositivoMovilInfo elDispositivoAMostrar : losDispositivosAMostrar) {
	        	// The pre-registration and expiry dates are stored in each row, but no column
	        	// shows them.
	        	tableDispositivos.getItems().add(
	        			new FilaDispositivoMovil(
	        					elDispositivoAMostrar.marca,
	        					elDispositivoAMostrar.modelo,
	        					elDispositivoAMostrar.nombre,
	        					elDispositivoAMostrar.fechaPreregistro,
	        					elDispositivoAMostrar.fechaPreregistroVencimiento,
	        					elDispositivoAMostrar.idDispositivoMovil
	        				)
	        			);
	        }
        }
    }
    
    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }
    
    @FXML
	protected void handleSubmitButtonUrl(MouseEvent event) {
		try{
			String sistemaOperativo=UtilidadSistemaOperativo.nombre();
			// On macOS the address opens through AWT Desktop; on every other system it goes
			// through the Application's HostServices.
			if (sistemaOperativo.toLowerCase().contains("os x")) {
				Desktop.getDesktop().browse(new URL("https://www.soporte.example/").toURI());
			}else{
				// The field now points to a new Hyperlink that only holds the address text; the
				// link injected from the FXML is no longer referenced.
				hyperlink = new Hyperlink();
				hyperlink.setText("https://www.soporte.example/");
				setHostServices(getHostServices());
				hostServices.showDocument(hyperlink.getText());	
			}			
			
		}catch(MalformedURLException e1){
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		
	}
    
    @FXML
    protected void handleSubmitDispositivoSeleccionado(InputEvent event){
		// Called on table input events; a click or key press that leaves no row selected keeps the
		// earlier id and button state.
		FilaDispositivoMovil elDispositivoSeleccionado = (FilaDispositivoMovil)tableDispositivos.getSelectionModel().getSelectedItem();
		// Un clic o una tecla sin fila seleccionada no habilita el boton
		if(elDispositivoSeleccionado==null){
			return;
		}
		elIdDispositivoMovil=elDispositivoSeleccionado.getIdDispositivoMovil();
		btnSiguiente.setDisable(false);
	}
	
	@FXML
	protected void handleSubmitButtonSiguiente(MouseEvent event) {
		try{
			utilidades.ValidadorDeToken elValidadorDeToken = new utilidades.ValidadorDeToken();
			// An active token leads straight to loading the document with the chosen device id;
			// otherwise the authentication form opens without that id. The current window is
			// hidden afterwards, but only if no exception was thrown first.
			boolean elTokenEstaActivo = elValidadorDeToken.estaActivo();
			if(elTokenEstaActivo){
				new FormularioDesbloqueoMovilCargaDeDocumentoControlador(elIdDispositivoMovil);
			}else{
				new FormularioDesbloqueoMovilCargaDeAutenticacionControlador(true);
			}
			((Node)(event.getSource())).getScene().getWindow().hide();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@FXML
	protected     void handleSubmitButtonCerrar(MouseEvent event){
		try{	
			// The console option is enabled again only while connected; the window hides in either
			// case.
			EstadoConexion elEstadoDeconexion = AppState.getInstance().connectionState;
			if(elEstadoDeconexion==EstadoConexion.Conectado)
				ConsolaControlador.Instancia().HabiliteLaOpcionDesbloqueoMovil();
			((Node)(event.getSource())).getScene().getWindow().hide();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Creating a JFXPanel starts the JavaFX toolkit if needed, which Platform.runLater requires;
	 * start then runs on the FX thread.
	 */
	@Override
	public void run() {
		// Inicializa el toolkit de JavaFX
		new JFXPanel();
        Platform.runLater(new Runnable() {
	       	@Override
	       	public void run() {
	   			try{
	   				// The Stage passed in is not used, because start builds and shows its own
	   				// stage.
	   				laInstancia.start(new Stage());
	   			}catch(Exception e){
	   				e.printStackTrace();
	   			}
	   		}
        });
	}
}
