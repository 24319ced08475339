/*
 * Lets the user choose automatic or manual start-up in a borderless modal JavaFX window opened
 * from a configuration menu option. A constructor records the option and the platform flag, run()
 * starts the toolkit and queues start(), and the FXML loader calls initialize() on the shared
 * instance. initialize() reads the stored choice from the option that matches EsLinux. A listener
 * on rbAutomatico then updates the flags, the message and AppState.startMode as the user clicks.
 * Aceptar saves the choice through that option, sets startMode and may start a connection thread;
 * Cancelar sets startMode again from the stored choice.
 */
package Tray;

import Contenedores.Configuracion;
import model.EstadoConexion;
import model.TipoDeInicio;
import hubclient.AppState;

import java.io.InputStream;
import java.net.URL;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Chooses whether MIBEDEX starts a session automatically or manually. All constructors reuse one
 * shared instance. The two menu options are static, so each keeps the last value passed for its
 * platform.
 */
public class FormularioDeConfiguracionLinuxControlador extends Application implements Runnable {

    /**
     * Serves as the FXML controller for every opening and as the monitor that Aceptar notifies.
     */
    private static FormularioDeConfiguracionLinuxControlador laInstancia;
    @FXML
    private FlowPane flowPane;
    @FXML
    private RadioButton rbAutomatico;
    @FXML
    private RadioButton rbManual;
    @FXML
    private Button btnCancelar;
    @FXML
    private ImageView boximageFooter;
    @FXML
    private Label lbMensajeInformacion;
    /**
     * These flags hold the working choice. Saving, updating startMode and connecting all read
     * automaticoEstaSeleccionado, not the radio buttons.
     */
    private boolean automaticoEstaSeleccionado = false;
    private boolean manualEstaSeleccionado = false;
    private static OpcionConfigurar laOpcionConfigurar;
    private static OpcionConfigurarLinux laOpcionConfigurarLinux;
    private boolean EsLinux = false;

    /**
     * With implicit exit off, hiding the last JavaFX window does not end the runtime, so the form
     * can be reopened.
     */
    public FormularioDeConfiguracionLinuxControlador() {
        javafx.application.Platform.setImplicitExit(false);
    }

    /**
     * EstaAutomaticoSeleccionado and guardarLaConfiguracion read only the option that matches
     * EsLinux. The other option stays null if its constructor was never called.
     */
    public FormularioDeConfiguracionLinuxControlador(OpcionConfigurar opcionConfigurar) {
        if (laInstancia == null) {
            laInstancia = new FormularioDeConfiguracionLinuxControlador();
        }
        laInstancia.EsLinux = false;
        laOpcionConfigurar = opcionConfigurar;
        laInstancia.run();
    }

    public FormularioDeConfiguracionLinuxControlador(OpcionConfigurarLinux opcionConfigurarLinux) {
        if (laInstancia == null) {
            laInstancia = new FormularioDeConfiguracionLinuxControlador();
        }
        laInstancia.EsLinux = true;
        laOpcionConfigurarLinux = opcionConfigurarLinux;
        laInstancia.run();
    }

    /**
     * Creating a JFXPanel starts the JavaFX toolkit from AWT or Swing code so that runLater can
     * queue start() on the JavaFX thread, where stages must be built.
     */
    public void run() {
        new JFXPanel();
        javafx.application.Platform.runLater(new Runnable() {
            public void run() {
                try {
                    laInstancia.start(new Stage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Mouse position within the scene at the last press, which keeps the same point of the window
     * under the cursor while dragging.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    @Override
    public void start(Stage primaryStage) throws Exception {

        Group root = new Group();

        Scene scene = new Scene(
                root,
                502, 356,
                Color.WHITE);
        //Cargar la pantalla fxml
        FXMLLoader loader = new FXMLLoader();
        // With this as controller, load() injects the @FXML fields and calls initialize() on this
        // instance, so it must be set before load().
        loader.setController(this);
        loader.setLocation(this.getClass().getClassLoader().getResource("Recursos/FormularioConfiguracionLinuxFx.fxml"));
        flowPane = loader.load();
        flowPane.setStyle(("-fx-border-color: #334261;"));
        URL hojaDeEstilo = this.getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());
        root.getChildren().add(flowPane);

        //Imagen del footer
        InputStream imagenUrlFooter = this.getClass().getClassLoader().getResourceAsStream("Recursos/Logo-Firma-Digital.png");
        Image imageFooter = new Image(imagenUrlFooter);
        imagenUrlFooter.close();
        boximageFooter = new ImageView();
        boximageFooter.setImage(imageFooter);
        boximageFooter.setFitWidth(33);
        boximageFooter.setFitHeight(33);
        boximageFooter.setLayoutX(437);
        boximageFooter.setLayoutY(20);
        root.getChildren().addAll(boximageFooter);

        Separator elSeparador = new Separator(Orientation.HORIZONTAL);
        elSeparador.setMinWidth(440);
        elSeparador.setMaxWidth(440);
        elSeparador.setLayoutX(30);
        elSeparador.setLayoutY(65);
        root.getChildren().add(elSeparador);


        // Example: a press at scene (50, 10) followed by a drag to screen (400, 300) places the
        // stage at (350, 290).
        root.setOnMousePressed(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });

        //move around here
        root.setOnMouseDragged(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                primaryStage.setX(event.getScreenX() - xOffset);
                primaryStage.setY(event.getScreenY() - yOffset);
            }
        });

        primaryStage.setScene(scene);
        primaryStage.setTitle("Configuración de Agente MIBEDEX");
        primaryStage.titleProperty().set("Configuración de Agente MIBEDEX");
        // The window has no title bar, so only the drag handlers move it. initStyle and
        // initModality work here because each opening passes a new, unshown Stage.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setAlwaysOnTop(true);
        primaryStage.setResizable(false);
        primaryStage.initModality(Modality.APPLICATION_MODAL);
        primaryStage.show();
    }

    /**
     * Called by FXMLLoader after injection, so the radio buttons and the label already exist. Each
     * opening loads a new node tree, so each window gets its own listener.
     */
    public void initialize() {
        if (EstaAutomaticoSeleccionado()) {
            rbAutomatico.setSelected(true);
            automaticoEstaSeleccionado = true;
            lbMensajeInformacion.setText("MIBEDEX inicia sesión automáticamente al detectar una tarjeta insertada en el lector.");
        } else {
            rbManual.setSelected(true);
            manualEstaSeleccionado = true;
            // The instance is reused, so a cancelled Automático choice must not stay selected.
            automaticoEstaSeleccionado = false;
            lbMensajeInformacion.setText("MIBEDEX requiere presionar la opción del menú \"Conectar\" para iniciar sesión.");
        }
        // Only rbAutomatico is watched, and its false state is taken to mean Manual. The listener
        // writes startMode at once, before Aceptar, which is why Cancelar has to set startMode
        // again from the stored option.
        rbAutomatico.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean wasPreviouslySelected, Boolean isNowSelected) {
                // Both flags are cleared first so that only the branch taken below sets one of
                // them.
                automaticoEstaSeleccionado = false;
                manualEstaSeleccionado = false;
                if (isNowSelected) {
                    automaticoEstaSeleccionado = isNowSelected;
                    lbMensajeInformacion.setText("MIBEDEX inicia sesión automáticamente al detectar una tarjeta insertada en el lector.");
                    AppState.getInstance().startMode = TipoDeInicio.Automatico;
                } else {
                    manualEstaSeleccionado = isNowSelected;
                    lbMensajeInformacion.setText("MIBEDEX requiere presionar la opción del menú \"Conectar\" para iniciar sesión.");
                    AppState.getInstance().startMode = TipoDeInicio.Manual;
                }
            }
        });
    }

    /**
     * Returns the stored choice rather than the on-screen radio state, which lets Cancelar undo
     * the listener's live changes.
     */
    private boolean EstaAutomaticoSeleccionado() {
        boolean estaSeleccionado;
        if (laInstancia.EsLinux) {
            estaSeleccionado = laOpcionConfigurarLinux.estaAutomaticoSeleccionado();
        } else {
            estaSeleccionado = laOpcionConfigurar.estaAutomaticoSeleccionado();
        }
        return estaSeleccionado;
    }

    /**
     * Restores startMode from the stored choice and re-enables the configuration option only when
     * the state is Desconectado, then hides the window. On Linux the option's menuItem is enabled
     * directly; otherwise the call goes through ConsolaControlador. Unlike Aceptar, this handler
     * sends no notify.
     */
    @FXML
    protected void handleSubmitButtonCancelar(MouseEvent event) {

        try {
            // Connection states are compared by their getValor() numbers.
            if (AppState.getInstance().connectionState.getValor() == EstadoConexion.Desconectado.getValor()) {
                if (laInstancia.EsLinux) {
                    laOpcionConfigurarLinux.menuItem.setEnabled(true);
                } else {
                    ConsolaControlador.Instancia().HabiliteLaOpcionConfiguracion();
                }
            }
            if (EstaAutomaticoSeleccionado()) {
                AppState.getInstance().startMode = TipoDeInicio.Automatico;
            } else {
                AppState.getInstance().startMode = TipoDeInicio.Manual;
            }
            //Para cerrar la ventana
            ((Node) (event.getSource())).getScene().getWindow().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @FXML
    protected void handleSubmitButtonAceptar(MouseEvent event) {

        try {
            // A thread woken by notify() has to reacquire this monitor, so it can only continue
            // after the save, the startMode update and the connection thread start have all
            // finished and the block exits.
            synchronized (laInstancia) {
                laInstancia.notify();
                // The save runs first, so the option holds the new choice before any connection
                // thread is started from it.
                guardarLaConfiguracion();
                actualizarElTipoDeInicio();
                conectarDesdeConfiguracion();
            }
            // Checked after a possible connection thread has started. This branch calls
            // ConsolaControlador without checking EsLinux.
            if (AppState.getInstance().connectionState.getValor() == EstadoConexion.Desconectado.getValor()) {
                ConsolaControlador.Instancia().HabiliteLaOpcionConfiguracion();
            }
            //Para cerrar la ventana
            ((Node) (event.getSource())).getScene().getWindow().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new Configuracion with only Inicio set from the working flag (true gives
     * TipoDeInicio.Automatico, false gives Manual) and passes it to the option that matches
     * EsLinux.
     */
    public void guardarLaConfiguracion() {
        Configuracion laConfiguracion = new Configuracion();
        laConfiguracion.Inicio = (automaticoEstaSeleccionado) ? TipoDeInicio.Automatico : TipoDeInicio.Manual;
        if (laInstancia.EsLinux) {
            laOpcionConfigurarLinux.guardarConfiguracion(laConfiguracion);
        } else {
            laOpcionConfigurar.guardarConfiguracion(laConfiguracion);
        }
    }

    /**
     * Makes startMode match the value just saved by guardarLaConfiguracion.
     */
    public void actualizarElTipoDeInicio() {
        if (!automaticoEstaSeleccionado) {
            AppState.getInstance().startMode = TipoDeInicio.Manual;
        } else {
            AppState.getInstance().startMode = TipoDeInicio.Automatico;
        }
    }

    /**
     * Does nothing for Manual. For Automático it calls MenuDeBandeja.Instancia() before reading
     * the static MenuDeBandeja.laInstancia, then starts a HiloDeConexion with it.
     */
    private void conectarDesdeConfiguracion() {
        if (automaticoEstaSeleccionado) {
            MenuDeBandeja.Instancia();
            HiloDeConexion elHilo = new HiloDeConexion(MenuDeBandeja.laInstancia);
            elHilo.start();
        }
    }
}
