package Tray.Opciones;

import Contenedores.movil.RespuestaListarDispositivos;
import Contenedores.movil.RespuestaMovil;

import Sesiones.CoordinadorDeAutenticacion;

import hubclient.AppState;

import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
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
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Logger;

/**
 * Base de las ventanas de mensaje del ingreso a las opciones y de las opciones móviles: el FXML
 * Recursos/Opciones/FormularioDeMensajeFx.fxml con el logo, el separador, la etiqueta del mensaje y
 * Cerrar, una ventana sin decoración que se arrastra desde su contenido. Cada ventana conserva su
 * clase, su laInstancia y su constructor público, que deja listos los estáticos y llama a
 * laInstancia.run(); aquí solo está lo que comparten.
 */
public abstract class FormularioDeMensaje extends Application implements Runnable {

	protected final Logger logger = Logger.getLogger(getClass());

	@FXML
	protected FlowPane flowPane;
	@FXML
	protected ImageView boximageFooter;
	@FXML
	protected Label mensaje;
	private Stage laVentanaActual;
	private double xOffset = 0;
	private double yOffset = 0;

	private String elTitulo;
	private String elMensajeInicial;
	/** La autenticación en curso, que Cerrar cancela. */
	private CoordinadorDeAutenticacion elCoordinador;

	/** Para los objetos que solo llaman a laInstancia.run(). */
	protected FormularioDeMensaje() {
	}

	protected FormularioDeMensaje(String elTitulo, String elMensajeInicial) {
		Platform.setImplicitExit(false);
		this.elTitulo = elTitulo;
		this.elMensajeInicial = elMensajeInicial;
	}

	/** Lo que hace cada ventana apenas se muestra. */
	protected abstract void AlMostrarse(Stage laVentana);

	/** Lo que Cerrar habilita otra vez en la consola. */
	protected abstract void HabiliteLaOpcion();

	@Override
	public void run() {
		new JFXPanel();
		Platform.runLater(() -> {
			try {
				start(new Stage());
			} catch (Exception e) {
				logger.error(getClass().getSimpleName() + ": ", e);
			}
		});
	}

	@Override
	public void start(Stage laVentana) throws Exception {
		Group root = new Group();
		Scene scene = new Scene(root, 502, 250, Color.WHITE);
		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/FormularioDeMensajeFx.fxml"));
		flowPane = loader.load();
		flowPane.setStyle("-fx-border-color: #334261;");
		mensaje.setText(elMensajeInicial);
		URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");
		scene.getStylesheets().add(hojaDeEstilo.toExternalForm());
		root.getChildren().add(flowPane);

		// El logo termina en x 470, alineado con el borde derecho del separador (30 + 440).
		InputStream imagenUrl = getClass().getClassLoader().getResourceAsStream("Recursos/Logo-Firma-Digital.png");
		boximageFooter = new ImageView(new Image(imagenUrl));
		imagenUrl.close();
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

		laVentanaActual = laVentana;
		// La ventana no tiene decoración, así que se arrastra desde su contenido.
		root.setOnMousePressed(event -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});
		root.setOnMouseDragged(event -> {
			laVentana.setX(event.getScreenX() - xOffset);
			laVentana.setY(event.getScreenY() - yOffset);
		});
		laVentana.setScene(scene);
		laVentana.setTitle(elTitulo);
		laVentana.initStyle(StageStyle.UNDECORATED);
		laVentana.setAlwaysOnTop(true);
		laVentana.setResizable(false);
		laVentana.show();

		AlMostrarse(laVentana);
	}

	/**
	 * Solo si la ventana sigue abierta y es la última que se mostró.
	 */
	private boolean SigueAbierta(Stage laVentana) {
		return laVentana == laVentanaActual && laVentana.isShowing();
	}

	private void MuestreElMensaje(Stage laVentana, String elMensaje, boolean esUnError) {
		if (SigueAbierta(laVentana)) {
			mensaje.setText(elMensaje);
			mensaje.setStyle(esUnError ? "-fx-text-fill: #ED1C24;" : "-fx-text-fill: #274063;");
		}
	}

	/**
	 * Autentica en otro hilo con un coordinador nuevo, que Cerrar cancela. Si se autentica sigue en
	 * ese hilo con alAutenticarse; si no, muestra en la ventana el mensaje del coordinador.
	 */
	protected void Autentique(Stage laVentana, Predicate<CoordinadorDeAutenticacion> laAutenticacion, String elHilo, Runnable alAutenticarse) {
		CoordinadorDeAutenticacion elCoordinadorActual = new CoordinadorDeAutenticacion();
		elCoordinador = elCoordinadorActual;
		new Thread(() -> {
			if (laAutenticacion.test(elCoordinadorActual)) {
				alAutenticarse.run();
			} else {
				Platform.runLater(() -> MuestreElMensaje(laVentana, elCoordinadorActual.obtengaElMensaje(), true));
			}
		}, elHilo).start();
	}

	/**
	 * Autentica si hace falta y lista los dispositivos con el token en otro hilo; la lista se abre
	 * solo si esta ventana sigue abierta.
	 */
	protected void CargueLosDispositivos(Stage laVentana, String elHilo, Function<String, RespuestaListarDispositivos> laConsulta,
			Consumer<RespuestaListarDispositivos> abraLaLista) {
		Autentique(laVentana, CoordinadorDeAutenticacion::autentiqueSiHaceFalta, elHilo, () -> {
			RespuestaListarDispositivos laRespuesta = laConsulta.apply(AppState.getInstance().token);
			Platform.runLater(() -> {
				if (SigueAbierta(laVentana)) {
					laVentana.hide();
					abraLaLista.accept(laRespuesta);
				}
			});
		});
	}

	/**
	 * Llama al servicio móvil con el token en otro hilo y muestra el resultado: su mensaje o, si no
	 * trae, siFueExitoso o siNo.
	 */
	protected void MuestreElResultado(Stage laVentana, String elHilo, Function<String, RespuestaMovil> laLlamada, String siFueExitoso, String siNo) {
		new Thread(() -> {
			RespuestaMovil elResultado = laLlamada.apply(AppState.getInstance().token);
			Platform.runLater(() -> {
				String elTexto = elResultado.mensaje;
				if (elTexto == null || elTexto.isEmpty()) {
					elTexto = elResultado.fueExitoso ? siFueExitoso : siNo;
				}
				MuestreElMensaje(laVentana, elTexto, !elResultado.fueExitoso);
			});
		}, elHilo).start();
	}

	@FXML
	protected void handleSubmitButtonCerrar(MouseEvent event) {
		try {
			CoordinadorDeAutenticacion elCoordinadorActual = elCoordinador;
			elCoordinador = null;
			if (elCoordinadorActual != null) {
				new Thread(elCoordinadorActual::cancele, "CancelacionDeLaAutenticacion").start();
			}
			HabiliteLaOpcion();
			((Node) event.getSource()).getScene().getWindow().hide();
		} catch (Exception e) {
			logger.error("Cerrar: ", e);
		}
	}
}
