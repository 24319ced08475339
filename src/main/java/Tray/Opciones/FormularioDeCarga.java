package Tray.Opciones;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Logger;

/**
 * Base de las ventanas de carga de firma y validación: muestra (o no) la ventanita "Cargando…" de
 * Recursos/Opciones/FormularioDeCargaFx.fxml mientras llama al servicio en un hilo aparte, y atiende
 * el resultado de vuelta en el hilo de JavaFX. Cada ventana conserva su clase, su laInstancia y su
 * constructor público, que deja listos los estáticos y llama a laInstancia.run(); aquí solo está lo
 * que comparten.
 */
public abstract class FormularioDeCarga extends Application implements Runnable {

	protected final Logger logger = Logger.getLogger(getClass());

	@FXML
	protected FlowPane flowPane;
	@FXML
	protected Label lblMensaje;

	private String elTitulo;
	private String elMensaje;
	private String elFxml;

	/** Para los objetos que solo llaman a laInstancia.run(). */
	protected FormularioDeCarga() {
	}

	protected FormularioDeCarga(String elTitulo, String elMensaje) {
		this(elTitulo, elMensaje, "Recursos/Opciones/FormularioDeCargaFx.fxml");
	}

	/**
	 * @param elFxml otro FXML con flowPane y lblMensaje, para la ventana que muestra el resultado.
	 */
	protected FormularioDeCarga(String elTitulo, String elMensaje, String elFxml) {
		// Mantiene vivo JavaFX al ocultar la ventana, para poder abrir el siguiente formulario.
		Platform.setImplicitExit(false);
		this.elTitulo = elTitulo;
		this.elMensaje = elMensaje;
		this.elFxml = elFxml;
	}

	/** Con la ventana lista, empieza la carga con CargueEnOtroHilo. */
	protected abstract void InicieLaCarga(Stage laVentana);

	/** false para cargar sin mostrar la ventanita. */
	protected boolean MuestreLaVentana() {
		return true;
	}

	@Override
	public void run() {
		// Crear el panel inicializa el toolkit de JavaFX
		new JFXPanel();
		Platform.runLater(() -> {
			try {
				start(new Stage());
			} catch (Exception e) {
				logger.error("Ocurri\u00f3 un error al mostrar la ventana " + elTitulo + ".", e);
			}
		});
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(getClass().getClassLoader().getResource(elFxml));
		flowPane = loader.load();
		flowPane.setStyle("-fx-border-color: #334261;");
		lblMensaje.setText(elMensaje);

		Scene scene = new Scene(flowPane, Color.WHITE);
		URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
		scene.getStylesheets().add(hojaDeEstilo.toExternalForm());

		primaryStage.setScene(scene);
		primaryStage.setTitle(elTitulo);
		primaryStage.initStyle(StageStyle.UNDECORATED);
		primaryStage.setAlwaysOnTop(true);
		primaryStage.setResizable(false);
		if (MuestreLaVentana()) {
			primaryStage.show();
		}
		InicieLaCarga(primaryStage);
	}

	/**
	 * Hace laCarga en un hilo aparte para no bloquear el hilo de JavaFX; su resultado, o siFalla si
	 * lanzó una excepción (que se registra con elError), se atiende en el hilo de JavaFX con
	 * alTerminar. Los datos van en laCarga y no por los estáticos, para que una carga posterior no
	 * cambie los de esta.
	 */
	protected <T> void CargueEnOtroHilo(String elNombreDelHilo, Callable<T> laCarga, String elError, T siFalla, Consumer<T> alTerminar) {
		final Task<T> laTarea = new Task<T>() {
			@Override
			protected T call() throws Exception {
				return laCarga.call();
			}
		};
		laTarea.setOnSucceeded(elEvento -> alTerminar.accept(laTarea.getValue()));
		laTarea.setOnFailed(elEvento -> {
			logger.error(elError, laTarea.getException());
			alTerminar.accept(siFalla);
		});
		Thread elHilo = new Thread(laTarea, elNombreDelHilo);
		elHilo.setDaemon(true);
		elHilo.start();
	}

	/** El documento en Base64, como lo reciben los servicios. */
	protected static String LeaElDocumento(String laRuta) throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(laRuta).toPath()));
	}
}
