/*
 * Shows an always-on-top JavaFX window that lets a card holder approve or refuse an authentication
 * request. The window opens on a fraud warning, then shows three verification codes and a PIN
 * field. The chosen code and PIN go to PinVerifier, and each outcome (success, blocked PIN,
 * failure, rejection or expired countdown) is reported through the shared SignatureCoordinator.
 * The constructor keeps the request data in static fields and schedules a fresh controller
 * instance on the JavaFX thread; that instance builds the window in start, and FXMLLoader then
 * calls initialize. The static laInstancia serves only as a monitor that is notified when the
 * window closes.
 */
package Notificaciones;

import Contenedores.ResultadoDeFirma;
import Contenedores.Solicitud;

import Interops.Pkcs11Impl;

import model.SigningFailureCode;
import coordinacion.SignatureCoordinator;
import hubclient.AppState;
import utilidades.TimeControl;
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

public class ConfirmacionDeAutenticacionControlador extends Application implements Runnable {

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

	/**
	 * Created in initialize and ticking once per second; stopped on expiry, on a final outcome, or
	 * whenever the stage is hidden.
	 */
	Timeline timeline;

	/**
	 * Never shown on screen: it is used only as the lock and notify target for whatever waits on
	 * the outcome, while the visible window belongs to the separate instance built in run.
	 */
	public static ConfirmacionDeAutenticacionControlador laInstancia;

	public static Scene scene;

	/**
	 * Static so that the no-argument instance created in run sees the request handed to the other
	 * constructor; assigning through this still writes the shared field.
	 */
	public static Solicitud laSolicitud;

	public static SolicitanteDeAutenticacion elSolicitanteDeAutenticacion;
	
	/**
	 * Decoded into boximageLogo in start and made visible only once the user passes the warning
	 * with Continuar.
	 */
	private static byte[] elLogoDeLaEntidad;

	/**
	 * Holds the text of the code button clicked last, and is sent with every result and with the
	 * PIN check; it stays empty until a code is chosen.
	 */
	private String elCodigoDeVerificacion = "";

	/**
	 * Pointer position inside the scene at mouse press, so that a drag keeps the same point of the
	 * window under the cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	private PinVerifier elAyudanteDeFirma;

	private static SignatureCoordinator elCoordinadorDeFirma;

	/**
	 * Last value read from the card by obtenerLosIntentosDePinRestantes; -1 means the count could
	 * not be obtained.
	 */
	private int intentosRestantes;

	private boolean aunHayTiempo = true;

	private boolean aunHayTiempoDeLaAdvertencia = true;

	private int losMinutosRestantes;

	private int losSegundosRestantes;

	private int losSegundosRestantesDeLaAdvertencia;

	/**
	 * Set when signing failed with an error but the window stayed open, so that a later rejection
	 * or expiry reports a signing problem instead of a plain rejection or timeout.
	 */
	private boolean ocurrioUnErrorAlFirmar;

	/**
	 * Stores the request data in static fields and creates the shared coordinator, then opens the
	 * window through laInstancia. Each call replaces the static request, so only the latest
	 * request reaches a window built after it.
	 */
	public ConfirmacionDeAutenticacionControlador(Solicitud laSolicitud, byte[] elLogoDeLaEntidad, SolicitanteDeAutenticacion elSolicitanteDeAutenticacion) {
		this.laSolicitud = laSolicitud;
		this.elSolicitanteDeAutenticacion = elSolicitanteDeAutenticacion;
		this.elLogoDeLaEntidad = elLogoDeLaEntidad;
		elCoordinadorDeFirma = new SignatureCoordinator();

		// The monitor instance is created once and reused, so waiters and notifiers on any request
		// share the same lock.
		if (laInstancia == null) {
			laInstancia = new ConfirmacionDeAutenticacionControlador();
		}
		laInstancia.run();
	}

	public ConfirmacionDeAutenticacionControlador() {
	}

	@Override
	public void run() {
		// Creating a JFXPanel starts the JavaFX toolkit if it is not running yet, which
		// Platform.runLater and Stage need.
		new JFXPanel();
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					// The controller is a new instance per window, so per-window fields such as
					// the chosen code and the error flag begin fresh each time.
					new ConfirmacionDeAutenticacionControlador().start(new Stage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		Group root = new Group();

		// The 710x505 size also places the window: start aligns its bottom-right corner with the
		// screen using these dimensions.
		scene = new Scene(root, 710, 505, Color.WHITE);

		FXMLLoader loader = new FXMLLoader();
		// Registering this object as controller makes load() inject the @FXML fields and call
		// initialize() on it.
		loader.setController(this);
		loader.setLocation(getClass().getClassLoader().getResource("Recursos/ConfirmacionDeAutenticacionFx.fxml"));

		// initialize() runs inside this call, before the logo view below exists, so initialize
		// must not touch boximageLogo.
		flowPane = loader.load();
		flowPane.setStyle("-fx-border-color: #FFFFFF;");

		URL hojaDeEstilo = getClass().getClassLoader().getResource("Recursos/multiplataforma.css");

		scene.getStylesheets().add(hojaDeEstilo.toExternalForm());

		root.getChildren().add(flowPane);

		InputStream imagenUrlFooter = getClass().getClassLoader()
				.getResourceAsStream("Recursos/Banners/Banner(710x97).png");

		Image imageFooter = new Image(imagenUrlFooter);
		imagenUrlFooter.close();
		// A banner spanning the full 710-pixel width across the top 97 pixels, drawn on top of the
		// FXML content.
		boximageBanner = new ImageView();
		boximageBanner.setImage(imageFooter);
		boximageBanner.setFitWidth(710);
		boximageBanner.setFitHeight(97);
		boximageBanner.setLayoutX(0);
		boximageBanner.setLayoutY(0);
		root.getChildren().addAll(boximageBanner);

		// 670 pixels wide at x=20 leaves a 20-pixel margin on each side of the 710-pixel scene.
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
		// x=263 centres the 184-pixel logo: (710 - 184) / 2 = 263.
		boximageLogo.setLayoutX(263);
		boximageLogo.setLayoutY(200);
		boximageLogo.setVisible(false);

		root.getChildren().add(boximageLogo);

		// The stage has no decorations, so these press and drag handlers are what let the user
		// move it.
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			public void dragWindow(MouseEvent event) {
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}

			@Override
			public void handle(MouseEvent event) {
				dragWindow(event);
			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			public void dragWindow(MouseEvent event) {
				primaryStage.setX(event.getScreenX() - xOffset);
				primaryStage.setY(event.getScreenY() - yOffset);
			}

			@Override
			public void handle(MouseEvent event) {
				dragWindow(event);
			}
		});

		primaryStage.setScene(scene);
		// Una ventana que se cierra desde afuera, como al firmarse en el móvil, deja de contar el tiempo.
		primaryStage.setOnHidden(elEvento -> timeline.stop());
		primaryStage.initStyle(StageStyle.UNDECORATED);
		primaryStage.setAlwaysOnTop(true);
		primaryStage.setResizable(false);

		// Puts the window in the bottom-right corner of the usable screen area, e.g. a 1920x1040
		// area gives x=1210 and y=535.
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

		primaryStage.setX(primaryScreenBounds.getMaxX() - scene.getWidth());
		primaryStage.setY(primaryScreenBounds.getMaxY() - scene.getHeight());

		primaryStage.toFront();
		primaryStage.titleProperty().set("Agente MIBEDEX");
		primaryStage.setTitle("Agente MIBEDEX");
		primaryStage.show();
	}

	/**
	 * Called by FXMLLoader once fields are injected; it fills the texts, sets the starting
	 * visibility and starts the countdown.
	 */
	public void initialize() {
		String elSistemaOperativo = DetermineElSistemaOperativo();

		if (elSistemaOperativo.toLowerCase().contains("linux")) {
			lblTextoTiempo.setLayoutX(518);
		}

		btnCodigo1.setStyle(
				"-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
		btnCodigo2.setStyle(
				"-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
		btnCodigo3.setStyle(
				"-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");

		String laInstruccion = "";
		String laInstruccionDeLaAdvertencia = "";
		String laRazonSocialAMostrar = "";
		// Names longer than 95 characters are cut to their first 95 plus "...", so a 120-character
		// name is shown as 98 characters.
		if (laSolicitud.RazonSocial.trim().length() > 95) {
			laRazonSocialAMostrar = laSolicitud.RazonSocial.trim().substring(0, 95) + "...";
		} else
			laRazonSocialAMostrar = laSolicitud.RazonSocial.trim();

		String laIdentidadDeMarcaAMostrar = "";
		if (laSolicitud.IdentidadDeMarca.trim().length() > 95) {
			laIdentidadDeMarcaAMostrar = laSolicitud.IdentidadDeMarca.trim().substring(0, 95) + "...";
		} else
			laIdentidadDeMarcaAMostrar = laSolicitud.IdentidadDeMarca.trim();

		// Font size follows the platform helper; if none of the three checks is true, the
		// instruction stays empty and the editor shows nothing.
		if (UtilidadSistemaOperativo.requiereFuenteMediana()) {

			laInstruccion = "<html><head></head>" + "<body style=\"" + "font-family:Arial; "
					+ "font-size:11.8pt;" + "border-color: transparent;" + "color: #274063;" + "margin: 0px;"
					+ "\" contentEditable=\"false\"> " + "<b></b>Usted está tratando de ingresar a " + "<b>"
					+ laRazonSocialAMostrar + "</b> a través de <b>" + laIdentidadDeMarcaAMostrar
					+ "</b>, para autorizar este ingreso: " + "</body></html>";

		} else if (UtilidadSistemaOperativo.requiereFuenteGrande()) {
			laInstruccion = "<html><head></head>" + "<body style=\"" + "font-family:Arial; " + "font-size:12.2pt;"
					+ "border-color: transparent;" + "color: #274063;" + "margin: 0px;"
					+ "\" contentEditable=\"false\"> " + "<b></b>Usted está tratando de ingresar a " + "<b>"
					+ laRazonSocialAMostrar + "</b> a través de <b>" + laIdentidadDeMarcaAMostrar
					+ "</b>, para autorizar este ingreso: " + "</body></html>";
		} else if (UtilidadSistemaOperativo.requiereFuentePequena()) {

			laInstruccion = "<html><head></head>" + "<body style=\"" + "font-family:Arial; " + "font-size:10.5pt;"
					+ "border-color: transparent;" + "color: #274063;" + "margin: 0px;"
					+ "\" contentEditable=\"false\"> " + "<b></b>Usted está tratando de ingresar a " + "<b>"
					+ laRazonSocialAMostrar + "</b> a través de <b>" + laIdentidadDeMarcaAMostrar
					+ "</b>, para autorizar este ingreso: " + "</body></html>";

		}

		if (UtilidadSistemaOperativo.requiereFuenteMediana()) {
			laInstruccionDeLaAdvertencia = "<html><head></head>" + "<body style=\"" + "font-family:Arial; "
					+ "font-size:15.8pt;" + "border-color: transparent;" + "color: #274063;"
					+ "\" contentEditable=\"false\">"
					+ "<br>Nunca debe recibir el código de verificación por medio de una llamada"
					+ " telefónica o un mensaje de texto de parte de otra persona, ya que podría estar siendo "
					+ "víctima de FRAUDE.<br><br><b>En dicho caso seleccione rechazar.</b></body></html>";

		} else if (UtilidadSistemaOperativo.requiereFuenteGrande()) {
			laInstruccionDeLaAdvertencia = "<html><head></head>" + "<body style=\"" + "font-family:Arial; "
					+ "font-size:16.2pt;" + "border-color: transparent;" + "color: #274063;"
					+ "\" contentEditable=\"false\">"
					+ "<br>Nunca debe recibir el código de verificación por medio de una llamada"
					+ " telefónica o un mensaje de texto de parte de otra persona, ya que podría estar siendo "
					+ "víctima de FRAUDE.<br><br><b>En dicho caso seleccione rechazar.</b></body></html>";
		} else if (UtilidadSistemaOperativo.requiereFuentePequena()) {
			laInstruccionDeLaAdvertencia = "<html><head></head>" + "<body style=\"" + "font-family:Arial; "
					+ "font-size:14.5pt;" + "border-color: transparent;" + "color: #274063;"
					+ "\" contentEditable=\"false\">"
					+ "<br>Nunca debe recibir el código de verificación por medio de una llamada"
					+ " telefónica o un mensaje de texto de parte de otra persona, ya que podría estar siendo "
					+ "víctima de FRAUDE.<br><br><b>En dicho caso seleccione rechazar.</b></body></html>";
		}

		// Starting state: codes filled, PIN listener attached, authentication controls hidden and
		// the fraud warning shown until Continuar is clicked.
		MuestreLosCodigosDeVerificacion();
		validarElCampoPin();
		OcultarControlesAutenticacion();
		MostrarControlesDeLaAdvertencia();

		// The HTMLEditor serves only as a read-only rich label, so both toolbars are removed from
		// layout and the control is disabled.
		instrucciones.lookup(".top-toolbar").setManaged(false);
		instrucciones.lookup(".top-toolbar").setVisible(false);
		instrucciones.lookup(".bottom-toolbar").setManaged(false);
		instrucciones.lookup(".bottom-toolbar").setVisible(false);
		instrucciones.setDisable(true);
		instrucciones.setPadding(new Insets(0, 0, 0, -7));
		instrucciones.setHtmlText(laInstruccion);

		advertencia.lookup(".top-toolbar").setManaged(false);
		advertencia.lookup(".top-toolbar").setVisible(false);
		advertencia.lookup(".bottom-toolbar").setManaged(false);
		advertencia.lookup(".bottom-toolbar").setVisible(false);
		advertencia.setDisable(true);
		advertencia.setPadding(new Insets(0, 0, 0, 0));
		advertencia.setHtmlText(laInstruccionDeLaAdvertencia);
		advertencia.setVisible(true);

		btnContinuar.setText("Continuar");

		lblAdvertenciaVencimiento.setText("ATENCIÓN");
		lblAdvertenciaVencimiento.setFont(new Font("Arial", 18));

		TimeControl controlDeTiempo = new TimeControl();

		buttonFirmar.setDisable(true);

		// Any whole hours in the timeout are dropped: 150 seconds gives 2 minutes 30 seconds, and
		// 3700 seconds gives 1 minute 40 seconds.
		losMinutosRestantes = (laSolicitud.TimeoutEnSegundos % 3600) / 60;

		losSegundosRestantes = (laSolicitud.TimeoutEnSegundos % 3600) % 60;

		losSegundosRestantesDeLaAdvertencia = 4;

		elAyudanteDeFirma = new PinVerifier(this.laSolicitud);

		titlePane = new TitledPane();

		// The PIN cannot be typed until a verification code is picked; habilitarCampoDelPin makes
		// it editable.
		passwordField.setEditable(false);

		controlDeTiempo.establezcaMinutos(losMinutosRestantes);
		controlDeTiempo.establezcaSegundos(losSegundosRestantes);
		controlDeTiempo.establezcaSegundosDeLaAdvertencia(losSegundosRestantesDeLaAdvertencia);

		// Cada segundo se actualiza el reloj y, al expirar, se cancela la operación
		timeline = new Timeline(new KeyFrame(Duration.seconds(1), new EventHandler<ActionEvent>() {
			// Captures the request current when the timer was built, so expiry reports that
			// request.
			Solicitud solicitud = laSolicitud;

			public void updateCountdown(ActionEvent event) {
				String reloj = controlDeTiempo.avanceElReloj();

				elTiempoRestante.setText(reloj);

				// On expiry every input is locked and the reject button becomes Cerrar, so a later
				// click only closes the window without sending another result.
				if (controlDeTiempo.haExpirado()) {
					{
						aunHayTiempoDeLaAdvertencia = controlDeTiempo.aunHayTiempoDeLaAdvertencia();

						timeline.stop();

						passwordField.setDisable(true);

						buttonFirmar.setDisable(true);

						btnCodigo1.setDisable(true);

						btnCodigo2.setDisable(true);

						btnCodigo3.setDisable(true);

						mensajeError.setText("El tiempo para realizar la firma ha expirado. Operación cancelada.");

						btnContinuar.setDisable(true);

						buttonRechazar.setText("Cerrar");

						// If an earlier signing error kept the window open, expiry reports a
						// failure result; otherwise it reports a timeout.
						if (ocurrioUnErrorAlFirmar) {
							ResultadoDeFirma elResultado = elCoordinadorDeFirma.createFailureResult(solicitud, elCodigoDeVerificacion);

							elCoordinadorDeFirma.notifyResult(elResultado);

						} else
							notifiqueAlHubElTiempoExpirado(solicitud);

						timeline.stop();
					}
				}
			}

			@Override
			public void handle(ActionEvent event) {
				updateCountdown(event);
			}
		}));

		// Runs until stopped explicitly; each stop path in this class ends the countdown.
		timeline.setCycleCount(Timeline.INDEFINITE);
		timeline.play();
	}

	private static String DetermineElSistemaOperativo() {
		return System.getProperty("os.name");
	}

	public void OcultarControlesDeLaAdvertencia() {
		btnContinuar.setVisible(false);
		advertencia.setVisible(false);
	}

	public void MostrarControlesDeLaAdvertencia() {
		btnContinuar.setVisible(true);
		advertencia.setVisible(true);
	}

	/**
	 * Replaces the ATENCIÓN heading with the request's expiry text, or blanks it when no notice is
	 * required.
	 */
	public void MostrarAdvertenciaSiDebeInformarVencimiento() {
		String laInstruccionDeLaAdvertenciaDeVencimiento = "";
		if (laSolicitud.DebeInformarVencimiento)
			laInstruccionDeLaAdvertenciaDeVencimiento = laSolicitud.TextoVencimiento.trim();
		else
			laInstruccionDeLaAdvertenciaDeVencimiento = "";
		
		lblAdvertenciaVencimiento.setText(laInstruccionDeLaAdvertenciaDeVencimiento);
		String elSistemaOperativo = DetermineElSistemaOperativo();
		if (elSistemaOperativo.toLowerCase().contains("linux")) {
			lblAdvertenciaVencimiento.setFont(new Font("Arial", 14));
		} else {
			lblAdvertenciaVencimiento.setFont(new Font("Arial", 16));
		}

	}
	
	public void OcultarControlesAutenticacion() {
		buttonFirmar.setVisible(false);
		lblSeleccioneElCodigo.setVisible(false);
		lblDigiteElPin.setVisible(false);
		btnCodigo1.setVisible(false);
		btnCodigo2.setVisible(false);
		btnCodigo3.setVisible(false);
		passwordField.setVisible(false);
		instrucciones.setVisible(false);

	}

	/**
	 * Also reveals the logo, which start creates after initialize, so this must not run before
	 * start has finished.
	 */
	public void MostrarControlesAutenticacion() {
		buttonFirmar.setVisible(true);
		lblSeleccioneElCodigo.setVisible(true);
		lblDigiteElPin.setVisible(true);
		btnCodigo1.setVisible(true);
		btnCodigo2.setVisible(true);
		btnCodigo3.setVisible(true);
		passwordField.setVisible(true);
		instrucciones.setVisible(true);
		boximageLogo.setVisible(true);

	}

	public void MuestreLosCodigosDeVerificacion() {
		btnCodigo1.setText(laSolicitud.Codigo1);
		btnCodigo2.setText(laSolicitud.Codigo2);
		btnCodigo3.setText(laSolicitud.Codigo3);
	}

	/**
	 * Attaches a listener to the PIN text; Firmar is enabled only while the PIN has between 4 and
	 * 14 characters and is not blank.
	 */
	public void validarElCampoPin() {

		// El PIN se recorta a 14 caracteres y requiere al menos 4 para habilitar la firma
		passwordField.textProperty().addListener((ov, oldValue, newValue) -> {
			if (passwordField.getText().trim().isEmpty()) {

				buttonFirmar.setDisable(true);

			} else {

				// Calling setText from inside the listener runs it again with the 14-character
				// text, and that nested run enables Firmar.
				if (passwordField.getText().length() > 14) {
					String pinRecortado = passwordField.getText().substring(0, 14);

					passwordField.setText(pinRecortado);
				}

				if (passwordField.getText().length() >= 4) {

					buttonFirmar.setDisable(false);

				} else
					buttonFirmar.setDisable(true);

				mensajeError.setText("");
			}
		});
	}

	private void limpiarCampoDelPin() {

		passwordField.setText("");

		buttonFirmar.setDisable(true);

		passwordField.setEditable(false);

	}

	/**
	 * Runs after a code button is clicked, clearing any earlier error and moving focus to the PIN.
	 */
	private void habilitarCampoDelPin() {
		passwordField.setEditable(true);

		mensajeError.setText("");

		passwordField.requestFocus();

	}

	/**
	 * Checks the PIN against the chosen code and picks a branch by the outcome. Success, a blocked
	 * PIN and an unclassified failure end the attempt; an incorrect PIN keeps the window open for
	 * a retry. A signing error also keeps it open and only raises ocurrioUnErrorAlFirmar.
	 */
	public void validarElEventoDelPin(EventObject event) {

		// Since the field becomes editable only after a code is clicked, and Firmar needs at least
		// 4 typed characters, a code has been chosen by the time this runs.
		ResultadoDeFirma elResultado = elAyudanteDeFirma.sign(passwordField.getText().toCharArray(), elCodigoDeVerificacion);

		if (elAyudanteDeFirma.isSuccessful(elResultado)) {

			// notify() must be called while holding laInstancia's monitor, or it throws
			// IllegalMonitorStateException.
			synchronized (laInstancia) {

				notifiqueAlHubResultadoPin(elResultado);

				timeline.stop();

				laInstancia.notify();

				((Node) (event.getSource())).getScene().getWindow().hide();
			}

		} else if (elAyudanteDeFirma.isIncorrectPin(elResultado)) {

			// The window stays open so the user can retry while the countdown keeps running.
			if (aunHayTiempo) {

				elResultado = elCoordinadorDeFirma.createFailureResult(laSolicitud, elCodigoDeVerificacion);
				
				// -1 from the card query means the count is unknown, so the message leaves out the
				// number.
				int intentos = obtenerLosIntentosDePinRestantes();
				
				if (intentos != -1) {
					mensajeError.setText("PIN de tarjeta incorrecto. Número de intentos restantes: " + intentos + ".");
				} else {
					mensajeError.setText("PIN de tarjeta incorrecto.");
				}
				
			} else {

				mensajeError.setText("PIN de tarjeta incorrecto.");
			}

		} else if (elAyudanteDeFirma.isPinBlocked(elResultado)) {

			// A blocked PIN reports the result, locks every input and stops the timer; the label
			// change turns the reject button into a plain close.
			if (aunHayTiempo) {

				elResultado = elCoordinadorDeFirma.createBlockedPinResult(laSolicitud, elCodigoDeVerificacion);

				notifiqueAlHubResultadoPin(elResultado);

				mensajeError.setText(
						"PIN de tarjeta bloqueado. Para desbloquear, obtenga su cita en la oficina de su preferencia.");

				passwordField.setDisable(true);

				buttonFirmar.setDisable(true);

				btnCodigo1.setDisable(true);

				btnCodigo2.setDisable(true);

				btnCodigo3.setDisable(true);

				buttonRechazar.setText("Cerrar");

				timeline.stop();

			} else {

				mensajeError.setText(
						"PIN de tarjeta bloqueado. Para desbloquear, obtenga su cita en la oficina de su preferencia.");
				
				elCoordinadorDeFirma.notifyTimeExpired(laSolicitud, elCodigoDeVerificacion);

			}
		} else if (elAyudanteDeFirma.hasSigningError(elResultado)) {

			// The window stays open and the timer keeps going; the set flag changes what a later
			// rejection or expiry sends.
			elResultado = elCoordinadorDeFirma.createFailureResult(laSolicitud, elCodigoDeVerificacion);

			ocurrioUnErrorAlFirmar = true;

			synchronized (laInstancia) {

				elSolicitanteDeAutenticacion.informeErrorAlFirmar();
			}

		} else {
			// Any other outcome is reported as a failure, the controls are locked and the window
			// is closed at once.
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

				elSolicitanteDeAutenticacion.informeErrorAlFirmar();
			}
		}
	}

	private void notifiqueAlHubElTiempoExpirado(Solicitud laSolicitudActual) {
		elCoordinadorDeFirma.notifyTimeExpired(laSolicitudActual, elCodigoDeVerificacion);

	}

	private void notifiqueAlHubResultadoPin(ResultadoDeFirma elResultado) {
		elCoordinadorDeFirma.notifyResult(elResultado);
	}

	/**
	 * Reads the card slot from the global AppState and asks the PKCS#11 layer how many user PIN
	 * attempts remain; the value is also kept in intentosRestantes.
	 */
	public int obtenerLosIntentosDePinRestantes() {

		Pkcs11Impl pkcs11Impl = new Pkcs11Impl();
		int slot = AppState.getInstance().cardSlot;
		intentosRestantes = pkcs11Impl.obtenerInformacionDePinDeUsuario(slot);

		return intentosRestantes;

	}

	/**
	 * FXML-bound counterparts of the drag handlers set in start; they move the window that holds
	 * the clicked node.
	 */
	@FXML
	protected void handleMoverPantalla(MouseEvent event) {
		xOffset = event.getSceneX();
		yOffset = event.getSceneY();
	}

	@FXML
	protected void handleMoverPantallaDragged(MouseEvent event) {
		((Node) (event.getSource())).getScene().getWindow().setX(event.getScreenX() - xOffset);
		((Node) (event.getSource())).getScene().getWindow().setY(event.getScreenY() - yOffset);
	}

	/**
	 * Firmar click; the Enter key in the PIN field takes the same path.
	 */
	@FXML
	protected void handleSubmitButtonConfirmar(MouseEvent event) {

		validarElEventoDelPin(event);
	}

	/**
	 * Continuar click: swaps the fraud warning for the code and PIN controls and shows any expiry
	 * notice.
	 */
	@FXML
	protected void handleSubmitConfirmar(MouseEvent event) {

		OcultarControlesDeLaAdvertencia();

		MostrarControlesAutenticacion();

		MostrarAdvertenciaSiDebeInformarVencimiento();
	}

	/**
	 * Under the Rechazar label this sends a rejection before closing; under Cerrar the outcome has
	 * already been reported, so it only closes. Both paths end by calling finalice.
	 */
	@FXML
	protected void handleSubmitButtonCancelar(MouseEvent event) {

		synchronized (laInstancia) {
			if (buttonRechazar.getText().trim().equalsIgnoreCase("Rechazar")) {
				ResultadoDeFirma elResultado = null;

				// After a signing error the rejection carries the signing-problem code instead of
				// the subscriber-rejection code.
				if (ocurrioUnErrorAlFirmar)
					elResultado = elCoordinadorDeFirma.createRejectionResult(laSolicitud, elCodigoDeVerificacion,
							SigningFailureCode.ProblemasAlFirmar.getCode());
				else
					elResultado = elCoordinadorDeFirma.createRejectionResult(laSolicitud, elCodigoDeVerificacion,
							SigningFailureCode.RechazoDelSuscriptor.getCode());

				timeline.stop();

				elCoordinadorDeFirma.notifyResult(elResultado);

				laInstancia.notify();

				((Node) (event.getSource())).getScene().getWindow().hide();
			} else {

				laInstancia.notify();

				((Node) (event.getSource())).getScene().getWindow().hide();
			}

			elSolicitanteDeAutenticacion.finalice();

		}

	}

	/**
	 * Records the button's text as the chosen code, shows this button in inverted colours and
	 * resets the other two; the code buttons differ only in which button they use.
	 */
	@FXML
	protected void handleSubmitButtonCodigo1(MouseEvent event) {
		elCodigoDeVerificacion = btnCodigo1.getText();

		btnCodigo1.setStyle(
				"-fx-background-color: #274063; -fx-text-fill: #FFFFFF; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
		btnCodigo2.setStyle(
				"-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
		btnCodigo3.setStyle(
				"-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");

		habilitarCampoDelPin();
	}

	@FXML
	protected void handleSubmitButtonCodigo2(MouseEvent event) {
		elCodigoDeVerificacion = btnCodigo2.getText();

		btnCodigo2.setStyle(
				"-fx-background-color: #274063; -fx-text-fill: #FFFFFF; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
		btnCodigo1.setStyle(
				"-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
		btnCodigo3.setStyle(
				"-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");

		habilitarCampoDelPin();

	}

	@FXML
	protected void handleSubmitButtonCodigo3(MouseEvent event) {
		elCodigoDeVerificacion = btnCodigo3.getText();

		btnCodigo3.setStyle(
				"-fx-background-color: #274063; -fx-text-fill: #FFFFFF; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
		btnCodigo1.setStyle(
				"-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");
		btnCodigo2.setStyle(
				"-fx-background-color: #FFFFFF; -fx-text-fill: #274063; -fx-border-color: #274063; -fx-font: 26px \"Arial\";");

		habilitarCampoDelPin();
	}

	@FXML
	protected void handleReleasedPasswordFieldAction(KeyEvent event) {

		// The key code is compared by name; only Enter on key release submits the PIN, and only
		// while Firmar is enabled.
		if (event.getCode().toString().equals("ENTER") && !buttonFirmar.isDisabled()) {

			validarElEventoDelPin(event);
		}
	}

	/**
	 * Joins the text of the Text children of a TextFlow in order, skipping other node types; an
	 * empty flow gives an empty string.
	 */
	private String ObtengaElTexto(TextFlow elTexto) {
		StringBuilder laCadena = new StringBuilder();
		for (Node elNodo : elTexto.getChildren()) {
			if (elNodo instanceof Text) {
				laCadena.append(((Text) elNodo).getText());
			}
		}

		return laCadena.toString();
	}
}
