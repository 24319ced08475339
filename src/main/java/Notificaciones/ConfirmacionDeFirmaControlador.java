package Notificaciones;

import Contenedores.ResultadoDeFirma;
import Contenedores.Solicitud;

import Interops.Pkcs11Impl;

import model.SigningFailureCode;
import coordinacion.SignatureCoordinator;
import hubclient.AppState;
import utilidades.UtilidadSistemaOperativo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.EventObject;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Controlador de la notificación.
 */
public class ConfirmacionDeFirmaControlador extends Application implements Runnable {    
    public static ConfirmacionDeFirmaControlador laInstancia;
   
    @FXML
    private ImageView boximageBanner;
    @FXML
    private ImageView boximageLogo;
    @FXML
    private TitledPane titlePane;
    @FXML
    private FlowPane flowPane;    
    @FXML
    private Button buttonFirmar;
    @FXML
    private Button buttonRechazar;
    @FXML
    HTMLEditor instrucciones;
    @FXML
    HTMLEditor advertencia;
    @FXML
    Label lblAdvertenciaVencimiento;
    @FXML
    TextArea textarea;
    @FXML
    private PasswordField passwordField;
    @FXML
    Label mensajeError;
    @FXML
    Label lblTextoTiempo;
    @FXML
    Label elTiempoRestante;
    @FXML
    private Button btnCodigo1;
    @FXML
    private Button btnCodigo2;
    @FXML
    private Button btnCodigo3;
    @FXML
    private Button btnContinuar;
    @FXML
    Label lblDigiteElPin;
    @FXML
    Label lblSeleccioneElCodigo;
    @FXML
    Label lblResumen;
    
    Timeline timeline;

    private String laInstruccion = "";
    private String laInstruccionDeLaAdvertencia = ""; 
    private String laInstruccionDeLaAdvertenciaDeVencimiento = "";
    
    public int losMinutosRestantes;
    public int losSegundosRestantes;
    private int losSegundosRestantesDeLaAdvertencia;

    public static Solicitud laSolicitud;
    public static SignatureRequester elSolicitanteDeFirma;
    private static byte[] elLogoDeLaEntidad;
    private PinVerifier elAyudanteDeFirma;
    private boolean HayFirmaEnProceso = false;
    private static SignatureCoordinator elCoordinadorDeFirma;
    private boolean tiempoExpirado = false;
    private boolean aunQuedaTiempo = true;
    private int intentosRestantes;    
    private double xOffset = 0;
    private double yOffset = 0;
    public static  javafx.scene.Scene scene;
    private boolean ocurrioUnErrorAlFirmar;
    private String elCodigoDeVerificacion = "";
    private boolean aunHayTiempo = true;
    
    public ConfirmacionDeFirmaControlador(Solicitud prSolicitud, byte[] prLogoDeLaEntidad, SignatureRequester elCliente) {
       laSolicitud = prSolicitud;
       elSolicitanteDeFirma = elCliente;
       elLogoDeLaEntidad = prLogoDeLaEntidad;
       elCoordinadorDeFirma = new SignatureCoordinator();
       
       if (laInstancia == null) {
          laInstancia = new ConfirmacionDeFirmaControlador();
       }
       laInstancia.run();
    }
            
    /**
     * constructor por defecto.
     */
    public ConfirmacionDeFirmaControlador() {
        Platform.setImplicitExit(false);        
    }
          
    /**
     * Método de ejecución del hilo
     */
    @Override
    public void run() {
        // Especificar el entrypoint de JavaFX
       new JFXPanel();
       Platform.runLater(new Runnable(){
           @Override
            public void run() {
                  try {
                      new ConfirmacionDeFirmaControlador().start(new Stage());
                  } catch (Exception ex) {
                      ex.printStackTrace();
                  }
            }
        });  
    }

    /**
     * Método start después de la instanciación del constructor en JavaFX.
     *
     * @param primaryStage the stage passed by JavaFX
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        /*
         * Cargando la escena de forma manual; si se necesita modificar el css de forma manual
         * solo se cambia la ruta hacia la hoja de estilo
         */
        final Group root = new Group();        
        scene = new javafx.scene.Scene(root, 710, 640, Color.WHITE);
        final FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setLocation(getClass().getClassLoader().getResource("Recursos/ConfirmacionDeFirmaFx.fxml"));
        flowPane= loader.load();
        flowPane.setStyle("-fx-border-color: #FFFFFF;");
        URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());
        root.getChildren().add(flowPane);
        InputStream imagenUrlFooter =  getClass().getClassLoader().getResourceAsStream("Recursos/Banners/Banner(710x97).png");
        Image imageFooter = new Image(imagenUrlFooter);
        imagenUrlFooter.close();
        boximageBanner = new ImageView();
        boximageBanner.setImage(imageFooter);
        boximageBanner.setFitWidth(710);
        boximageBanner.setFitHeight(97);        
        boximageBanner.setLayoutX(0); 
        boximageBanner.setLayoutY(0);
        root.getChildren().addAll(boximageBanner);
        Separator elSeparador = new Separator(Orientation.HORIZONTAL);
        elSeparador.setMinWidth(670);
        elSeparador.setMaxWidth(670);
        elSeparador.setLayoutX(20);
        elSeparador.setLayoutY(112);
        root.getChildren().add(elSeparador);
        
        boximageLogo = new ImageView();
        boximageLogo.setImage(new Image(new ByteArrayInputStream(elLogoDeLaEntidad)));
        boximageLogo.setFitWidth(184); 
        boximageLogo.setFitHeight(84);
        boximageLogo.setLayoutX(263); 
        boximageLogo.setLayoutY(200);
        boximageLogo.setVisible(false);
        root.getChildren().add(boximageLogo);
         
        /*
         * gestionar los eventos de presionar y arrastrar sobre la ventana
         */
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
                primaryStage.setX(event.getScreenX() - xOffset);
                primaryStage.setY(event.getScreenY() - yOffset);
            }
        });
        
        primaryStage.setScene(scene);
        // Una ventana que se cierra desde afuera, como al firmarse en el móvil, deja de contar el tiempo.
        primaryStage.setOnHidden(elEvento -> timeline.stop());
        
        /* 
         * Una Stage sin esos bordes decorativos estándares de cada sistema operativo (UNDECORATED),
         * queda sin los íconos que representan los botones para maximizar y cerrar la 
         * ventana en el sistema operativo Linux
        */      
        primaryStage.initStyle(StageStyle.UNDECORATED);
        
        primaryStage.setResizable(false);
        primaryStage.setAlwaysOnTop(true);
               
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();                
        primaryStage.setX(primaryScreenBounds.getMaxX() - scene.getWidth());
        primaryStage.setY(primaryScreenBounds.getMaxY() - scene.getHeight());        
        primaryStage.toFront();
        primaryStage.titleProperty().set("Agente MIBEDEX"); 
        primaryStage.setTitle("Agente MIBEDEX"); 
        primaryStage.show();
    }

    /**
     * Validación del campo del PIN
     */
    public void validarElCampoPin(){
        passwordField.textProperty().addListener((ov, oldValue, newValue) -> {
        if (passwordField.getText().trim().isEmpty()) {
            // Si el PIN está vacío entonces botonAceptar sera Disable lo cual lo hará no seleccionable
            buttonFirmar.setDisable(true);
        } else {// En caso contratario se cumple esta validación
            // Si la longitud del pass es > 14
            if (passwordField.getText().length() > 14) {
                // Se recorta con substring el pass al tamaño de 14 carácteres
                String pinRecortado = passwordField.getText().substring(0, 14); // Estamos RECORTANDO el pass.
                // Se procede a colocarle el PIN Recortado al campo de texto del pass
                passwordField.setText(pinRecortado);
            }
            if (passwordField.getText().length() >= 4) { // Validación solo por tamaño de 4
                // Si se cumple que el tamaño del pass es >= 4 entonces el botonAceptar se podrá seleccionar
                buttonFirmar.setDisable(false);
            } else {
                buttonFirmar.setDisable(true);
            }
            mensajeError.setText("");
        }        
    });    
    
    }

    /**
     * Método de inicialización de de los controles de la interfaz de usuario.
     */
    public void initialize() {
        String elSistemaOperativo = DetermineElSistemaOperativo();
        if (elSistemaOperativo.toLowerCase().contains("linux")) {
        lblTextoTiempo.setLayoutX(518);        
    }
        btnCodigo1.setStyle("-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");  
        btnCodigo2.setStyle("-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";"); 
        btnCodigo3.setStyle("-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        
        String laRazonSocialAMostrar = "";
        //Se recorta a 95 caracteres para mostrarla.
        if (laSolicitud.RazonSocial.trim().length() > 95) {
            laRazonSocialAMostrar = laSolicitud.RazonSocial.trim().substring(0, 95) + "...";
        } else {
            laRazonSocialAMostrar = laSolicitud.RazonSocial.trim();
        }
       
        String laIdentidadDeMarcaAMostrar = "";
        //Se recorta a 95 caracteres para mostrarla.
        if (laSolicitud.IdentidadDeMarca.trim().length() > 95) {
            laIdentidadDeMarcaAMostrar = laSolicitud.IdentidadDeMarca.trim().substring(0, 95) + "...";
        } else {
            laIdentidadDeMarcaAMostrar = laSolicitud.IdentidadDeMarca.trim();
        }
        
        if (UtilidadSistemaOperativo.esWindows()) {        
            laInstruccion = "<html><head></head><body style=\"font-family:Arial; font-size:11.8pt;"
                    + "border-color: transparent;color: #274063;margin: 0px;\" contentEditable=\"false\"> "
                    + "<b></b>Usted está interactuando con <b>" + laRazonSocialAMostrar + "</b> a través de "
                    + "<b>" + laIdentidadDeMarcaAMostrar + "</b>, para firmar este documento: </body></html>";
        } else if (UtilidadSistemaOperativo.esMac())
        {
            laInstruccion = "<html><head></head><body style=\"font-family:Arial; font-size:12.2pt;"
                    + "border-color: transparent;color: #274063;margin: 0px;\" contentEditable=\"false\"> "
                    + "<b></b>Usted está interactuando con <b>" + laRazonSocialAMostrar + "</b> a través de "
                    + "<b>" + laIdentidadDeMarcaAMostrar + "</b>, para firmar este documento: </body></html>";
        }
        else if (UtilidadSistemaOperativo.esLinux()) 
        {
            laInstruccion = "<html><head></head><body style=\"font-family:Arial; font-size:10.5pt;"
                    + "border-color: transparent;color: #274063;margin: 0px;\" contentEditable=\"false\"> "
                    + "<b></b>Usted está interactuando con <b>" + laRazonSocialAMostrar + "</b> a través de "
                    + "<b>" + laIdentidadDeMarcaAMostrar + "</b>, para firmar este documento: </body></html>";
        }
 
        if (UtilidadSistemaOperativo.esWindows()) {
            laInstruccionDeLaAdvertencia = "<html><head></head><body style=\"font-family:Arial; font-size:15.8pt;"
                    + "border-color: transparent;color: #274063;\" contentEditable=\"false\"><br>Nunca debe recibir el código de verificación por medio de una "
                    + "llamada telefónica o un mensaje de texto de parte de otra persona, ya que podría estar siendo víctima de FRAUDE.<br><br><b>En dicho caso "
                    + "seleccione rechazar.</b></body></html>";
        } else if (UtilidadSistemaOperativo.esMac()){
            laInstruccionDeLaAdvertencia = "<html><head></head><body style=\"font-family:Arial; font-size:16.2pt;"
                    + "border-color: transparent;color: #274063;\" contentEditable=\"false\"><br>Nunca debe recibir el código de verificación por medio de una "
                    + "llamada telefónica o un mensaje de texto de parte de otra persona, ya que podría estar siendo víctima de FRAUDE.<br><br><b>En dicho caso "
                    + "seleccione rechazar.</b></body></html>";
        } else if (UtilidadSistemaOperativo.esLinux()) {
            laInstruccionDeLaAdvertencia = "<html><head></head><body style=\"font-family:Arial; font-size:14.5pt;"
                    + "border-color: transparent;color: #274063;\" contentEditable=\"false\"><br>Nunca debe recibir el código de verificación por medio de una "
                    + "llamada telefónica o un mensaje de texto de parte de otra persona, ya que podría estar siendo víctima de FRAUDE.<br><br><b>En dicho caso "
                    + "seleccione rechazar.</b></body></html>";
        }
        
        MuestreLosCodigosDeVerificacion();
        validarElCampoPin();
        OcultarControlesAutenticacion();
        MostrarControlesDeLaAdvertencia();
        
        instrucciones.lookup(".top-toolbar").setManaged(false); // ocultar la barra de herramientas de HTMLEditor JavaFX
        instrucciones.lookup(".top-toolbar").setVisible(false); // ocultar la barra de herramientas de HTMLEditor visible
        instrucciones.lookup(".bottom-toolbar").setManaged(false); // ocultar la barra de herramientas de HTMLEditor JavaFX
        instrucciones.lookup(".bottom-toolbar").setVisible(false); // ocultar la barra de herramientas de HTMLEditor visible
        
        instrucciones.setDisable(true); // icono de color gris y no editable
        instrucciones.setPadding(new Insets(0, 0, 0, -7));
        instrucciones.setHtmlText(laInstruccion);
         
        advertencia.lookup(".top-toolbar").setManaged(false); // ocultar la barra de herramientas de HTMLEditor JavaFX
        advertencia.lookup(".top-toolbar").setVisible(false); // ocultar la barra de herramientas de HTMLEditor visible
        advertencia.lookup(".bottom-toolbar").setManaged(false); // ocultar la barra de herramientas de HTMLEditor JavaFX
        advertencia.lookup(".bottom-toolbar").setVisible(false); // ocultar la barra de herramientas de HTMLEditor visible
        advertencia.setDisable(true); // icono de color gris y no editable
        advertencia.setPadding(new Insets(0, 0, 0, 0));
        advertencia.setHtmlText(laInstruccionDeLaAdvertencia);
        advertencia.setVisible(true);
        
        btnContinuar.setText("Continuar");
        lblAdvertenciaVencimiento.setText("ATENCIÓN");
        lblAdvertenciaVencimiento.setFont(new Font("Arial", 18));

        textarea.setText(laSolicitud.ResumenDelDocumento);
        
        //Se obtienen los minutos restantes.
        losMinutosRestantes = (laSolicitud.TimeoutEnSegundos % 3600) / 60;
        //Se obtienen los segundos restantes.
        losSegundosRestantes = (laSolicitud.TimeoutEnSegundos % 3600) % 60;
        //Se Configuran los segundos restantes del texto de la advertencia en 4 segundos.
        losSegundosRestantesDeLaAdvertencia = 4;

        buttonFirmar.setDisable(true);
        elAyudanteDeFirma =  new PinVerifier(laSolicitud);
        titlePane = new TitledPane();
        passwordField.setEditable(false);
        //Comience el temporizador para el time out.
        timeline = new Timeline(new KeyFrame(Duration.seconds(1),
        new EventHandler<ActionEvent>() {
            // KeyFrame event handler
            Solicitud laSolicitudDelTiempo = laSolicitud;
            @Override
            public void handle(ActionEvent event) {
                updateCountdown(event);
            }
            
            public void updateCountdown(ActionEvent event) {
                elTiempoRestante.setText(Inicie());
                if (tiempoExpirado) {
                    passwordField.setDisable(true);
                    buttonFirmar.setDisable(true);
                    btnCodigo1.setDisable(true);
                    btnCodigo2.setDisable(true);
                    btnCodigo3.setDisable(true);
                    mensajeError.setText("El tiempo para realizar la firma ha expirado. Operación cancelada.");
                    btnContinuar.setDisable(true);
                    buttonRechazar.setText("Cerrar");
                    if (ocurrioUnErrorAlFirmar) {
                        ResultadoDeFirma elResultado = elCoordinadorDeFirma.createFailureResult(laSolicitudDelTiempo, elCodigoDeVerificacion);
                        elCoordinadorDeFirma.notifyResult(elResultado);
                    } else {
                        notifiqueAlHubElTiempoExpirado(laSolicitudDelTiempo);
                    }

                timeline.stop();
            }
        }
    }
));
timeline.setCycleCount(Timeline.INDEFINITE);
timeline.play();
    }    
     
    /**
     * Obtener el nombre del sistema operativo donde se está ejecutando la JVM
     * @return String nombre del sistema operativo.
     */
    private static String DetermineElSistemaOperativo() {
        return System.getProperty("os.name");        
    }

    /**
     * Ocultar la advertencia y su botón.
     */
    public void OcultarControlesDeLaAdvertencia() {
        btnContinuar.setVisible(false);
        advertencia.setVisible(false);
    }

    /**
     * Mostrar la advertencia y su botón.
     */
    public void MostrarControlesDeLaAdvertencia() {
        btnContinuar.setVisible(true);
        advertencia.setVisible(true);
    }

    /**
     * Mostrar los datos concernientes al vencimiento, si existe y es devuelto por la aplicación cliente.
     */
    public void MostrarAdvertenciaSiDebeInformarVencimiento() {
        String laInstruccionDeLaAdvertenciaDeVencimiento = "";
        if (laSolicitud.DebeInformarVencimiento) {
           laInstruccionDeLaAdvertenciaDeVencimiento = laSolicitud.TextoVencimiento.trim();
        } else {
            laInstruccionDeLaAdvertenciaDeVencimiento = "";
        }
        lblAdvertenciaVencimiento.setText(laInstruccionDeLaAdvertenciaDeVencimiento);
        String elSistemaOperativo = DetermineElSistemaOperativo();
        if (elSistemaOperativo.toLowerCase().contains("linux")) {
            lblAdvertenciaVencimiento.setFont(new Font("Arial", 14));
        }
        else{
            lblAdvertenciaVencimiento.setFont(new Font("Arial", 16));
        }
    }
    
    /**
     * Ocultar los controles de autenticación para la firma digital.
     */
    public void OcultarControlesAutenticacion(){
    buttonFirmar.setVisible(false);
    lblSeleccioneElCodigo.setVisible(false);
    lblDigiteElPin.setVisible(false);
    btnCodigo1.setVisible(false);
    btnCodigo2.setVisible(false);
    btnCodigo3.setVisible(false);
    passwordField.setVisible(false);
    instrucciones.setVisible(false);
    lblResumen.setVisible(false);
    textarea.setVisible(false);
    }

    /**
     * Mostrar los controles de autenticación para la firma digital.
     */
    public void MostrarControlesAutenticacion(){
    buttonFirmar.setVisible(true);
    lblSeleccioneElCodigo.setVisible(true);
    lblDigiteElPin.setVisible(true);
    btnCodigo1.setVisible(true);
    btnCodigo2.setVisible(true);
    btnCodigo3.setVisible(true);
    passwordField.setVisible(true);
    instrucciones.setVisible(true);
    boximageLogo.setVisible(true);
    lblResumen.setVisible(true);
    textarea.setVisible(true);
    }    

    /**
     * Muestre los datos de los códigos de autenticación para la firma digital.
     */
    public void MuestreLosCodigosDeVerificacion(){
    btnCodigo1.setText(laSolicitud.Codigo1);
    btnCodigo2.setText(laSolicitud.Codigo2);
    btnCodigo3.setText(laSolicitud.Codigo3);        
    }   

    /**
     * Método de acción para implementar al campo password cuando se presiona la ENTER.
     *
     * @param event the event passed by JavaFX
     */
    @FXML
    protected void handleReleasedPasswordFieldAction(final KeyEvent event) {
        if (event.getCode().toString().equals("ENTER") && !buttonFirmar.isDisabled()){
            validarElEventoDelPin(event);
        }
    }
    
    private void limpiarCampoDelPin(){
    passwordField.setText("");
    buttonFirmar.setDisable(true);
    passwordField.setEditable(false);
    }
    
    private void habilitarCampoDelPin(){
    passwordField.setEditable(true);
    mensajeError.setText("");
    passwordField.requestFocus();
    }
    
    /**
     * Método de acción para implementar al formulario cuando se presiona y se arrastra.
     *
     * @param event the event passed by JavaFX
     */
    @FXML
    protected void handleMoverPantalla(MouseEvent event) {
        xOffset = event.getSceneX();
        yOffset = event.getSceneY();
    }
    /**
     * Método de acción para implementar al formulario cuando se presiona y se arrastra.
     *
     * @param event the event passed by JavaFX
     */
    @FXML
    protected void handleMoverPantallaDragged(MouseEvent event) {
        ((Node) (event.getSource())).getScene().getWindow().setX(event.getScreenX() - xOffset);
        ((Node) (event.getSource())).getScene().getWindow().setY(event.getScreenY() - yOffset);
    }
     /**
      * Método de acción para implementar al botón aceptar cuando se presiona.
      *
      * @param event the event passed by JavaFX
       */
    @FXML
    protected void handleSubmitButtonConfirmar(MouseEvent event) {
        validarElEventoDelPin(event);
    }
    
    @FXML
    protected void handleSubmitConfirmar(MouseEvent event) {
        OcultarControlesDeLaAdvertencia();    
        MostrarControlesAutenticacion();
        MostrarAdvertenciaSiDebeInformarVencimiento();
    }
    
    /**
     * Validación del evento del PIN.
     *
     * @param event the event passed by JavaFX
     */
    public void validarElEventoDelPin(EventObject event){
        ResultadoDeFirma elResultado = elAyudanteDeFirma.sign(passwordField.getText().toCharArray(), elCodigoDeVerificacion);
        if (elAyudanteDeFirma.isSuccessful(elResultado)) {
            synchronized (laInstancia) {
                notifiqueAlHubResultadoPin(elResultado);
                timeline.stop();
                laInstancia.notify();
                ((Node) (event.getSource())).getScene().getWindow().hide();
            }             
        }
        else if (elAyudanteDeFirma.isIncorrectPin(elResultado)) {
           if (QuedaTiempo()) {
            elResultado = elCoordinadorDeFirma.createFailureResult(laSolicitud, elCodigoDeVerificacion);
            int intentos = obtenerLosIntentosDePinRestantes();
            if (intentos !=  -1) {
                mensajeError.setText("PIN de tarjeta incorrecto. Número de intentos restantes: " + intentos + ".");
            }
            else {
                mensajeError.setText("PIN de tarjeta incorrecto.");
            }
           } else {
               mensajeError.setText("PIN de tarjeta incorrecto.");
           }
        }
        else if (elAyudanteDeFirma.isPinBlocked(elResultado)) {
            if (QuedaTiempo()) {
            elResultado = elCoordinadorDeFirma.createBlockedPinResult(laSolicitud, elCodigoDeVerificacion);
            notifiqueAlHubResultadoPin(elResultado);
            mensajeError.setText("PIN de tarjeta bloqueado. Para desbloquear, obtenga su cita en la oficina de su preferencia.");
            passwordField.setDisable(true);
            buttonFirmar.setDisable(true);
            btnCodigo1.setDisable(true);
            btnCodigo2.setDisable(true);
            btnCodigo3.setDisable(true);
            buttonRechazar.setText("Cerrar");
            timeline.stop();
            } else {
                mensajeError.setText("PIN de tarjeta bloqueado. Para desbloquear, obtenga su cita en la oficina de su preferencia.");
                elCoordinadorDeFirma.notifyTimeExpired(laSolicitud, elCodigoDeVerificacion);
            }
        }
        else if (elAyudanteDeFirma.hasSigningError(elResultado)) {
            elResultado = elCoordinadorDeFirma.createFailureResult(laSolicitud, elCodigoDeVerificacion);
            ocurrioUnErrorAlFirmar = true;
            synchronized (laInstancia) {
                elSolicitanteDeFirma.onSigningError();
            }
        }else {
            elResultado = elCoordinadorDeFirma.createFailureResult(laSolicitud, elCodigoDeVerificacion);
            notifiqueAlHubResultadoPin(elResultado);
            timeline.stop();  
            mensajeError.setText("Ocurrió un problema al firmar.");
            buttonRechazar.setText("Cerrar");
            buttonFirmar.setDisable(true);
            passwordField.setDisable(true);
            btnCodigo1.setDisable(true);
            btnCodigo2.setDisable(true);
            btnCodigo3.setDisable(true);
            synchronized (laInstancia) {
                laInstancia.notify();
                ((Node) (event.getSource())).getScene().getWindow().hide();
                elSolicitanteDeFirma.onSigningError();
            }            
        }        
    }
    
    /**
     * Método de acción para implementar al botón rechazar cuando se presiona.
     *
     * @param event the event passed by JavaFX
     */
    @FXML
    protected void handleSubmitButtonCancelar(MouseEvent event) {
        synchronized (laInstancia) {
            if (buttonRechazar.getText().trim().equalsIgnoreCase("Rechazar")) {
                    ResultadoDeFirma elResultado = null;
                    if (ocurrioUnErrorAlFirmar) {
                        elResultado = elCoordinadorDeFirma.createRejectionResult(laSolicitud, elCodigoDeVerificacion, SigningFailureCode.ProblemasAlFirmar.getCode());
                    }
                    else {
                        elResultado = elCoordinadorDeFirma.createRejectionResult(laSolicitud, elCodigoDeVerificacion, SigningFailureCode.RechazoDelSuscriptor.getCode());
                    }
                    timeline.stop();
                    elCoordinadorDeFirma.notifyResult(elResultado);
                    laInstancia.notify();
                    ((Node) (event.getSource())).getScene().getWindow().hide();
            } else {
                    laInstancia.notify();
                    ((Node) (event.getSource())).getScene().getWindow().hide();
            }            
            elSolicitanteDeFirma.onClosed();
        }
    }
    
    /**
     * Método de acción para implementar al botón código1 cuando se presiona.
     *
     * @param event the event passed by JavaFX
     */
    @FXML
    protected void handleSubmitButtonCodigo1(MouseEvent event) {
        elCodigoDeVerificacion = btnCodigo1.getText();
        btnCodigo1.setStyle("-fx-background-color: #274063; -fx-text-fill: #FFFFFF; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        btnCodigo2.setStyle("-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        btnCodigo3.setStyle("-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        habilitarCampoDelPin();
    }
    
    /**
     * Método de acción para implementar al botón código2 cuando se presiona.
     *
     * @param event the event passed by JavaFX
     */
    @FXML
    protected void handleSubmitButtonCodigo2(MouseEvent event) {
        elCodigoDeVerificacion = btnCodigo2.getText();
        btnCodigo2.setStyle("-fx-background-color: #274063; -fx-text-fill: #FFFFFF; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        btnCodigo1.setStyle("-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        btnCodigo3.setStyle("-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        habilitarCampoDelPin();
     }
        
    /**
     * Método de acción para implementar al botón código3 cuando se presiona.
     *
     * @param event the event passed by JavaFX
     */
    @FXML
    protected void handleSubmitButtonCodigo3(MouseEvent event) {        
        elCodigoDeVerificacion = btnCodigo3.getText();
        btnCodigo3.setStyle("-fx-background-color: #274063; -fx-text-fill: #FFFFFF; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        btnCodigo1.setStyle("-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        btnCodigo2.setStyle("-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
        habilitarCampoDelPin();
     }
    
    /**
     * Notifique al hub la solicitud firmada.
     * @param elResultado
     */
    private void notifiqueAlHubResultadoPin(ResultadoDeFirma elResultado) {
        //Notificarle al hub.
        elCoordinadorDeFirma.notifyResult(elResultado);                
    }
    
    /**
     * Obtenga los intentos de PIN restantes.
     * @return int
     */
    public int obtenerLosIntentosDePinRestantes() {
        Pkcs11Impl pkcs11Impl = new Pkcs11Impl();
        int slot = AppState.getInstance().cardSlot; 
        intentosRestantes = pkcs11Impl.obtenerInformacionDePinDeUsuario(slot);
        return intentosRestantes;        
    }    

    /**
     * Método de entrada para controlar el evento de tiempo de espera.
     * @return String
     */
    public String Inicie() {
       return ControleElTiempo();
    }
    
    /**
     * Controle el tiempo en cada iteración.
     * @return String               
     */
    private String ControleElTiempo() {
         if (aunQuedaTiempo) {
            //Se valida primero si queda tiempo para descontarlo de los segundos restantes.
            if (HayCambioDeMinuto()) {
                losMinutosRestantes = losMinutosRestantes - 1;
                losSegundosRestantes = 60;
            }
            if (!QuedaTiempo()) {
                if (!HayFirmaEnProceso) {
                    ControleElTiempoExpirado();
                }
                aunQuedaTiempo = false;
            }
            else{
                losSegundosRestantes = losSegundosRestantes - 1;
            }
            return MuestreElTiempoActual();
        }
        else {
            return MuestreElTiempoActual();         
        }
    }
    
    /**
     * Muestre el tiempo actual.
     * @return String
     */
    private String MuestreElTiempoActual() {
        String losMinutosAMostrar = CalculeElTiempoAMostrar(losMinutosRestantes);
        String losSegundosAMostrar = CalculeElTiempoAMostrar(losSegundosRestantes);
        return losMinutosAMostrar + ":" + losSegundosAMostrar;
    }
    
    /**
     * Controle el tiempo expirado.
     */
    private void ControleElTiempoExpirado() {
        tiempoExpirado = true;               
    }
    
    /**
     * Notifique al hub, el tiempo expirado.
     */
    private void notifiqueAlHubElTiempoExpirado(Solicitud laSolicitudActual) {
        //Notificarle al hub.
        elCoordinadorDeFirma.notifyTimeExpired(laSolicitudActual, elCodigoDeVerificacion);         
    } 
    
    /**
     * Calcula el tiempo a mostrar.
     *
     * @param elTiempo the time passed by method
     * @return elTiempoAMostrar
     */
    private String CalculeElTiempoAMostrar(int elTiempo) {
        String elTiempoAMostrar;
        if (elTiempo > 9) {
            elTiempoAMostrar = String.valueOf(elTiempo);
        }
        else {
            elTiempoAMostrar = "0" + String.valueOf(elTiempo);
        }
       
        return elTiempoAMostrar;
    }
    
    /**
     * Verifique el caso donde los segundos se hacen cero y se va a cambiar de
     * minuto.
     *
     * @return boolean
     */
    private boolean HayCambioDeMinuto() {
        boolean hayCambio;
        if (losSegundosRestantes == 0 && losMinutosRestantes > 0) {
            hayCambio = true;
        } else {
            hayCambio = false;
        }
        return hayCambio;
    }
    
    /**
     * Verifique si todavía queda tiempo.
     *
     * @return boolean
     */
    private boolean QuedaTiempo() {
        boolean aunHayTiempo;
        if (losMinutosRestantes <= 0 && losSegundosRestantes <= 0) {
            aunHayTiempo = false;
        } else {
            aunHayTiempo = true;
        }
        return aunHayTiempo;
    }
    
    private String ObtengaElTexto(TextFlow elTexto) {
        StringBuilder laCadena = new StringBuilder();
        for (javafx.scene.Node elNodo : elTexto.getChildren()) {
            if (elNodo instanceof Text) {
                laCadena.append(((Text) elNodo).getText());
            }
        }
        return laCadena.toString();
    }
}
