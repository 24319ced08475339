package Tray.Opciones.Autenticacion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import Contenedores.Solicitud;
import Contenedores.TipoDeDesconexion;
import Notificaciones.PinVerifier;
import Sesiones.CoordinadorDeInicioDeSesion;
import Tray.VentanasFx;
import hubclient.AppState;
import hubclient.ClientView;
import hubclient.HubClient;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import model.EstadoConexion;
import validation.ValidationResult;

/**
 * Ayuda de las pruebas: conecta el agente al servicio de sustitución con la tarjeta (SoftHSM2, PIN
 * 1234) y, mientras contesta sea true, responde por el hub real, con la tarjeta y el código
 * correcto que da la interfaz de pruebas, las solicitudes de autenticación que le llegan. Las urls
 * se cambian con -Dservicio=... y -Dpruebas=...
 */
public class AgenteDePrueba implements ClientView {

	public static final String SERVICIO = System.getProperty("servicio", "https://localhost:8443/");
	public static final String PRUEBAS = System.getProperty("pruebas", "http://localhost:8081/prueba/");
	public static volatile boolean contesta = true;
	private static final String EL_USUARIO = System.getProperty("user.home");

	/**
	 * Apunta la carpeta pública a una temporal cuyo config.properties lleva a esa url del servicio,
	 * con el certificado del servicio que está junto al almacén de confianza.
	 */
	public static void configure(String laUrlDelServicio) throws Exception {
		Path laCarpeta = Files.createDirectories(Files.createTempDirectory("agente").resolve(".mibedex"));
		System.setProperty("user.home", laCarpeta.getParent().toString());
		Files.copy(Path.of(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("servicio.cer"), laCarpeta.resolve("servicio.cer"));
		Files.writeString(laCarpeta.resolve("config.properties"), "urlDelHub=" + SERVICIO + "\nurlDelServicio=" + laUrlDelServicio + "\n");
	}

	public static void conecte() throws Exception {
		configure(SERVICIO);
		contesta = true;
		AppState.getInstance().certificadosBorrados = true;
		// Si el primer intento falla, HubClient reintenta una vez y onReady devuelve false aunque
		// el reintento conecte: cuenta el estado al que llega.
		new CoordinadorDeInicioDeSesion(new AgenteDePrueba()).inicieSesion(false);
		for (int i = 0; i < 50 && AppState.getInstance().connectionState != EstadoConexion.Conectado; i++) {
			Thread.sleep(100);
		}
		assertTrue(AppState.getInstance().connectionState == EstadoConexion.Conectado, "No se conectó al hub");
	}

	/** Desconecta, olvida el token y devuelve la carpeta pública a la del usuario. */
	public static void desconecte() {
		HubClient.onStart().onStop();
		AppState.getInstance().connectionState = EstadoConexion.Desconectado;
		AppState.getInstance().token = null;
		AppState.getInstance().fechaDeExpiracionDelToken = null;
		System.setProperty("user.home", EL_USUARIO);
	}

	/** El resumen que da la interfaz de pruebas de esa solicitud (codigoCorrecto, estado, motivo). */
	public static JsonElement solicitud(int elId) throws Exception {
		HttpURLConnection laConexion = (HttpURLConnection) new URL(PRUEBAS + "solicitudes").openConnection();
		try (InputStream laRespuesta = laConexion.getInputStream()) {
			for (JsonElement s : JsonParser.parseString(new String(laRespuesta.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
				if (s.getAsJsonObject().get("idDeLaSolicitud").getAsInt() == elId) {
					return s;
				}
			}
		}
		return null;
	}

	/** Un clic del ratón sobre el nodo, en el hilo de JavaFX. */
	public static void pulse(Node elNodo) throws Exception {
		VentanasFx.enFx(() -> {
			Event.fireEvent(elNodo, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
	}

	/** Espera hasta 60 s la ventana: la confirmación pasa por el hub y la tarjeta. */
	public static Stage espere(String elTitulo) throws Exception {
		for (int i = 0; i < 5; i++) {
			try {
				return VentanasFx.espereLaVentana(elTitulo);
			} catch (AssertionError laEspera) {
				// sigue esperando
			}
		}
		return VentanasFx.espereLaVentana(elTitulo);
	}

	/** Espera hasta 10 s a que la etiqueta "mensaje" cambie su texto inicial (que empieza con "Confirme" o termina en "...") y lo devuelve. */
	public static String espereElMensaje(Stage laVentana) throws Exception {
		String elTexto = "";
		for (int i = 0; i < 100; i++) {
			elTexto = VentanasFx.<Label>nodo(laVentana, "mensaje").getText();
			if (!elTexto.endsWith("...") && !elTexto.startsWith("Confirme") && !elTexto.startsWith("Obteniendo")) {
				break;
			}
			Thread.sleep(100);
		}
		return elTexto;
	}

	/** En el formulario que lista los dispositivos elige el primero y pulsa Siguiente. */
	public static void elijaElPrimero(Stage laLista) throws Exception {
		TableView<?> laTabla = VentanasFx.nodo(laLista, "tableDispositivos");
		assertFalse(laTabla.getItems().isEmpty(), "No hay dispositivos");
		VentanasFx.enFx(() -> {
			laTabla.getSelectionModel().select(0);
			return null;
		});
		pulse(laTabla);
		pulse(VentanasFx.nodo(laLista, "btnSiguiente"));
	}

	public static volatile int laUltimaSolicitud;

	@Override
	public void showAuthRequest(Solicitud laSolicitud) {
		laUltimaSolicitud = laSolicitud.IdDeLaSolicitud;
		if (contesta) {
			new Thread(() -> {
				try {
					String elCodigo = solicitud(laSolicitud.IdDeLaSolicitud).getAsJsonObject().get("codigoCorrecto").getAsString();
					HubClient.onStart().reportSignResult(new PinVerifier(laSolicitud).sign("1234".toCharArray(), elCodigo));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		}
	}

	@Override
	public void onStateChanged(EstadoConexion newState, TipoDeDesconexion disconnectInfo) {
		AppState.getInstance().connectionState = newState;
	}

	@Override
	public void showRequirementErrors(ArrayList<ValidationResult> losResultados) {
		losResultados.forEach(r -> System.err.println("Requisito " + (r.passed ? "cumplido: " : "no cumplido: ") + r.message));
	}

	@Override
	public String getNewSessionMessage() {
		return "";
	}

	@Override
	public String getInactivityMessage() {
		return "";
	}

	// @formatter:off
	@Override public void onStart() {}
	@Override public void onReady() {}
	@Override public void onStop() {}
	@Override public void showSignRequest(Solicitud signRequest) {}
	@Override public void onReconnecting() {}
	@Override public void onDisconnected() {}
	@Override public void onSessionTaken() {}
	@Override public void onInactivityLogout() {}
	@Override public void onSignNotCompleted() {}
	@Override public void onSignTimeoutCheck() {}
	@Override public void closeSignWindows(int elIdSolicitud) {}
}
