/*
 * Shows a small borderless notification at the top right of the primary screen for about four
 * seconds. The constructor puts the text in the static mensajeCliente, then calls run() on the
 * shared instance, and initialize() puts the text in the label when start() loads the FXML. run()
 * starts the toolkit, schedules start() on the FX thread, then sleeps the calling thread for four
 * seconds before scheduling the balloon to hide. The cancel button hides it sooner. Both paths
 * notify on the shared instance's monitor, waking any thread waiting on it.
 */
package Tray;

import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class BalloonControlador extends Application implements Runnable {
    
    public static BalloonControlador laInstancia;
    
    @FXML
    private FlowPane flowPane;  
    Integer sleep = 0;
    @FXML
    Label mensaje;
    /**
     * Static, so the latest constructor call sets the text shown by the next balloon.
     */
    public static String mensajeCliente;
    /**
     * Set by each start(); run() copies it right after start() so each balloon keeps its own
     * scene.
     */
    public static Scene scene;
    
    /**
     * The constructor blocks its calling thread for four seconds inside run() before returning.
     */
    public BalloonControlador(String mensajeCliente) { 
        this.mensajeCliente = mensajeCliente;
        if(laInstancia == null) {
            laInstancia = new BalloonControlador();            
        }
        laInstancia.run();
    }
    
    public BalloonControlador(){
        Platform.setImplicitExit(false);
    }
    
    public void initialize() {   
        mensaje.setText(mensajeCliente);                
    }
    
    @Override
    public void run() {
        new JFXPanel();        
        // A one-element array lets the anonymous runnable pass this balloon's scene to the later
        // hide step.
        final Scene[] laEscenaDelGlobo = new Scene[1];
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    laInstancia.start(new Stage());
                    laEscenaDelGlobo[0] = scene;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });        
        try {
            // Sleeps the thread that called run(), not the FX thread, so the balloon stays visible
            // and responsive meanwhile.
            Thread.sleep(4000);
            Platform.runLater(() -> {
                // notify() needs the monitor of laInstancia, so the call sits inside a block
                // synchronized on that object.
                synchronized (laInstancia) {
                    laInstancia.notify();
                    // scene is static and a later balloon replaces it, so this hides the scene
                    // kept for this balloon.
                    laEscenaDelGlobo[0].getWindow().hide();
                }               
            });
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void start(Stage primaryStage) throws Exception {       
        
        Group root = new Group();
        scene = new Scene(root, 370, 80, Color.WHITE);
        
        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setLocation(
                getClass().getClassLoader().getResource("Recursos/BalloonFx.fxml"));
        flowPane = loader.load();
        flowPane.setStyle("-fx-border-color: #FFFFFF;");   
        URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");                
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());       
       
        root.getChildren().add(flowPane);         
               
        primaryStage.setScene(scene);        
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setAlwaysOnTop(true);
        primaryStage.setResizable(false);

        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();  
        // Right-aligns the balloon on the primary screen's visible area: with maxX 1920 and width
        // 370 it starts at x 1550, with y fixed at 45.
        primaryStage.setX(primaryScreenBounds.getMaxX()-scene.getWidth());
        primaryStage.setY(45);
        
        primaryStage.setTitle("Notificación de inicio de sesión");        
        primaryStage.titleProperty().set("Notificación de inicio de sesión"); 

        primaryStage.show();                                   
    }   
    
    @FXML
    protected void handleSubmitButtonCancelar(MouseEvent event)
    {          
        // Holding the instance's monitor is required for notify(); the window is then hidden at
        // once.
        synchronized (laInstancia) {
            laInstancia.notify();
            ((Node)(event.getSource())).getScene().getWindow().hide();    
        }  
            
    }
    
    /**
     * Opens one balloon with fixed text; main returns after the four-second wait in run().
     */
    public static void main(String[] args) {
        new BalloonControlador("mensaje");
    }
}
