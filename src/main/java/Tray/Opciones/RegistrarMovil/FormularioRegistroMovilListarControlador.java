/*
 * Shows an undecorated, always-on-top modal JavaFX window that lists the mobile devices from a
 * listing response and lets the user pick one to register. The constructor that takes the response
 * copies its success flag and device list into static fields, creates one shared instance on first
 * use, and calls run on it. run starts the JavaFX toolkit and schedules start on the FX thread.
 * start loads the FXML with this object as controller, so initialize fills the message area and
 * the table from those static fields. Choosing a row stores its id and enables the next button,
 * which opens the document upload form or the authentication form, depending on whether the token
 * is active.
 */
package Tray.Opciones.RegistrarMovil;

import Contenedores.movil.DispositivoMovilInfo;
import Contenedores.movil.RespuestaListarDispositivos;
import Contenedores.movil.FilaDispositivoMovil;

import Tray.ConsolaControlador;
import Tray.Opciones.RegistrarMovil.FormularioDeCarga.FormularioRegistroMovilCargaDeAutenticacionControlador;
import Tray.Opciones.RegistrarMovil.FormularioDeCarga.FormularioRegistroMovilCargaDeDocumentoControlador;

import model.EstadoConexion;

import hubclient.AppState;

import utilidades.ValidadorDeToken;

import utilidades.UtilidadSistemaOperativo;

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
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.event.Event;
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

import org.apache.log4j.Logger;

public class FormularioRegistroMovilListarControlador extends Application implements Runnable {
	static final Logger logger = Logger.getLogger(FormularioRegistroMovilListarControlador.class);
    /**
     * Shared instance that every response constructor reuses; the objects those constructors
     * create only pass data to it and are never shown themselves.
     */
    private static FormularioRegistroMovilListarControlador laInstancia;
    @FXML private FlowPane flowPane;
    @FXML private ImageView boximageFooter;
    @FXML private HTMLEditor mensaje;
    @FXML private Hyperlink hyperlink;
    private  HostServices  hostServices ;
    @FXML private TableView tableDispositivos;
    @FXML private Button btnSiguiente;
    @FXML private Button btnCerrar;
    
    /**
     * These three are static so that values set through any constructor reach the shared instance,
     * whose initialize and handlers read them later on the FX thread.
     */
    private static List<DispositivoMovilInfo> losDispositivosAMostrar;
    private static boolean fueExitoso;
    private static int elIdDispositivoMovil;
   
    /**
     * Implicit exit is turned off so that hiding this window, even when it is the last one open,
     * does not shut down the JavaFX runtime that the follow-up forms still need.
     */
    public FormularioRegistroMovilListarControlador() {
        Platform.setImplicitExit(false);
    }
    
    /**
     * Each call overwrites the stored flag and list and runs the shared instance again, and start
     * then builds a new stage and reloads the FXML into the same controller.
     */
    public FormularioRegistroMovilListarControlador(RespuestaListarDispositivos laRespuestaAlListar) {
    	if(FormularioRegistroMovilListarControlador.laInstancia == null) {
        	FormularioRegistroMovilListarControlador.laInstancia = new FormularioRegistroMovilListarControlador();
        }
    	
        // Both values are assigned before run, and initialize reads them only after start loads
        // the FXML on the FX thread, so the table sees this response.
        FormularioRegistroMovilListarControlador.fueExitoso = laRespuestaAlListar.fueExitoso;
        losDispositivosAMostrar = laRespuestaAlListar.dispositivos;
         
        FormularioRegistroMovilListarControlador.laInstancia.run();
    }
    
    private Stage stage;
    private double xOffset = 0;
    private double yOffset = 0;
    
    /**
     * The window is built on its own stage field rather than on primaryStage, because the drag
     * handlers below move that field.
     */
    public void start(Stage primaryStage) throws Exception {
        Group root = new Group();
        root.setFocusTraversable(true);
        Scene scene = new Scene(root, 852, 572, Color.WHITE);
        
        FXMLLoader loader = new FXMLLoader();
        // With this object as controller, the loader injects the @FXML fields and calls initialize
        // during load, so the text and the table are filled before flowPane joins the scene.
        loader.setController(this);
        loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/RegistrarMovil/FormularioRegistroMovilListarFx.fxml"));
        flowPane = loader.load();
        
        flowPane.setStyle("-fx-border-color: #334261;");
        flowPane.setAccessibleText("texto de prueba");
        URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());
        root.getChildren().add(flowPane);

        // imagen del pie del formulario
        InputStream imagenUrlFooter = getClass().getClassLoader().getResourceAsStream("Recursos/Logo-Firma-Digital.png");        
        Image imageFooter = new Image(imagenUrlFooter);
        // The stream is closed only after the Image has been constructed from it.
        imagenUrlFooter.close();
        // A new ImageView replaces any injected one and is placed directly in root at fixed
        // coordinates, not inside the FXML layout.
        boximageFooter = new ImageView();
        boximageFooter.setImage(imageFooter);
        boximageFooter.setFitWidth(33);
        boximageFooter.setFitHeight(33);
        // With x 787 and width 33, the logo ends at 820, which lines up with the separator's right
        // end (30 + 790) inside the 852-wide scene.
        boximageFooter.setLayoutX(787);
        boximageFooter.setLayoutY(20);
        root.getChildren().addAll(boximageFooter);
        
        // Separador 
        final Separator elSeparador = new Separator(Orientation.HORIZONTAL);
        elSeparador.setMinWidth(790);
        elSeparador.setMaxWidth(790);
        elSeparador.setLayoutX(30);
        elSeparador.setLayoutY(65);
        root.getChildren().add(elSeparador);


        // permite arrastrar la ventana sin decoración
        stage = new Stage();
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                // The press point is kept in scene coordinates and subtracted from the screen
                // position while dragging. For example, a press at scene (100, 20) followed by a
                // drag to screen (500, 300) puts the window at (400, 280), so the grabbed point
                // stays under the cursor.
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });

        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            }
        });
        
        stage.setScene(scene);
        stage.setTitle("Agente MIBEDEX Registro de dispositivo móvil");
        stage.titleProperty().set("Agente MIBEDEX Registro de dispositivo móvil");
        // Style and modality are set before show, because JavaFX rejects changes to either once
        // the stage has been shown.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.show();
    }
    
    /**
     * The next button stays disabled until handleSubmitDispositivoSeleccionado sees a selected
     * row.
     */
    public void initialize() {
        btnSiguiente.setDisable(true);
        
        // On success the support hyperlink is hidden; the error path makes it visible again.
        if (FormularioRegistroMovilListarControlador.fueExitoso) {
        	hyperlink.setVisible(false);
        	AgregueElTexto();
        }
        else {
        	AgregueElTextoDeError();
        }
        AgregueLosDispositivosDisponibles();
    }
    
    private void AgregueElTexto() {
    	final String elTextoDeInformacion = "<html><head></head><body style=\"font-family:Arial;font-size:14.2pt;border-color: transparent;color: #274063;margin: 0px;\" contentEditable=\"false\">" + 
    									"Listado de dispositivos móviles disponibles para su respectivo registro." + 
									    "<br><br>" + 
									    "Seleccione el dispositivo que desea registrar:" + 
									    "</body></html>";
		
    	// The HTMLEditor toolbars are found by style class. Setting managed to false removes them
    	// from the layout so they take no space, and hiding them alone would leave a gap.
    	mensaje.lookup(".top-toolbar").setManaged(false);
        mensaje.lookup(".top-toolbar").setVisible(false);
        mensaje.lookup(".bottom-toolbar").setManaged(false);
        mensaje.lookup(".bottom-toolbar").setVisible(false);
        // The editor is disabled so the text reads as a fixed message and cannot be edited.
        mensaje.setDisable(true);
        mensaje.setPadding(new Insets(0, 0, 0, 0));
        mensaje.setHtmlText(elTextoDeInformacion); 
    }
    
    private void AgregueElTextoDeError() {
    	// This already runs on the FX thread, so runLater only defers the update until after the
    	// current load and show. Any exception there is printed and the window stays open without
    	// the message.
    	Platform.runLater(new Runnable() {
    			
		    @Override
		    public void run() {
		    	try {
		    		final String elTextoDeError = "<html><head></head><body style=\"font-family:Arial;font-size:14.2pt;border-color: transparent;color: #ED1C24;margin: 0px;\" contentEditable=\"false\">" + 
												"No es posible mostrar los dispositivos a registrar, por favor intente de nuevo. Si el problema persiste, contacte al Centro de Soporte de Firma Digital al teléfono +506 0000 0000 o al siguiente enlace:" + 
												"</body></html>";
	           			 	    	
	            	FormularioRegistroMovilListarControlador.this.mensaje.lookup(".top-toolbar").setManaged(false);
	            	FormularioRegistroMovilListarControlador.this.mensaje.lookup(".top-toolbar").setVisible(false);
	            	FormularioRegistroMovilListarControlador.this.mensaje.lookup(".bottom-toolbar").setManaged(false);
	            	FormularioRegistroMovilListarControlador.this.mensaje.lookup(".bottom-toolbar").setVisible(false);
	            	FormularioRegistroMovilListarControlador.this.mensaje.setDisable(true);
	            	FormularioRegistroMovilListarControlador.this.mensaje.setPadding(new Insets(0, 0, 0, 0));
	            	FormularioRegistroMovilListarControlador.this.mensaje.setHtmlText(elTextoDeError);
					FormularioRegistroMovilListarControlador.this.hyperlink.setVisible(true);
		    	}
				 catch (Exception e) {
					e.printStackTrace();
				}
	              
		    }
	    });  
    }

    
    /**
     * Six columns are built. The id column is hidden, and selection reads the id from the row
     * object, not from this column.
     */
    private void AgregueLosDispositivosDisponibles() {
        final TableColumn<FilaDispositivoMovil, String> columnaMarca = new TableColumn<>("Marca");
        columnaMarca.setPrefWidth(150);
        // Each cell value factory returns a JavaFX property of FilaDispositivoMovil, so the table
        // shows that property's current value.
        columnaMarca.setCellValueFactory(cellData -> cellData.getValue().marca());
        columnaMarca.setStyle( "-fx-alignment: CENTER-LEFT;");
 
        final TableColumn<FilaDispositivoMovil, String> columnaModelo = new TableColumn<>("Modelo");
        columnaModelo.setPrefWidth(200);
        columnaModelo.setCellValueFactory(cellData -> cellData.getValue().modelo());
        columnaModelo.setStyle( "-fx-alignment: CENTER-LEFT;");
        
        final TableColumn<FilaDispositivoMovil, String> columnaNombre = new TableColumn<>("Nombre");
        columnaNombre.setPrefWidth(200);
        columnaNombre.setCellValueFactory(cellData -> cellData.getValue().nombre());
        columnaNombre.setStyle( "-fx-alignment: CENTER-LEFT;");
        
        final TableColumn<FilaDispositivoMovil, String> columnaFechaDelPreregistro = new TableColumn<>("FechaDelPreregistro");
        columnaFechaDelPreregistro.setPrefWidth(200);
        columnaFechaDelPreregistro.setCellValueFactory(cellData -> cellData.getValue().fechaPreregistro());
        columnaFechaDelPreregistro.setStyle( "-fx-alignment: CENTER-LEFT;");
        
        final TableColumn<FilaDispositivoMovil, String> columnaFechaDelPreregistroVencimiento = new TableColumn<>("FechaDelPreregistroVencimiento");
        columnaFechaDelPreregistroVencimiento.setPrefWidth(270);
        columnaFechaDelPreregistroVencimiento.setCellValueFactory(cellData -> cellData.getValue().fechaVencimiento());
        columnaFechaDelPreregistroVencimiento.setStyle( "-fx-alignment: CENTER-LEFT;");
        
        final TableColumn<FilaDispositivoMovil, Integer> columnaIdDispositivoMovil = new TableColumn<>("IdDispositivoMovil");
        columnaIdDispositivoMovil.setPrefWidth(50);
        columnaIdDispositivoMovil.setCellValueFactory(cellData -> cellData.getValue().idDispositivoMovilProperty());
        columnaIdDispositivoMovil.setStyle( "-fx-alignment: CENTER-LEFT;");
        columnaIdDispositivoMovil.setVisible(false);
 
        tableDispositivos.getColumns().add(columnaMarca);
        tableDispositivos.getColumns().add(columnaModelo);
        tableDispositivos.getColumns().add(columnaNombre);
        tableDispositivos.getColumns().add(columnaFechaDelPreregistro);
        tableDispositivos.getColumns().add(columnaFechaDelPreregistroVencimiento);
        tableDispositivos.getColumns().add(columnaIdDispositivoMovil);
        
        // A null or empty list leaves the table with its headers and no rows. Otherwise each
        // device becomes one row, in list order.
        if (FormularioRegistroMovilListarControlador.losDispositivosAMostrar != null) {
	        for(DispositivoMovilInfo elDispositivoAMostrar : FormularioRegistroMovilListarControlador.losDispositivosAMostrar) {
	        	 tableDispositivos.getItems().add(new FilaDispositivoMovil(elDispositivoAMostrar.marca, 
	        			 												   elDispositivoAMostrar.modelo, 
	        			 												   elDispositivoAMostrar.nombre, 
	   			 		   								               elDispositivoAMostrar.fechaPreregistro, 
				 		   								               elDispositivoAMostrar.fechaPreregistroVencimiento, 
				 		   								               elDispositivoAMostrar.idDispositivoMovil));
	        }
        }
    }
    
    /* Método Set necesario para mostrar una URL válida en la interfaz. */
	public void setHostServices(HostServices hostServices) { 
        this.hostServices = hostServices; }  

	@FXML 
	protected void handleSubmitButtonUrl(MouseEvent event) {
    	try {
            String sistemaOperativo = UtilidadSistemaOperativo.nombre();
            if(sistemaOperativo.toLowerCase().contains("os x")) {
	            java.awt.Desktop.getDesktop().browse(new URL("https://ayuda.example/").toURI()); 
            }
            else {
            	// On other systems the hyperlink field is replaced with a new control that only
            	// carries the address text, which is then passed to HostServices.showDocument.
            	hyperlink = new Hyperlink();
            	hyperlink.setText("https://ayuda.example/");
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
    
    @FXML 
    protected void handleSubmitDispositivoSeleccionado(InputEvent event) {
    	// Runs on a click and on a key released in the table, so a row chosen with the arrow keys is
    	// kept too. The selection is null when the click lands outside any row. The stored id and the
    	// button state then stay as they were.
    	FilaDispositivoMovil elDispositivoSeleccionado = (FilaDispositivoMovil) this.tableDispositivos.getSelectionModel().getSelectedItem();
    	if (elDispositivoSeleccionado == null) {
    		return;
    	}
    	// The id is kept in a static field because handleSubmitButtonSiguiente reads it later,
    	// when the user presses next.
    	FormularioRegistroMovilListarControlador.elIdDispositivoMovil = elDispositivoSeleccionado.getIdDispositivoMovil();
        
        this.btnSiguiente.setDisable(false);
	}
    
    @FXML 
    protected void handleSubmitButtonSiguiente(MouseEvent event) {
    	try {
	    	ValidadorDeToken elValidadorDeToken = new ValidadorDeToken();
	    	boolean elTokenEstaActivo = elValidadorDeToken.estaActivo();
	    	if (elTokenEstaActivo) {
		    	new FormularioRegistroMovilCargaDeDocumentoControlador(FormularioRegistroMovilListarControlador.elIdDispositivoMovil);
	    	}
	    	else {
	    		new FormularioRegistroMovilCargaDeAutenticacionControlador(true);
	    	}
	    	
	    	((Node) event.getSource()).getScene().getWindow().hide();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @FXML 
    protected void handleSubmitButtonCerrar(MouseEvent event) {
    	try {
    		if(AppState.getInstance().connectionState == EstadoConexion.Conectado) {
            	ConsolaControlador.Instancia().HabiliteLaOpcionRegistroMovil();
            }
    		((Node) event.getSource()).getScene().getWindow().hide();
    	} catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // inicializa el toolkit de JavaFX
        new JFXPanel();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            	try {
            		// start is called on the shared instance, so its stage, its @FXML fields and
            		// the stored static data all belong to that object.
            		FormularioRegistroMovilListarControlador.laInstancia.start(new Stage());
            	} catch (Exception e) {
            		e.printStackTrace();
				}
		    }
	    });
    }
}
