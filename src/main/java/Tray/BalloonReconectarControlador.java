package Tray;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import hubclient.ClientView;
import hubclient.AppState;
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

/**
 * Es la clase que genera la clase Ballon 
 * para informa que el sesión del cliente se ha cerrado. 
 */
public class BalloonReconectarControlador extends Application implements Runnable
{
    /*instancia única con la que se controla la ventana fx*/
    public static BalloonReconectarControlador laInstancia;
    @FXML private FlowPane flowPane;
    Integer sleep = 0;
    
    @FXML Label mensaje;
    public static String mensajeCliente;
    public static Scene scene;
    
    private static ClientView laVista;

    public BalloonReconectarControlador(String mensaje, ClientView laVista)
    {
        BalloonReconectarControlador.mensajeCliente = mensaje;
        BalloonReconectarControlador.laVista=laVista;
        //almacena la instancia de la clase
        if(laInstancia==null)
        {
            //con esta se logra controlar fx desde aqui
            laInstancia=new BalloonReconectarControlador();
        }
        // The message and view are static so every balloon reads the latest values. Only the first
        // call creates laInstancia; later calls reuse it, so FXML callbacks always land on that
        // one object.
        laInstancia.run();
    }
    
    public BalloonReconectarControlador()
    {
        // With implicit exit off, hiding the last window keeps the JavaFX runtime alive so a later
        // balloon can still be shown.
        Platform.setImplicitExit(false); // No quiere que el programa finalice cuando ocultamos la ventana
    }
   
    //la accion para cambiar el valor es initialize
    public void initialize()
    {
        mensaje.setText(BalloonReconectarControlador.mensajeCliente);
    }

    //Aqui se crea el jfxpanel para evitar un error en fx
    //para que el hilo principal si se ejecute el hilo
    //fx, es creando un jfxanel
    @Override
    public void run() 
    {
        // Creating a JFXPanel starts the JavaFX toolkit without Application.launch, so the
        // runLater calls below have an FX thread to run on.
        new JFXPanel();
        final Scene[] laEscenaDelGlobo = new Scene[1];
        Platform.runLater(new Runnable() 
        {
            @Override
            public void run() 
            {
                //aquí arranca el hilo
                try
                { 
                		
                    //la clase en la q se encuentra todo lo de fxml que 
                    //tiene todos los metodos y todo lo que pasa a manejar
                    //y como  se hace referencia a una instancia de la clase estatica
                    BalloonReconectarControlador.laInstancia.start(new Stage()); 
                    laEscenaDelGlobo[0] = scene;
                    // la clase en la que estoy ahora implementa
                    // el start porq hereda de Application
                } 
                catch(Exception e)
                {
                   e.printStackTrace();
                } 
            }

        });
        // Closes this balloon automatically after 60000 ms, or 60 s. The hide goes through runLater
        // because windows may only be changed on the FX thread. The daemon timer ends once it runs.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() 
        {
            @Override
            public void run() 
            {
                 Platform.runLater(() -> 
                 {
                     // notify() needs the monitor of laInstancia held, or it throws
                     // IllegalMonitorStateException.
                     synchronized(laInstancia)
                     {
                         laInstancia.notify();
                         // scene is static and a later balloon replaces it, so this hides the
                         // scene kept for this balloon.
                         laEscenaDelGlobo[0].getWindow().hide();
                     }
                 });
                 timer.cancel();
            }
        }, 60000);
    }

    @Override
    public void start(Stage primaryStage) throws Exception 
    {
        final Group root = new Group();
        scene = new Scene(root, 370, 120, Color.WHITE);
        FXMLLoader loader = new FXMLLoader();
        // This instance becomes the controller, so load() injects mensaje and flowPane and calls
        // initialize(), which reads mensajeCliente. The message must therefore be set before start
        // runs.
        loader.setController(this);
        loader.setLocation(this.getClass().getClassLoader().getResource("Recursos/BalloonReconectarFx.fxml"));
        flowPane = loader.load();        
        flowPane.setStyle("-fx-border-color: #FFFFFF;");
        URL hojaDeEstilo = this.getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
        scene.getStylesheets().add(hojaDeEstilo.toExternalForm());

        root.getChildren().add(flowPane);
        primaryStage.setScene(scene);
        //me permite quitar los botones de la ventana
        primaryStage.initStyle(StageStyle.UNDECORATED);
        //Para que aparezca por encima de las demás ventanas
        primaryStage.setAlwaysOnTop(true);
        //para q no pueda cambiar de tamaño la ventana
        primaryStage.setResizable(false);
        //donde y dimensiones
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        // Aligns the window with the right edge of the usable screen area, 45 px from the top.
        // With maxX 1920 and width 370, X is 1550.
        primaryStage.setX(primaryScreenBounds.getMaxX() - scene.getWidth());
        primaryStage.setY(45);
        primaryStage.setTitle("Notificación de inicio de sesion");
        primaryStage.titleProperty().set("Notificación de inicio de sesión");
        primaryStage.show();
    }
    
    @FXML
    protected void handleSubmitButtonCancelar(MouseEvent event)
    {
        synchronized(laInstancia)
        {
            laInstancia.notify();
            ((Node)(event.getSource())).getScene().getWindow().hide();  
        }    
    }
    
    @FXML
    protected void handleSubmitButtonReconectar(MouseEvent event) 
    {
        synchronized(laInstancia)
        {
            laInstancia.notify();
            Conecte();
            ((Node)(event.getSource())).getScene().getWindow().hide();
        }    
    }
    
    private void Conecte()
    {
        // The stop flag is cleared before the new connection thread starts.
        AppState.getInstance().conexionDetenida=false;
        HiloDeConexion elHilo= new HiloDeConexion(laVista);
        elHilo.start();
    }
    
    /*Metodo de ara hacer pruebas previas*/
    public static void main(String[] args) 
    {
        new BalloonReconectarControlador("mensaje", BalloonReconectarControlador.laVista);
    }


}
