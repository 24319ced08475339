/*
 * Builds and drives an undecorated, always-on-top JavaFX console window. Its buttons open the
 * agent's signing, validation, mobile registration, mobile unlock, configuration, account and help
 * forms, and connect or disconnect the session. One shared instance, held in laInstancia, acts as
 * the FXML controller, and the button and label methods act on it rather than on the object they
 * are called on. The one-argument constructor or Instancia creates that instance, and run posts
 * start onto the JavaFX thread. Button state follows the connection state and per-option flags in
 * AppState: opening an option clears its flag and disables its button, and
 * VerifiqueElEstadoDelAgente rebuilds buttons and labels from AppState.
 */
package Tray;

import Tray.Opciones.Autenticacion.FormularioDeIngresoOpcionesControlador;
import Tray.Opciones.DesbloqueoPinMovil.FormularioDeCarga.FormularioDesbloqueoMovilCargaDeAutenticacionControlador;
import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeParametroControlador;
import Tray.Opciones.RegistrarMovil.FormularioDeCarga.FormularioRegistroMovilCargaDeAutenticacionControlador;
import Tray.Opciones.ValidadorDocumentos.FormularioDeCarga.FormularioValidacionCargaDeParametroControlador;

import java.awt.MenuItem;
import java.io.InputStream;
import java.net.URL;

import model.EstadoConexion;
import model.operation.OperationType;
import hubclient.AppState;
import utilidades.ValidadorDeToken;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

@SuppressWarnings("Duplicates")
public class ConsolaControlador extends Application implements Runnable {

    /**
     * Shared instance that the button, label and state methods read through, whichever object they
     * are called on; once start runs on it, it is also the FXML controller whose fields get
     * injected.
     */
    private static ConsolaControlador laInstancia;
    /**
     * Tray option stored by the one-argument constructor; the close button re-enables its menu
     * item, so that constructor must have run before the window is closed.
     */
    private static OpcionConsola laOpcionConsola;
    /**
     * Set from the os.name check in Instancia: false when the name contains windows or os x, true
     * otherwise; the one-argument constructor forces it to false.
     */
    private boolean EsLinux = false;
    /**
     * Scene coordinates of the last mouse press, used with yOffset to keep the grabbed point under
     * the cursor while the undecorated window is dragged.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    /**
     * Window built inside start; the Stage passed to start is not the one that gets shown.
     */
    public Stage stage;

    @FXML
    private FlowPane flowPane;
    @FXML
    private ImageView boximageBanner;
    @FXML
    private Circle crcColorEstadoConexion;
    @FXML
    private Label lblEstadoConexion;
    @FXML
    private Label lblInfoSuscriptor;
    @FXML
    private Button btnFirmar;
    @FXML
    private Button btnValidar;
    @FXML
    private Button btnRegistroMovil;
    @FXML
    private Button btnDesbloqueoMovil;
    @FXML
    private Button btnConectar;
    @FXML
    private Button btnDesconectar;
    @FXML
    private Button btnConfiguracion;
    @FXML
    private Button btnMiCuenta;
    @FXML
    private Button btnAyuda;
    @FXML
    private Button btnCerrar;

    @SuppressWarnings("unused")
    public ConsolaControlador() {
        // Keeps the JavaFX runtime alive after its last window is hidden, which matters because
        // the close button only hides the console.
        Platform.setImplicitExit(false);
    }

    @SuppressWarnings("unused")
    public ConsolaControlador(OpcionConsola laOpcionConsola) {
        // Reuses the shared instance if one exists, otherwise builds it through the no-argument
        // constructor so implicit exit is turned off; the window is then opened from that shared
        // instance, not from the object being constructed.
        if (laInstancia == null) laInstancia = new ConsolaControlador();
        laInstancia.EsLinux = false;
        ConsolaControlador.laOpcionConsola = laOpcionConsola;
        laInstancia.run();
    }

    /**
     * Lazily creates the shared instance without opening any window; an os.name of "Windows 10" or
     * "Mac OS X" gives EsLinux false, "Linux" gives true. Unlike the one-argument constructor, it
     * stores no tray option and does not call run.
     */
    public static ConsolaControlador Instancia() {
        String elSistemaOperativo = DetermineElSistemaOperativo();
        if (laInstancia == null) {
            if (elSistemaOperativo.toLowerCase().contains("windows") || elSistemaOperativo.toLowerCase().contains("os x"))
                laInstancia = new ConsolaControlador(false);
            else laInstancia = new ConsolaControlador(true);
        }
        return laInstancia;
    }

    private static String DetermineElSistemaOperativo() {
        return System.getProperty("os.name");
    }

    @SuppressWarnings("unused")
    private ConsolaControlador(boolean esLinux) {
        EsLinux = esLinux;
    }

    /**
     * Creating a JFXPanel starts the JavaFX toolkit if it is not running yet, which
     * Platform.runLater needs; start is then posted to the JavaFX thread and any failure there is
     * only printed.
     */
    public void run() {
        new JFXPanel();
        Platform.runLater(new Runnable() {
            public void run() {
                try {
                    laInstancia.start(new Stage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void start(Stage primaryStage) throws Exception {
        Group root = new Group();
        Scene scene = new Scene(root, 970, 525, Color.WHITE);

        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setLocation(getClass().getClassLoader().getResource("Recursos/FormularioConsolaFx.fxml"));
        flowPane = loader.load();

        flowPane.setStyle("-fx-border-color: #FFFFFF;");
        URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());
        AgregueElEstiloALosBotones();
        root.getChildren().add(flowPane);

        // The stream is closed as soon as the Image has been built from it.
        InputStream imagenUrl = getClass().getClassLoader().getResourceAsStream("Recursos/Banners/Banner(970x97).png");
        Image image = new Image(imagenUrl);
        imagenUrl.close();
        // The banner is a new ImageView added in code, replacing whatever the FXML injected into
        // boximageBanner.
        boximageBanner = new ImageView();
        boximageBanner.setImage(image);
        boximageBanner.setFitWidth(970);
        boximageBanner.setFitHeight(97);
        boximageBanner.setLayoutX(0);
        boximageBanner.setLayoutY(10);
        root.getChildren().add(boximageBanner);

        Separator elSeparador = new Separator(Orientation.HORIZONTAL);
        elSeparador.setMinWidth(870);
        elSeparador.setMaxWidth(870);
        elSeparador.setLayoutX(50);
        elSeparador.setLayoutY(170);
        root.getChildren().add(elSeparador);

        // Created before the drag handlers are registered, since they move this stage.
        stage = new Stage();
        // The window has no decorations, so it is dragged from anywhere in its content
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Remember where inside the scene the press happened.
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Screen position minus the press offset keeps the grabbed point under the cursor:
                // a press at scene x 100 dragged to screen x 600 puts the window at x 500.
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            }
        });

        stage.setScene(scene);
        stage.setTitle("Agente MIBEDEX");
        stage.titleProperty().set("Agente MIBEDEX");
        // The style must be set before show is called; an undecorated stage has no title bar,
        // which is why the root handles dragging.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        stage.show();
    }

    /**
     * Gives each action button except Cerrar a white background and black text.
     */
    private void AgregueElEstiloALosBotones() {
        String elEstiloDeLosBotones = "-fx-background-color: FFFFFF;" +
                "-fx-text-fill: black;";
        btnFirmar.setStyle(elEstiloDeLosBotones);
        btnValidar.setStyle(elEstiloDeLosBotones);
        btnRegistroMovil.setStyle(elEstiloDeLosBotones);
        btnDesbloqueoMovil.setStyle(elEstiloDeLosBotones);
        btnConectar.setStyle(elEstiloDeLosBotones);
        btnDesconectar.setStyle(elEstiloDeLosBotones);
        btnConfiguracion.setStyle(elEstiloDeLosBotones);
        btnMiCuenta.setStyle(elEstiloDeLosBotones);
        btnAyuda.setStyle(elEstiloDeLosBotones);
    }

    @SuppressWarnings("unused")
    public void initialize() {
        VerifiqueElEstadoDelAgente();
    }

    @SuppressWarnings("unused")
    public void VerifiqueElEstadoDelAgente() {
        if (AppState.getInstance().connectionState.getValor() == EstadoConexion.Conectado.getValor()) {
            HabiliteYDeshabiliteLosBotonesDeLaConsolaEnEstadoConectado();
            CambieElEstadoDeConexion();
            MuestreLosDatosDelSuscriptor();
        }
        else {
            HabiliteYDeshabiliteLosBotonesDeLaConsolaEnEstadoDesconectado();
            CambieElEstadoDeConexion();
            OculteLosDatosDelSuscriptor();
        }
        DeshabiliteLaOpcionSiEstaAbierta();
    }

    /**
     * Each flag is cleared when its option is opened, so a false flag keeps the matching button
     * disabled here.
     */
    private void DeshabiliteLaOpcionSiEstaAbierta(){
        if (!AppState.getInstance().validationEnabled) DeshabiliteLaOpcionDeValidacion();
        if (!AppState.getInstance().signingEnabled) DeshabiliteLaOpcionDeFirma();
        if (!AppState.getInstance().mobileRegistrationEnabled) DeshabiliteLaOpcionRegistroMovil();
        if (!AppState.getInstance().mobileUnlockEnabled) DeshabiliteLaOpcionDesbloqueoMovil();
        if (!AppState.getInstance().configurationEnabled) DeshabiliteLaOpcionConfiguracion();
        if (!AppState.getInstance().accountEnabled) DeshabiliteLaOpcionMiCuenta();
    }


    /**
     * Connect is turned off and disconnect, mobile registration, mobile unlock, configuration and
     * account are turned on; signing and validation are not touched and depend only on their
     * flags.
     */
    private void HabiliteYDeshabiliteLosBotonesDeLaConsolaEnEstadoConectado() {
        DeshabiliteElBotonConectar();
        HabiliteElBotonDesconectar();
        HabiliteElBotonRegistroMovil();
        HabiliteElBotonDesbloqueoMovil();
        HabiliteElBotonConfiguracion();
        HabiliteElBotonMiCuenta();
    }

    /**
     * Mirror of the connected case; signing and validation stay clickable while disconnected, and
     * their handlers then ask for authentication.
     */
    private void HabiliteYDeshabiliteLosBotonesDeLaConsolaEnEstadoDesconectado() {
        HabiliteElBotonConectar();
        DeshabiliteElBotonDesconectar();
        DeshabiliteElBotonRegistroMovil();
        DeshabiliteElBotonDesbloqueoMovil();
        DeshabiliteElBotonConfiguracion();
        DeshabiliteElBotonMiCuenta();
    }

    /**
     * Runs on the JavaFX thread through runLater; the label stays null until the FXML has loaded,
     * hence the check. The text joins user name and id with " - ", so name N and id 7 show "N -
     * 7".
     */
    private void MuestreLosDatosDelSuscriptor() {
        Platform.runLater(new Runnable() {
            public void run() {
                try {
                    // Update UI here.
                    if (laInstancia.lblInfoSuscriptor != null) {
                        String elTextoAMostrar = AppState.getInstance().userName +" - "+AppState.getInstance().userId;
                        laInstancia.lblInfoSuscriptor.setText(elTextoAMostrar);
                        laInstancia.lblInfoSuscriptor.setAlignment(Pos.CENTER_LEFT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void OculteLosDatosDelSuscriptor() {
        Platform.runLater(new Runnable() {
            public void run() {
                try {
                    // Update UI here.
                    if (laInstancia.lblInfoSuscriptor != null) {
                        laInstancia.lblInfoSuscriptor.setText("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Green with "Conectado" when AppState is connected, red with "Desconectado" otherwise; if
     * either control is not loaded yet, nothing changes.
     */
    private void CambieElEstadoDeConexion() {
        Platform.runLater(new Runnable() {
            public void run() {
                try {
                    // Update UI here.
                    if (laInstancia.crcColorEstadoConexion != null && laInstancia.lblEstadoConexion != null) {
                        if (AppState.getInstance().connectionState.getValor() == EstadoConexion.Conectado.getValor()) {
                            laInstancia.crcColorEstadoConexion.setFill(Color.GREEN);
                            laInstancia.lblEstadoConexion.setText("Conectado");
                        }
                        else {
                            laInstancia.crcColorEstadoConexion.setFill(Color.RED);
                            laInstancia.lblEstadoConexion.setText("Desconectado");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonFirmar(MouseEvent event) {
        try {
            MuestreElFormularioDeFirma();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while signing is enabled and clears that flag at once, so repeated clicks do
     * nothing until HabiliteLaOpcionDeFirma runs. Connected opens the signing form directly;
     * disconnected with an active token also does, otherwise the login form opens with
     * operationType FIRMA so AbraLaOpcionSeleccionadaPorAutenticacion can open signing after
     * login.
     */
    public void MuestreElFormularioDeFirma() {
        if (AppState.getInstance().signingEnabled) {
            DeshabiliteLaOpcionDeFirma();
            boolean tieneQueAutenticarse = DebeAutenticarse();
            if (tieneQueAutenticarse) {
                ValidadorDeToken laValidacionToken = new ValidadorDeToken();
                boolean elTokenEstaActivo = laValidacionToken.estaActivo();
                if (elTokenEstaActivo) {
                    new FormularioFirmaCargaDeParametroControlador(true);
                } else {
                    // This coordinator gets no tray menu, unlike the one built in Conecte.
                    Sesiones.CoordinadorDeInicioDeSesion elCoordinadorDeInicio = new Sesiones.CoordinadorDeInicioDeSesion(null);
                    elCoordinadorDeInicio.inicialice();
                    AppState.getInstance().operationType = OperationType.FIRMA;
                    new FormularioDeIngresoOpcionesControlador(true);
                }
            } else {
                new FormularioFirmaCargaDeParametroControlador(true);
            }
        }
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonValidar(MouseEvent event) {
        try {
            MuestreElFormularioDeValidacion();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as signing, using the validation flag and VALIDACION as the pending operation.
     */
    public void MuestreElFormularioDeValidacion() {
        if (AppState.getInstance().validationEnabled) {
            DeshabiliteLaOpcionDeValidacion();
            boolean tieneQueAutenticarse = DebeAutenticarse();
            if (tieneQueAutenticarse) {
                ValidadorDeToken laValidacionToken = new ValidadorDeToken();
                boolean elTokenEstaActivo = laValidacionToken.estaActivo();
                if (elTokenEstaActivo) {
                    new FormularioValidacionCargaDeParametroControlador(true);
                } else {
                    Sesiones.CoordinadorDeInicioDeSesion elCoordinadorDeInicio = new Sesiones.CoordinadorDeInicioDeSesion(null);
                    elCoordinadorDeInicio.inicialice();
                    AppState.getInstance().operationType = OperationType.VALIDACION;
                    new FormularioDeIngresoOpcionesControlador(true);
                }
            } else {
                new FormularioValidacionCargaDeParametroControlador(true);
            }
        }
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonRegistroMovil(MouseEvent event) {
        try {
            MuestreElFormularioDeRegistroMovil();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No token check here; the flag is cleared before the registration form opens, so a second
     * click is ignored.
     */
    public void MuestreElFormularioDeRegistroMovil() {
        if (AppState.getInstance().mobileRegistrationEnabled){
            DeshabiliteLaOpcionRegistroMovil();
            new FormularioRegistroMovilCargaDeAutenticacionControlador(true);
        }
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonDesbloqueoMovil(MouseEvent event) {
        try {
            MuestreElFormularioDeDesbloqueoMovil();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as mobile registration, using the mobile unlock flag.
     */
    public void MuestreElFormularioDeDesbloqueoMovil() {
        if (AppState.getInstance().mobileUnlockEnabled){
            DeshabiliteLaOpcionDesbloqueoMovil();
            new FormularioDesbloqueoMovilCargaDeAutenticacionControlador(true);
        }
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonConectar(MouseEvent event) {
        try {
            Conecte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instancia is called first so MenuDeBandeja.laInstancia is set before it is handed to the
     * coordinator; any Throwable from starting the session, errors included, is only printed.
     */
    public void Conecte() {
        MenuDeBandeja.Instancia();
        Sesiones.CoordinadorDeInicioDeSesion elCoordinador = new Sesiones.CoordinadorDeInicioDeSesion(MenuDeBandeja.laInstancia);
        try {
            elCoordinador.inicieSesion(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonDesconectar(MouseEvent event) {
        try {
            Desconecte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the session identified by the token currently stored in AppState.
     */
    public void Desconecte() {
        Sesiones.CoordinadorDeCierreDeSesion elCoordinador = new Sesiones.CoordinadorDeCierreDeSesion();
        elCoordinador.cierreLaSesion(AppState.getInstance().token);
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonConfiguracion(MouseEvent event) {
        try {
            // The flag is checked before clearing it so a click while the form is open does
            // nothing; DeshabiliteLaOpcionConfiguracion clears it again and also disables the tray
            // entry.
            if (AppState.getInstance().configurationEnabled) {
                AppState.getInstance().configurationEnabled = false;
                DeshabiliteLaOpcionConfiguracion();
                new ConfiguracionControlador().MuestreElFormulario();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonMiCuenta(MouseEvent event) {
        try {
            // Disabling clears accountEnabled and disables the tray menu named "Ayuda" as well as
            // the button; the account controller receives a fresh AWT MenuItem rather than a tray
            // entry.
            if (AppState.getInstance().accountEnabled) {
                DeshabiliteLaOpcionMiCuenta();
                new MiCuentaControlador(new MenuItem());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonAyuda(MouseEvent event) {
        try {
            // Help has no AppState flag, so only its button is disabled while it is open.
            DeshabiliteLaOpcionAyuda();
            new AyudaControlador(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleSubmitButtonCerrar(MouseEvent event) {
        try {
            // Re-enabling the tray item lets the console be reopened from the tray; the window is
            // hidden rather than closed.
            laOpcionConsola.elItemDeMenu.setEnabled(true);
            ((Node)(event.getSource())).getScene().getWindow().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each button helper goes through laInstancia and skips a null button, so calling it before
     * the FXML has loaded changes nothing.
     */
    public void HabiliteElBotonConectar() {
        if(laInstancia.btnConectar != null)
            laInstancia.btnConectar.setDisable(false);
    }

    public void DeshabiliteElBotonConectar() {
        if(laInstancia.btnConectar != null)
            laInstancia.btnConectar.setDisable(true);
    }

    public void HabiliteElBotonDesconectar() {
        if(laInstancia.btnDesconectar != null)
            laInstancia.btnDesconectar.setDisable(false);
    }

    public void DeshabiliteElBotonDesconectar() {
        if(laInstancia.btnDesconectar != null)
            laInstancia.btnDesconectar.setDisable(true);
    }

    /**
     * The LaOpcion variants also set the matching AppState flag, which the Muestre methods and
     * DeshabiliteLaOpcionSiEstaAbierta read; the ElBoton variants change only the controls.
     */
    public void HabiliteLaOpcionDeFirma() {
        if(laInstancia.btnFirmar != null)
            laInstancia.btnFirmar.setDisable(false);
        AppState.getInstance().signingEnabled = true;
    }

    public void DeshabiliteLaOpcionDeFirma() {
        if(laInstancia.btnFirmar != null)
            laInstancia.btnFirmar.setDisable(true);
        AppState.getInstance().signingEnabled = false;
    }

    public void HabiliteLaOpcionDeValidacion() {
        if(laInstancia.btnValidar != null)
            laInstancia.btnValidar.setDisable(false);
        AppState.getInstance().validationEnabled = true;
    }

    public void DeshabiliteLaOpcionDeValidacion() {
        if(laInstancia.btnValidar != null)
            laInstancia.btnValidar.setDisable(true);
        AppState.getInstance().validationEnabled = false;
    }

    public void HabiliteElBotonRegistroMovil() {
        if(laInstancia.btnRegistroMovil != null)
            laInstancia.btnRegistroMovil.setDisable(false);
    }

    public void HabiliteLaOpcionRegistroMovil() {
        HabiliteElBotonRegistroMovil();
        AppState.getInstance().mobileRegistrationEnabled = true;
    }

    public void DeshabiliteElBotonRegistroMovil() {
        if(laInstancia.btnRegistroMovil != null)
            laInstancia.btnRegistroMovil.setDisable(true);
    }

    public void DeshabiliteLaOpcionRegistroMovil() {
        DeshabiliteElBotonRegistroMovil();
        AppState.getInstance().mobileRegistrationEnabled = false;
    }

    public void HabiliteElBotonDesbloqueoMovil() {
        if(laInstancia.btnDesbloqueoMovil != null)
            laInstancia.btnDesbloqueoMovil.setDisable(false);
    }

    public void HabiliteLaOpcionDesbloqueoMovil() {
        HabiliteElBotonDesbloqueoMovil();
        AppState.getInstance().mobileUnlockEnabled = true;
    }

    public void DeshabiliteElBotonDesbloqueoMovil() {
        if(laInstancia.btnDesbloqueoMovil != null)
            laInstancia.btnDesbloqueoMovil.setDisable(true);
    }

    public void DeshabiliteLaOpcionDesbloqueoMovil() {
        DeshabiliteElBotonDesbloqueoMovil();
        AppState.getInstance().mobileUnlockEnabled = false;
    }

    /**
     * Configuration is mirrored in the tray menu: the "Configuración" entry changes with the
     * button, even while the button is not loaded yet.
     */
    public void HabiliteElBotonConfiguracion() {
        MenuDeBandeja.Instancia().HabiliteLaOpcion("Configuración");
        if(laInstancia.btnConfiguracion != null)
            laInstancia.btnConfiguracion.setDisable(false);
    }

    public void HabiliteLaOpcionConfiguracion() {
        HabiliteElBotonConfiguracion();
        AppState.getInstance().configurationEnabled = true;
    }

    public void DeshabiliteElBotonConfiguracion() {
        MenuDeBandeja.Instancia().DeshabiliteLaOpcion("Configuración");
        if(laInstancia.btnConfiguracion != null)
            laInstancia.btnConfiguracion.setDisable(true);
    }

    public void DeshabiliteLaOpcionConfiguracion() {
        DeshabiliteElBotonConfiguracion();
        AppState.getInstance().configurationEnabled = false;
    }

    /**
     * The account button is paired with the tray menu named "Ayuda", toggled through
     * HabiliteElMenu rather than HabiliteLaOpcion.
     */
    public void HabiliteElBotonMiCuenta() {
        MenuDeBandeja.Instancia().HabiliteElMenu("Ayuda");
        if(laInstancia.btnMiCuenta != null)
            laInstancia.btnMiCuenta.setDisable(false);
    }

    public void HabiliteLaOpcionMiCuenta() {
        HabiliteElBotonMiCuenta();
        AppState.getInstance().accountEnabled = true;
    }

    public void DeshabiliteElBotonMiCuenta() {
        MenuDeBandeja.Instancia().DeshabiliteElMenu("Ayuda");
        if(laInstancia.btnMiCuenta != null)
            laInstancia.btnMiCuenta.setDisable(true);
    }

    public void DeshabiliteLaOpcionMiCuenta() {
        DeshabiliteElBotonMiCuenta();
        AppState.getInstance().accountEnabled = false;
    }

    /**
     * Help has no flag, so these two only toggle the button.
     */
    public void HabiliteLaOpcionAyuda() {
        if(laInstancia.btnAyuda != null)
            laInstancia.btnAyuda.setDisable(false);
    }

    public void DeshabiliteLaOpcionAyuda() {
        if(laInstancia.btnAyuda != null)
            laInstancia.btnAyuda.setDisable(true);
    }

    /**
     * On the JavaFX thread, wakes one thread waiting on the login form's instance and hides its
     * stage; notify must be called while holding that object's monitor, hence the synchronized
     * block, or it throws IllegalMonitorStateException.
     */
    public void CierreElFormularioDeIngresoALasOpcionesSiEstaAbierto(){
        if ((FormularioDeIngresoOpcionesControlador.laInstancia) != null) {
            Platform.runLater(() -> {
                synchronized (FormularioDeIngresoOpcionesControlador.laInstancia) {
                    (FormularioDeIngresoOpcionesControlador.laInstancia).notify();
                    FormularioDeIngresoOpcionesControlador.stage.hide();
                }
            });
        }
    }

    /**
     * Resumes the operation stored before the login form was shown: VALIDACION opens validation,
     * FIRMA opens signing, any other value opens nothing.
     */
    public void AbraLaOpcionSeleccionadaPorAutenticacion(){
        if (AppState.getInstance().operationType == OperationType.VALIDACION){
            new FormularioValidacionCargaDeParametroControlador(true);
        }else if (AppState.getInstance().operationType == OperationType.FIRMA){
            new FormularioFirmaCargaDeParametroControlador(true);
        }
    }

    /**
     * Authentication is needed whenever the connection state is not the Conectado constant,
     * compared by identity here rather than by getValor as elsewhere in the class.
     */
    private boolean DebeAutenticarse() {
        boolean tieneQueAutenticarse;
        if (AppState.getInstance().connectionState != EstadoConexion.Conectado) tieneQueAutenticarse = true;
        else tieneQueAutenticarse = false;
        return tieneQueAutenticarse;
    }
}
