package Tray;

import Contenedores.InformacionDeVersion;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import hubclient.AppState;
import utilidades.UtilidadSistemaOperativo;

public class AyudaControlador extends Application implements Runnable {
    
    /**
     * Shared instance that every window opened by the constructor is built on, so the injected
     * labels always belong to the latest window.
     */
    private static AyudaControlador laInstancia;
    private boolean EsLinux = false;
    
    private double xOffset = 0;
    private double yOffset = 0;
    @FXML
    private FlowPane flowPane; 
    @FXML
    private ImageView boximageFooter;         
    @FXML
    private Label lblAtajos;
    @FXML
    private Label lblSoporte;
    @FXML
    private Hyperlink hyperlink; 
    @FXML
    private Hyperlink hyperlinkAyudaEnLinea; 
    private HostServices hostServices;
    @FXML
    private Label lblAcercaDe;
    @FXML
    private Label lblCopyright;
    @FXML
    private Button btnCerrar; 
    
    /**
     * Turning implicit exit off keeps the JavaFX runtime alive after the help window is hidden, so
     * it can be opened again.
     */
    public AyudaControlador(){
        Platform.setImplicitExit(false);
    }
    
    /**
     * The flag is written on each call, even when the shared instance already exists, before a new
     * window is opened.
     */
    public AyudaControlador(Boolean esLinux) { 
        if(laInstancia == null) {
            laInstancia = new AyudaControlador();            
        }
        laInstancia.EsLinux = esLinux;
        laInstancia.run();
    }    
    
    @Override
    public void run() {
        // A JFXPanel initializes the JavaFX toolkit when this is called from AWT code such as a
        // tray menu, which Platform.runLater needs.
        new JFXPanel();        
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
    
    @Override
    public void start(Stage primaryStage) throws Exception {
        
        Group root = new Group();
        Scene scene = new Scene(root, 702, 617, Color.WHITE);
        
        FXMLLoader loader = new FXMLLoader();
        // Setting the controller before load() makes FXMLLoader inject this instance's @FXML
        // fields and call its initialize().
        loader.setController(this);
        loader.setLocation(
                getClass().getClassLoader().getResource("Recursos/FormularioAyudaFx.fxml"));
        flowPane = loader.load();
        flowPane.setStyle("-fx-border-color: #334261;");   
        URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");                
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());       
       
        root.getChildren().add(flowPane);   
  
        InputStream imagenUrl = getClass().getClassLoader().getResourceAsStream("Recursos/Logo-Firma-Digital.png");                        
        Image image = new Image(imagenUrl);        
        // The image has already read the whole stream when it is built, so closing right away is
        // fine.
        imagenUrl.close();
        boximageFooter = new ImageView();
        boximageFooter.setImage(image);   
        boximageFooter.setFitWidth(33);        
        boximageFooter.setFitHeight(33);       
        // x 637 plus width 33 ends at 670, the same right edge as the separator (30 + 640).
        boximageFooter.setLayoutX(637);
        boximageFooter.setLayoutY(20);
        root.getChildren().add(boximageFooter);    
                
          // añade la línea separadora del encabezado
        final Separator elSeparador = new Separator(Orientation.HORIZONTAL);
        elSeparador.setMinWidth(640);
        elSeparador.setMaxWidth(640);            
        elSeparador.setLayoutX(30);  
        elSeparador.setLayoutY(65);              
        root.getChildren().add(elSeparador);
        
        root.setOnMousePressed(new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent event){                 
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
           }     
        });

        root.setOnMouseDragged(new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent event){
                // Moves the stage passed to this start(), so each window drags only itself.
                primaryStage.setX(event.getScreenX() - xOffset);
                primaryStage.setY(event.getScreenY() - yOffset);
            }   
        });        
        
        primaryStage.setScene(scene);
        primaryStage.setTitle("Ayuda Agente MIBEDEX");        
        primaryStage.titleProperty().set("Ayuda Agente MIBEDEX"); 
        // Style and modality have to be set before show(); JavaFX rejects these calls on a stage
        // that has been shown, so this order must stay.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setAlwaysOnTop(true);
        primaryStage.setResizable(false);            
        // Application-modal means the other windows of the app take no input while help is open.
        primaryStage.initModality(Modality.APPLICATION_MODAL);                   
        primaryStage.show();                                           
    }   
    
    public void initialize() {   
        
        AgregueElTextoDeLosAtajos();
        AgregueElTextoDeSoporte();
        AgregueElTextoDeAcercaDe();
        AgregueElTextoDelCopyright();
    }
    
    private void AgregueElTextoDeLosAtajos(){    
        // Tabs line up the key column in the label; this is display text only and registers no
        // shortcut.
        String elTextoAMostrar = "Abrir la Consola: \t\t\t\t\tControl + Option + A\n" +        
        "Conectar el Agente MIBEDEX: \t\t\tControl + Option + C\n" +
        "Desconectar el Agente MIBEDEX: \t\tControl + Option + D\n" + 
        "Abrir la opción Firmar: \t\t\t\tControl + Option + F\n" +
        "Abrir la opción Validar Documento: \tControl + Option + V\n" + 
        "Abrir la opción Emitir desde el Móvil: \tControl + Option + R\n" + 
        "Abrir la opción Olvidé el PIN Móvil: \tControl + Option + P";
        lblAtajos.setText(elTextoAMostrar);
    }
    
    private void AgregueElTextoDeSoporte(){    
        String elTextoAMostrar = "Centro de Soporte de Firma Digital:\n" +        
        "Teléfono: +000 0000 0000\n" +
        "Enlace:\n" +
        "Ayuda en línea:";
        lblSoporte.setText(elTextoAMostrar);
    }
    
    private void AgregueElTextoDeAcercaDe(){    
        // ".0" is appended to the version, so a VERSION of 3 reads "Versión 3.0"; the rights text
        // comes from the shared AppState.
        String elTextoAMostrar = "Versión " + Contenedores.InformacionDeVersion.VERSION + ".0\n" +        
        "Todos los derechos reservados. " + AppState.getInstance().textoDeDerechos;
        lblAcercaDe.setText(elTextoAMostrar);
    }
    
    private void AgregueElTextoDelCopyright(){    
        String elTextoAMostrar = "© Entidad Emisora Ejemplo.";
        lblCopyright.setText(elTextoAMostrar);
    }
    
    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }
        
    @FXML
    protected void handleSubmitButtonUrl(MouseEvent event) {         
        try {
            
            // On an OS name that contains "os x" the link opens with AWT Desktop; any other name
            // uses the application's HostServices.
            String sistemaOperativo = UtilidadSistemaOperativo.nombre();
            //En Mac OS el enlace se abre con Desktop; en los demás sistemas, con HostServices.
            if (sistemaOperativo.toLowerCase().contains("os x")) {                 
                Desktop.getDesktop().browse(new URL("https://soporte.example/").toURI());
            } else {
                // The Hyperlink is created only to hold the address text; it is never added to the
                // scene.
                hyperlink = new Hyperlink();
                hyperlink.setText("https://soporte.example/");            
                // HostServices is fetched again on every click and kept in the field before use.
                this.setHostServices(this.getHostServices());
                hostServices.showDocument(hyperlink.getText());   
            }
            
        } catch (MalformedURLException ex1) {
            ex1.printStackTrace();
        } catch (IOException ex1) {
            ex1.printStackTrace();
        } catch (URISyntaxException ex1) {
            ex1.printStackTrace();
        }
    }
    
    @FXML
    protected void handleSubmitButtonUrlAyudaEnLinea(MouseEvent event) {         
        try {
            String sistemaOperativo = UtilidadSistemaOperativo.nombre();
            //En Mac OS el enlace se abre con Desktop; en los demás sistemas, con HostServices.
            if (sistemaOperativo.toLowerCase().contains("os x")) {                                 
                Desktop.getDesktop().browse(new URL("https://ayuda.example/course/html/course.htm").toURI());                                            
            } else {
                hyperlinkAyudaEnLinea = new Hyperlink();
                hyperlinkAyudaEnLinea.setText("https://ayuda.example/course/html/course.htm");            
                this.setHostServices(this.getHostServices());
                hostServices.showDocument(hyperlinkAyudaEnLinea.getText());  
            }            
        } catch (MalformedURLException ex1) {
            ex1.printStackTrace();
        } catch (IOException ex1) {
            ex1.printStackTrace();
        } catch (URISyntaxException ex1) {
            ex1.printStackTrace();
        }
    }

    @FXML
    protected void handleSubmitButtonCerrar(MouseEvent event) {                 
        try {
            // The console option is re-enabled before the window is hidden; if that call throws,
            // the exception is printed and the window stays open.
            ConsolaControlador.Instancia().HabiliteLaOpcionAyuda();
            ((Node)(event.getSource())).getScene().getWindow().hide();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
