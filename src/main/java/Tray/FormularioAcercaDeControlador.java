/*
 * Shows a borderless, always-on-top, application-modal about window from an AWT or Swing tray menu
 * item, and re-enables that item when the window closes. A menu-item constructor stores the item
 * and a platform flag on one lazily created shared instance. run() then starts the JavaFX toolkit
 * and queues start() on the JavaFX thread. start() loads the FXML with that instance as
 * controller, so the loader injects the labels and calls initialize() to fill in the version text
 * before the image, separator and drag handlers are added. The close handler reads the same shared
 * instance to choose which menu item to re-enable.
 */
package Tray;

import Contenedores.InformacionDeVersion;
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
import javafx.scene.control.Button;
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

public class FormularioAcercaDeControlador extends Application implements Runnable {
    /**
     * Shared instance that holds the menu items, the flag and the injected controls; created on
     * first use and reused for every later opening.
     */
    private static FormularioAcercaDeControlador laInstancia;
    @FXML
    private FlowPane flowPane;
    @FXML
    private ImageView boximageFooter;
    @FXML
    private Label lblVersion;
    @FXML
    private Label lblCopyright;
    /**
     * Only one of these two is read on close, chosen by EsLinux, so the other may stay null.
     */
    private java.awt.MenuItem laOpcionAcercaDe;
    private javax.swing.JMenuItem laOpcionAcercaDeLinux;
    private boolean EsLinux = false;

    /**
     * With implicit exit off, hiding the last window does not end the JavaFX runtime, so the
     * window can be opened again later.
     */
    public FormularioAcercaDeControlador() {
        javafx.application.Platform.setImplicitExit(false);
    }

    /**
     * The object built here does not show the window. It records the item and the flag on the
     * shared instance and opens the window through that instance, so EsLinux and the matching item
     * are set together.
     */
    public FormularioAcercaDeControlador(java.awt.MenuItem opcionAcercaDe) {
        if (laInstancia == null) {
            laInstancia = new FormularioAcercaDeControlador();
        }
        laInstancia.EsLinux = false;
        laInstancia.laOpcionAcercaDe = opcionAcercaDe;
        laInstancia.run();
    }

    public FormularioAcercaDeControlador(javax.swing.JMenuItem opcionAcercaDeLinux) {
        if (laInstancia == null) {
            laInstancia = new FormularioAcercaDeControlador();
        }
        laInstancia.EsLinux = true;
        laInstancia.laOpcionAcercaDeLinux = opcionAcercaDeLinux;
        laInstancia.run();
    }
    private double xOffset = 0;
    private double yOffset = 0;
    @FXML
    private Button btnCerrar;

    @Override
    public void start(Stage primaryStage) throws Exception {

        Group root = new Group();

        root.setFocusTraversable(true);

        Scene scene = new Scene(
                root,
                502, 322,
                Color.WHITE);
        //Cargar la pantalla fxml
        FXMLLoader loader = new FXMLLoader();
        // Using this as controller makes load() inject the @FXML fields into this instance and
        // call its initialize(), so it has to be set before load().
        loader.setController(this);
        loader.setLocation(this.getClass().getClassLoader().getResource("Recursos/FormularioAcercaDeFx.fxml"));
        flowPane = loader.load();
        flowPane.setStyle(("-fx-border-color: #334261;"));
        flowPane.setAccessibleText("texto de prueba");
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
        // At x 437 with width 33, the right edge lands at 470, the same x where the separator ends
        // (30 + 440).
        boximageFooter.setLayoutX(437);
        boximageFooter.setLayoutY(20);
        root.getChildren().addAll(boximageFooter);

        Separator elSeparador = new Separator(Orientation.HORIZONTAL);
        elSeparador.setMinWidth(440);
        elSeparador.setMaxWidth(440);
        elSeparador.setLayoutX(30);
        elSeparador.setLayoutY(65);
        root.getChildren().add(elSeparador);


        // Stores the press point in scene coordinates for the drag handler. Example: pressing at
        // scene (100, 40) and dragging to screen (700, 500) moves the stage to (600, 460).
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
        primaryStage.setTitle("Acerca de Agente MIBEDEX");
        primaryStage.titleProperty().set("Acerca de Agente MIBEDEX");
        // With no title bar, the drag handlers are the only way to move the window. initStyle and
        // initModality may only be called before a stage is first shown, which holds because run()
        // passes a new Stage each time.
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setAlwaysOnTop(true);
        primaryStage.setResizable(false);
        primaryStage.initModality(Modality.APPLICATION_MODAL);
        primaryStage.show();
    }

    private void AgregueElTexto() {
        lblVersion.setText("Versión " + InformacionDeVersion.VERSION +".0\nTodos los derechos reservados. " + AppState.getInstance().textoDeDerechos);
        lblVersion.setAccessibleText(lblVersion.getText());
        lblVersion.setFocusTraversable(true);
        lblVersion.setAccessibleText(lblVersion.getText());
        lblCopyright.setText("©" + " Institución Ejemplo.");
    }

    public void initialize() {
        AgregueElTexto();
    }


    /**
     * Wakes one thread waiting on the shared instance's monitor, if there is one, then re-enables
     * the item that matches EsLinux and hides the window. An exception thrown before hide() is
     * printed and leaves the window open.
     */
    @FXML
    protected void handleSubmitButtonCerrar(MouseEvent event) {

        try {

            synchronized (laInstancia) {
                laInstancia.notify();
            }
            if (laInstancia.EsLinux) {
                laInstancia.laOpcionAcercaDeLinux.setEnabled(true);
            } else {
                laInstancia.laOpcionAcercaDe.setEnabled(true);
            }
            //Para cerrar la ventana
            ((Node) (event.getSource())).getScene().getWindow().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creating a JFXPanel starts the JavaFX toolkit from AWT or Swing code; Platform.runLater
     * throws if the toolkit has not been started. start() has to run on the JavaFX thread, which
     * is why it is queued.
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
}
