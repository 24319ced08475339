package Tray.Opciones.Autenticacion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import Contenedores.movil.FilaDispositivoMovil;
import Interops.Pkcs11Impl;
import Notificaciones.Mensajes;
import Tray.HiloDeConexion;
import Tray.MenuDeBandeja;
import Tray.VentanasFx;
import hubclient.AppState;
import hubclient.HubClient;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import model.EstadoConexion;

/**
 * Ayuda de las pruebas: arranca el agente como programa de bandeja, lo conecta al servicio de
 * sustitución con la tarjeta (SoftHSM2, PIN 1234) y contesta sus ventanas como lo hace el usuario,
 * con el código correcto que da la interfaz de pruebas. Las urls se cambian con -Dservicio=... y
 * -Dpruebas=...
 */
public class AgenteDePrueba {

	public static final String SERVICIO = System.getProperty("servicio", "https://localhost:8443/");
	public static final String PRUEBAS = System.getProperty("pruebas", "http://localhost:8081/prueba/");
	private static final String EL_USUARIO = System.getProperty("user.home");
	private static boolean laBandejaArrancada;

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

	/**
	 * Arranca la bandeja una sola vez, sin certificados sobrantes en la tarjeta, y la conecta como
	 * su opción Conectar.
	 */
	public static void conecte() throws Exception {
		configure(SERVICIO);
		Pkcs11Impl laTarjeta = new Pkcs11Impl();
		laTarjeta.borreLosCertificadosSobrantes(laTarjeta.obtengaLosSlotsConTarjeta()[0], "1234".toCharArray());
		if (!laBandejaArrancada) {
			MenuDeBandeja.main(new String[0]);
			laBandejaArrancada = true;
		}
		int desde = VentanasFx.LAS_MOSTRADAS.size();
		new HiloDeConexion(MenuDeBandeja.laInstancia).start();
		espereElGlobo(Mensajes.mensajeSesionIniciada(), desde);
	}

	/**
	 * Cierra las ventanas que quedaron, desconecta y espera el globo de la bandeja que lo avisa: los
	 * globos comparten su mensaje, así que uno que se abra a la vez en la siguiente prueba podría
	 * mostrar el de este. Olvida el token y devuelve la carpeta pública a la del usuario.
	 */
	public static void desconecte() throws Exception {
		if (AppState.getInstance().connectionState == EstadoConexion.Conectado) {
			VentanasFx.cierreTodo();
			int desde = VentanasFx.LAS_MOSTRADAS.size();
			HubClient.getInstance().disconnect();
			espereElGlobo(Mensajes.mensajeSesionCerrada(), desde);
		}
		AppState.getInstance().connectionState = EstadoConexion.Desconectado;
		AppState.getInstance().token = null;
		AppState.getInstance().fechaDeExpiracionDelToken = null;
		System.setProperty("user.home", EL_USUARIO);
	}

	/** El resumen que da la interfaz de pruebas de esa solicitud (codigoCorrecto, estado, motivo). */
	public static JsonObject solicitud(int elId) throws Exception {
		for (JsonElement s : JsonParser.parseString(lea("solicitudes")).getAsJsonArray()) {
			if (s.getAsJsonObject().get("idDeLaSolicitud").getAsInt() == elId) {
				return s.getAsJsonObject();
			}
		}
		return null;
	}

	/** La primera solicitud en proceso, o 0. */
	public static int laSolicitudPendiente() throws Exception {
		for (JsonElement s : JsonParser.parseString(lea("solicitudes")).getAsJsonArray()) {
			if (s.getAsJsonObject().get("estado").getAsInt() == 0) {
				return s.getAsJsonObject().get("idDeLaSolicitud").getAsInt();
			}
		}
		return 0;
	}

	/** Lo que los agentes reportaron al hub (FirmaRealizada y ReporteDesconexion), en orden. */
	public static JsonArray losReportes() throws Exception {
		return JsonParser.parseString(lea("reportes")).getAsJsonArray();
	}

	/** El código de error que el agente reportó al hub para esa solicitud, o null. */
	public static Integer elCodigoReportado(int elId) throws Exception {
		for (JsonElement elReporte : losReportes()) {
			JsonObject elArgumento = elReporte.getAsJsonObject().getAsJsonObject("argumento");
			if (elArgumento != null && elArgumento.get("IdDelaSolicitud").getAsInt() == elId) {
				return elArgumento.get("CodigoDeError").getAsInt();
			}
		}
		return null;
	}

	public static JsonObject envie(String laRuta) throws Exception {
		HttpURLConnection laConexion = (HttpURLConnection) new URL(PRUEBAS + laRuta).openConnection();
		laConexion.setRequestMethod("POST");
		return JsonParser.parseString(new String(laConexion.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	public static String lea(String laRuta) throws Exception {
		return new String(new URL(PRUEBAS + laRuta).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Espera hasta 30 s a que el valor cumpla la condición. */
	public static <T> T espere(Callable<T> elValor, Predicate<T> laCondicion) throws Exception {
		T elActual = elValor.call();
		for (int i = 0; i < 300 && !laCondicion.test(elActual); i++) {
			Thread.sleep(100);
			elActual = elValor.call();
		}
		assertTrue(laCondicion.test(elActual), "No se cumplió la espera: " + elActual);
		return elActual;
	}

	/**
	 * En la ventana de confirmación de firma o de autenticación: Continuar, el código correcto de
	 * la solicitud, el PIN y Firmar.
	 */
	public static Stage confirme(int elId, String elPin) throws Exception {
		Stage laVentana = VentanasFx.espereLaVentana("Agente MIBEDEX");
		pulse(VentanasFx.nodo(laVentana, "btnContinuar"));
		String elCodigo = solicitud(elId).get("codigoCorrecto").getAsString();
		for (String elBoton : new String[] { "btnCodigo1", "btnCodigo2", "btnCodigo3" }) {
			if (VentanasFx.<Button>nodo(laVentana, elBoton).getText().equals(elCodigo)) {
				pulse(VentanasFx.nodo(laVentana, elBoton));
			}
		}
		digiteYFirme(laVentana, elPin);
		return laVentana;
	}

	/** Confirma con la tarjeta la solicitud que llega por el hub, como el usuario en su ventana. */
	public static Stage confirmeLaPendiente() throws Exception {
		return confirme(espere(AgenteDePrueba::laSolicitudPendiente, elId -> elId != 0), "1234");
	}

	public static void digiteYFirme(Stage laVentana, String elPin) throws Exception {
		VentanasFx.enFx(() -> {
			VentanasFx.<PasswordField>nodo(laVentana, "passwordField").setText(elPin);
			return null;
		});
		pulse(VentanasFx.nodo(laVentana, "buttonFirmar"));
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

	/** Espera hasta 30 s un globo, de los mostrados después de los primeros desde, cuyo mensaje contenga ese texto. */
	public static Stage espereElGlobo(String elTexto, int desde) throws Exception {
		return espere(() -> VentanasFx.enFx(() -> {
			for (Window w : VentanasFx.LAS_MOSTRADAS.subList(desde, VentanasFx.LAS_MOSTRADAS.size())) {
				Node laEtiqueta = w.getScene().lookup("#mensaje");
				if (laEtiqueta instanceof Label && ((Label) laEtiqueta).getText().contains(elTexto)) {
					return (Stage) w;
				}
			}
			return null;
		}), g -> g != null);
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

	/**
	 * En el formulario que lista los dispositivos hace clic en el primero, baja con la flecha hasta
	 * el último, pulsa Siguiente y devuelve el nombre del marcado.
	 */
	public static String elijaElUltimo(Stage laLista) throws Exception {
		TableView<FilaDispositivoMovil> laTabla = VentanasFx.nodo(laLista, "tableDispositivos");
		assertFalse(laTabla.getItems().isEmpty(), "No hay dispositivos");
		VentanasFx.enFx(() -> {
			laTabla.getSelectionModel().select(0);
			return null;
		});
		pulse(laTabla);
		String elNombre = VentanasFx.enFx(() -> {
			laTabla.getSelectionModel().selectLast();
			laTabla.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DOWN, false, false, false, false));
			return laTabla.getSelectionModel().getSelectedItem().nombre().get();
		});
		pulse(VentanasFx.nodo(laLista, "btnSiguiente"));
		return elNombre;
	}
}
