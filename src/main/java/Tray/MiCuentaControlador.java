/*
 * Shows the user's name, identification and start mode in a borderless modal JavaFX window opened
 * from an AWT or Swing menu item. A constructor records the item and the platform flag on one
 * shared instance, and run() queues start() on the JavaFX thread. The FXML loader injects the
 * labels and calls initialize(), which copies the values from AppState. When the window closes,
 * the menu option is enabled or disabled according to AppState's connection state.
 */
package Tray;

import model.EstadoConexion;
import model.TipoDeInicio;
import hubclient.AppState;

import java.io.InputStream;
import java.net.URL;

import javafx.application.Application;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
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

public class MiCuentaControlador extends Application implements Runnable {

    /**
     * Public, shared instance that holds the menu items, the flag and the injected labels; its
     * monitor is the one the close handler notifies.
     */
    public static MiCuentaControlador laInstancia;
    @FXML
    private FlowPane flowPane;
    @FXML
    private ImageView boximageFooter;
    private java.awt.MenuItem laOpcionMiCuenta;
    /**
     * Only this Linux item is read in this class, on the Linux path; the other path calls
     * ConsolaControlador instead.
     */
    private javax.swing.JMenuItem laOpcionMiCuentaLinux;
    @FXML
    private Label lbNombre;
    @FXML
    private Label lbIdentificacion;
    @FXML
    private Label lbTipoDeInicio;
    private boolean EsLinux = false;
    /**
     * Public and static; start() replaces it, so it refers to the scene of the most recently
     * opened window.
     */
    public static Scene scene;

    public MiCuentaControlador(java.awt.MenuItem opcionMiCuenta) {
        if (laInstancia == null) {
            laInstancia = new MiCuentaControlador();
        }
        laInstancia.laOpcionMiCuenta = opcionMiCuenta;
        laInstancia.EsLinux = false;
        laInstancia.run();
    }

    public MiCuentaControlador(javax.swing.JMenuItem opcionMiCuentaLinux) {
        if (laInstancia == null) {
            laInstancia = new MiCuentaControlador();
        }
        laInstancia.laOpcionMiCuentaLinux = opcionMiCuentaLinux;
        laInstancia.EsLinux = true;
        laInstancia.run();
    }

    /**
     * With implicit exit off, hiding the last window does not end the JavaFX runtime, so the
     * window can be opened again.
     */
    public MiCuentaControlador() {
        javafx.application.Platform.setImplicitExit(false);
    }
    private double xOffset = 0;
    private double yOffset = 0;

    @Override
    public void start(Stage primaryStage) throws Exception {

        Group root = new Group();

        scene = new Scene(
                root,
                502, 311,
                Color.WHITE);
        //Cargar la pantalla fxml
        FXMLLoader loader = new FXMLLoader();
        // With this as controller, load() injects the labels into this instance and calls
        // initialize(), so it must be set before load().
        loader.setController(this);
        loader.setLocation(this.getClass().getClassLoader().getResource("Recursos/MiCuentaFx.fxml"));
        flowPane = loader.load();
        flowPane.setStyle(("-fx-border-color: #334261;"));
        URL hojaDeEstilo = this.getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());
        root.getChildren().add(flowPane);

        //Imagen del footer
        InputStream imagenUrl = this.getClass().getClassLoader().getResourceAsStream("Recursos/Logo-Firma-Digital.png");
        Image image = new Image(imagenUrl);
        imagenUrl.close();
        boximageFooter = new ImageView();
        boximageFooter.setImage(image);
        boximageFooter.setFitWidth(33);
        boximageFooter.setFitHeight(33);
        boximageFooter.setLayoutX(437);
        boximageFooter.setLayoutY(20);
        root.getChildren().add(boximageFooter);

        Separator elSeparador = new Separator(Orientation.HORIZONTAL);
        elSeparador.setMinWidth(440);
        elSeparador.setMaxWidth(440);
        elSeparador.setLayoutX(30);
        elSeparador.setLayoutY(65);
        root.getChildren().add(elSeparador);


        // Example: a press at scene (200, 30) followed by a drag to screen (900, 430) moves the
        // stage to (700, 400).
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
        primaryStage.setTitle("Mi Cuenta de Agente MIBEDEX");
        primaryStage.titleProperty().set("Mi Cuenta de Agente MIBEDEX");
        // Because there is no title bar, dragging is the only way to move the window. The init
        // calls work here because run() always supplies a new, unshown Stage.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setAlwaysOnTop(true);
        primaryStage.setResizable(false);
        primaryStage.initModality(Modality.APPLICATION_MODAL);
        primaryStage.show();
    }

    /**
     * Notifies one thread waiting on the shared instance, if any, then sets the option from the
     * connection state. Desconectado disables it and any other state enables it; for example, a
     * connected Linux session leaves laOpcionMiCuentaLinux enabled. An exception thrown before
     * hide() leaves the window open.
     */
    @FXML
    protected void handleSubmitButtonCerrar(MouseEvent event) {

        try {

            synchronized (laInstancia) {
                laInstancia.notify();
            }
            if (AppState.getInstance().connectionState.getValor() == EstadoConexion.Desconectado.getValor()) {
                if (laInstancia.EsLinux) {
                    laInstancia.laOpcionMiCuentaLinux.setEnabled(false);
                } else {
                    ConsolaControlador.Instancia().DeshabiliteLaOpcionMiCuenta();
                }
            } else {
                if (laInstancia.EsLinux) {
                    laInstancia.laOpcionMiCuentaLinux.setEnabled(true);
                } else {
                    ConsolaControlador.Instancia().HabiliteLaOpcionMiCuenta();
                }
            }
            //Para cerrar la ventana
            ((Node) (event.getSource())).getScene().getWindow().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creating a JFXPanel starts the JavaFX toolkit from AWT or Swing code, and runLater then runs
     * start() on the JavaFX thread.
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
     * startMode must not be null here, or getValor() throws and load() fails.
     */
    private void AgregueElTexto() {
        // The values are copied once, when the FXML loads, so later changes in AppState do not
        // reach a window that is already open.
        lbNombre.setText(AppState.getInstance().userName);
        lbIdentificacion.setText(AppState.getInstance().userId);
        lbTipoDeInicio.setText(obtenerTipoDeInicio(AppState.getInstance().startMode.getValor()));

    }

    public void initialize() {
        AgregueElTexto();
    }

    /**
     * Compares the number with each TipoDeInicio value's getValor(); a number that matches neither
     * gives an empty string. Example: TipoDeInicio.Manual.getValor() returns "Manual".
     */
    public String obtenerTipoDeInicio(int tipoDeInicio) {
        String  tipoDeInicioEnTexto="";
        if (tipoDeInicio == TipoDeInicio.Automatico.getValor()) {
            tipoDeInicioEnTexto="Automático";
        } else if (tipoDeInicio == TipoDeInicio.Manual.getValor()) {
            tipoDeInicioEnTexto="Manual";
        }
        return tipoDeInicioEnTexto;
    }
}
