/*
 * Shows a borderless JavaFX dialog that asks for the card PIN, passes it to a coordinator that
 * deletes the certificates, and reacts to the result code it returns. The constructor that takes
 * the view keeps one shared instance and the view in static fields. It then calls run(), which
 * starts the JavaFX toolkit and schedules start() on the FX thread. start() loads the FXML with
 * this object as controller, so FXMLLoader calls initialize(), which keeps Aceptar disabled until
 * 4 to 14 characters are typed. Submitting by button or Enter calls the coordinator. On success
 * the outcome is written to AppState, the window closes and a new session starts through the login
 * coordinator.
 */
package Sesiones.Inicio.BorrarCertificados;

import Contenedores.ResultadoAlBorrarLosCertificados;

import Notificaciones.Mensajes;

import Sesiones.CoordinadorBorradoCertificados;
import Sesiones.CoordinadorDeInicioDeSesion;
import hubclient.ClientView;

import java.io.InputStream;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import hubclient.AppState;

/**
 * One shared instance backs every dialog that is opened, so the FXML-injected fields and the
 * static stage always belong to the window that was opened last.
 */
public class BorrarCertificadosFormController extends Application implements Runnable {

    @FXML
    private FlowPane flowPane;
    @FXML
    private Label lbMensajeDeError;
    @FXML
    private ImageView boximageFooter;
    @FXML
    private Button btnCerrar;
    @FXML
    private Button btnAceptar;
    @FXML
    private PasswordField passwordField;
    @FXML
    private ImageView boximageLogo;
    
    @FXML
    private Label lbMensaje;
    

    /**
     * The window that start() actually shows, replaced on each start(). It is static so
     * CierreLaVentana and the drag handler reach it; the Stage passed to start() is not the one
     * displayed.
     */
    public static Stage stage;
    /**
     * Set only when the shared instance is first created, so later constructor calls keep the view
     * from the first call.
     */
    private static ClientView laVista;   
    
    public static BorrarCertificadosFormController laInstancia;
    
   /**
    * Scene coordinates of the last mouse press. The drag handler subtracts them from the screen
    * position so the point under the cursor stays put: a press at scene (100, 20) dragged to
    * screen (500, 300) puts the window at (400, 280).
    */
   private double xOffset = 0;
   private double yOffset = 0;
    
    /**
     * Turning implicit exit off keeps the JavaFX runtime alive after this window closes, so the
     * dialog and the next session window can be opened again.
     */
    public BorrarCertificadosFormController(){
        Platform.setImplicitExit(false);
    }
    
    /**
     * The object built by this constructor is not the one displayed; it only makes sure the shared
     * instance exists and asks it to open a new window, once per call.
     */
    public BorrarCertificadosFormController(ClientView laVista) {
        if(laInstancia == null) {
            BorrarCertificadosFormController.laVista = laVista;
            laInstancia = new BorrarCertificadosFormController();            
        }
        laInstancia.run();
    }

    @Override
    public void run() {
        // Creating a JFXPanel initializes the JavaFX toolkit when this is called from Swing or AWT
        // code; Platform.runLater needs that to work.
        new JFXPanel();
        // start() builds scene nodes and stages, so it must run on the FX application thread; any
        // exception is only printed and no window appears.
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
        Scene scene = new Scene(root, 472, 417, Color.WHITE);        

        FXMLLoader loader = new FXMLLoader();
        // The controller is set before load() so the @FXML fields of this instance are injected
        // and initialize() runs on it; the FXML must therefore not name a controller of its own.
        loader.setController(this);
        loader.setLocation(
                getClass().getClassLoader().getResource("Recursos/BorrarCertificados.fxml"));
        // load() returns the FXML root, which must be a FlowPane for this assignment.
        flowPane = loader.load();
        flowPane.setStyle("-fx-border-color: #334261;");   
        URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");                
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());       

        root.getChildren().add(flowPane);   

        InputStream imagenUrlFooter = getClass().getClassLoader().getResourceAsStream("Recursos/Logo-Firma-Digital.png");            
        Image imageFooter = new Image(imagenUrlFooter);
        // Image(InputStream) reads the stream while it is constructed, so the stream can be closed
        // at once.
        imagenUrlFooter.close();
        // Replaces any injected view with a new one placed straight on the root group: x 407 plus
        // width 33 ends at 440.
        boximageFooter = new ImageView();
        boximageFooter.setImage(imageFooter);
        boximageFooter.setFitWidth(33);
        boximageFooter.setFitHeight(33);
        boximageFooter.setLayoutX(407);
        boximageFooter.setLayoutY(20);
        root.getChildren().addAll(boximageFooter);
        
          // añade la línea separadora del encabezado
        final Separator elSeparador = new Separator(Orientation.HORIZONTAL);
        // Starting at x 30 with width 410, the line also ends at 440, lining up with the right
        // edge of the top image.
        elSeparador.setMinWidth(410);
        elSeparador.setMaxWidth(410);            
        elSeparador.setLayoutX(30);  
        elSeparador.setLayoutY(65);              
        root.getChildren().add(elSeparador);
        
        // agrega el ícono de información
        InputStream imagenUrl = getClass().getClassLoader().getResourceAsStream("Recursos/Informacion_Azul.png");
        Image image = new Image(imagenUrl);
        imagenUrl.close();
        boximageLogo = new ImageView();
        boximageLogo.setImage(image);
        boximageLogo.setFitWidth(35);
        boximageLogo.setFitHeight(35);
        boximageLogo.setLayoutX(199);
        boximageLogo.setLayoutY(75);
        root.getChildren().add(boximageLogo);

        stage = new Stage(StageStyle.UNDECORATED);
         
        // Both handlers are on the root group, so dragging anywhere in the window moves the
        // borderless stage.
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
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            }   
        });    
        
        stage.setScene(scene);    
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        stage.titleProperty().set("Agente MIBEDEX");     
        stage.setTitle("Agente MIBEDEX");   
        stage.setTitle("Borrar Certificados");        
        stage.show();    
    }
    
    /**
     * FXMLLoader calls this during load(), after the fields are injected and before the stage is
     * shown. The listener is attached first so later text changes keep Aceptar in step.
     */
    public void initialize() {
        
        validarElCampoPin();
        
        CargueLosMensajes();        
        
        btnAceptar.setDisable(true);
        passwordField.requestFocus();      

    }

    @FXML
    protected void handleSubmitbuttonAceptar(MouseEvent event) {                
        IntenteEliminarLosCertificadosYProcederAConectarse();        
    }
    
    /**
     * All three controls are disabled before the synchronous call to borrar, so neither a second
     * click nor Enter can start another attempt meanwhile. Each branch of the result handler then
     * enables only what its state allows.
     */
    private void IntenteEliminarLosCertificadosYProcederAConectarse(){
      
        passwordField.setDisable(true);
        btnAceptar.setDisable(true);
        btnCerrar.setDisable(true);   

        String elPin = passwordField.getText();
        
        CoordinadorBorradoCertificados elCoordinadorDeBorradoDeCertificados = new CoordinadorBorradoCertificados();        
        ResultadoAlBorrarLosCertificados elResultado = elCoordinadorDeBorradoDeCertificados.borrar(elPin);
         
        // Any exception from handling the result, including from starting the session, is only
        // printed, and the controls stay as the handler left them.
        try {
            ManejeLaRespuestaAlBorrarLosCertificados(elResultado);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The switch runs on an enum code: a wrong PIN allows a retry, a blocked PIN is final, an
     * unhandled error re-enables input and shows a notification, and any other code counts as
     * success. A null code throws here and is caught by the caller.
     */
    private void ManejeLaRespuestaAlBorrarLosCertificados(ResultadoAlBorrarLosCertificados elResultado) throws Throwable{
        
        switch (elResultado.getCodigoDeError()) {                                                 
            case PinIncorrecto:                         
                ManejeLaRespuestaPorPinIncorrecto(elResultado.getCantidadDeIntentosRestantes());
                break;
            case PinBloqueado:                         
                ActualiceLaInterfazPorEstadoFinal("PIN de tarjeta bloqueado. Para desbloquear, obtenga su cita en la oficina de su preferencia.");
                break;
            case NoControlada:    
                HabiliteElPinPorIntentosRestantes();
                String elMensaje = Mensajes.mensajeNoControlada();
                Notificaciones.Notificador.mostrar(elMensaje);                                
                break;
            default:       
                // The outcome is saved to the shared AppState and cardSlot is reset to -1 before
                // the window closes and the new session begins with inicieSesion(false).
                hubclient.AppState.getInstance().certificadosBorrados = elResultado.CertificadosBorrados();
                hubclient.AppState.getInstance().cardSlot  = -1;
                CierreLaVentana();
                CoordinadorDeInicioDeSesion elCoordinadorDeInicio = new CoordinadorDeInicioDeSesion(laVista);
                elCoordinadorDeInicio.inicieSesion(false);
                break;
        }
    }
    
    /**
     * Clearing the text fires the PIN listener with an empty value, so Aceptar stays disabled
     * until at least 4 characters are typed again.
     */
    private void HabiliteElPinPorIntentosRestantes(){
        passwordField.setDisable(false);
        btnAceptar.setDisable(true);
        btnCerrar.setDisable(false);  
        passwordField.setText("");
        passwordField.requestFocus();
    }
    
    /**
     * A null count gives the message without a number; with 2 it ends "Número de intentos
     * restantes: 2".
     */
    private void ManejeLaRespuestaPorPinIncorrecto(Integer laCantidadDeIntentosRestantes){
        if (laCantidadDeIntentosRestantes != null) {
            MuestreMensajeDeErrorDespuesIrAlPin("PIN de tarjeta incorrecto. Número de intentos restantes: " + laCantidadDeIntentosRestantes);
        } else {
            MuestreMensajeDeErrorDespuesIrAlPin("PIN de tarjeta incorrecto.");
        }
        HabiliteElPinPorIntentosRestantes();
    }

    @FXML
    protected void handleSubmitbtnCerrar(MouseEvent event) {        
        CierreLaVentana();
    }
    
    @FXML
    protected void handleReleasedPasswordFieldAction(KeyEvent event) {        
        // Only the Enter key submits, and only while Aceptar is enabled.
        if (event.getCode().toString().equals("ENTER") && !btnAceptar.isDisabled()){
            IntenteEliminarLosCertificadosYProcederAConectarse();
        }
    }
    
    private void CargueLosMensajes(){    
        lbMensaje.setText(Mensajes.mensajeInicial());
    }
    
    /**
     * Final state: only Cerrar is active. Its focus request comes after MuestreMensajeDeError,
     * which moves focus to the PIN field first, so Cerrar ends up with focus.
     */
    private void ActualiceLaInterfazPorEstadoFinal(String elMensaje){
        MuestreMensajeDeErrorDespuesIrAlBotonCerrar(elMensaje);
        btnCerrar.setText("Cerrar");              
        passwordField.setDisable(true);
        btnAceptar.setDisable(true);
        btnCerrar.setDisable(false);          
        btnCerrar.requestFocus();    
    }
    
    private void MuestreMensajeDeErrorDespuesIrAlBotonCerrar(String elMensaje){
         MuestreMensajeDeError(elMensaje);
     }
    
    private void MuestreMensajeDeErrorDespuesIrAlPin(String elMensaje){
         MuestreMensajeDeError(elMensaje);
     }    
    
    /**
     * The accessible text is copied from the label so assistive tools read the same message; focus
     * then returns to the PIN field.
     */
    private void MuestreMensajeDeError(String elMensaje){
        lbMensajeDeError.setText(elMensaje);
        lbMensajeDeError.setAccessibleText(lbMensajeDeError.getText());
        passwordField.requestFocus();        
    }
    
    /**
     * Closes the static stage, which is the window shown by the latest start(); the FX runtime
     * stays up because implicit exit is off.
     */
    private void CierreLaVentana(){
        stage.close();        
    }
     
    /**
     * Runs on every text change. Blank or whitespace-only text disables Aceptar. Text over 14
     * characters is cut back, and that setText fires the listener again with 14 characters, which
     * enables the button. Length counts spaces, so " 12 " (4 characters) enables it. Any non-blank
     * change clears the error label.
     */
    public void validarElCampoPin() {
        passwordField.textProperty().addListener((observable, oldValue, newValue) -> {            
            if(passwordField.getText().trim().isEmpty()) {                                                                         
                btnAceptar.setDisable(true);                       
            }else{                  
                //El tamaño máximo del PIN es de 14 caracteres.
                if(passwordField.getText().length()>14) {
                    final String pinRecortado = passwordField.getText().substring(0, 14);
                    passwordField.setText(pinRecortado);
                } 
                
                if (passwordField.getText().length()>=4) {
                    btnAceptar.setDisable(false);    
                } else {
                    btnAceptar.setDisable(true);                     
                }
                
                lbMensajeDeError.setText("");
            }        
        });        
    }
}
