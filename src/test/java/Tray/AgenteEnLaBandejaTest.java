package Tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import Contenedores.SolicitudDocumento;
import Contenedores.firma.SolicitudFirmaDocumento;
import Contenedores.firma.respuesta.RespuestaFirmaDocumento;
import Contenedores.validador.RespuestaValidacion;
import Interops.Pkcs11Impl;
import Notificaciones.Mensajes;
import Sesiones.CoordinadorDeCierreDeSesion;
import Tray.Opciones.Autenticacion.AgenteDePrueba;
import hubclient.AppState;
import model.EstadoConexion;
import mibedex.firma.SigningServiceClient;
import mibedex.validador.ValidationServiceClient;
import model.TipoDeInicio;

/**
 * El agente arrancado como programa de bandeja, conectado al servicio de sustitución: la
 * interfaz de pruebas empuja los eventos del hub y lee lo que el agente reportó.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgenteEnLaBandejaTest {

	@BeforeAll
	static void arranqueLaBandeja() throws Exception {
		Pkcs11Impl laTarjeta = new Pkcs11Impl();
		laTarjeta.borreLosCertificadosSobrantes(laTarjeta.obtengaLosSlotsConTarjeta()[0], "1234".toCharArray());
		AgenteDePrueba.configure(AgenteDePrueba.SERVICIO);
		MenuDeBandeja.main(new String[0]);
		conecte();
	}

	@AfterAll
	static void desconecte() {
		AgenteDePrueba.desconecte();
	}

	@Test
	@Order(1)
	void unaSolicitudDeFirmaSeConfirmaConElPinDeLaTarjeta() throws Exception {
		int elId = envie("firme?tipo=1").get("IdDeLaSolicitud").getAsInt();
		Stage laVentana = confirme(elId, "9999");
		assertTrue(VentanasFx.<Label>nodo(laVentana, "mensajeError").getText().startsWith("PIN de tarjeta incorrecto"));
		digiteYFirme(laVentana, "1234");
		assertTrue(!laVentana.isShowing());
		JsonObject elEstado = espere(() -> AgenteDePrueba.solicitud(elId).getAsJsonObject(), s -> s.get("estado").getAsInt() != 0);
		assertEquals("La firma es correcta.", elEstado.get("motivo").getAsString());
	}

	/**
	 * Lo que hace el formulario de firma: el servicio pide la firma por el hub, el usuario la
	 * confirma con la tarjeta y el documento vuelve firmado, y así lo valida el servicio.
	 */
	@Test
	@Order(2)
	void unDocumentoEntraYSaleFirmadoConLaTarjeta() throws Exception {
		String elDocumento = Base64.getEncoder().encodeToString("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
		String elToken = AppState.getInstance().token;
		FutureTask<RespuestaFirmaDocumento> laFirma = new FutureTask<>(() -> new SigningServiceClient()
				.signDocument(new SolicitudFirmaDocumento(elToken, "contrato.pdf", elDocumento, 3, 1, "Soy el autor de este documento")));
		new Thread(laFirma).start();
		int elId = espere(AgenteEnLaBandejaTest::laSolicitudPendiente, id -> id != 0);
		confirme(elId, "1234");
		RespuestaFirmaDocumento laRespuesta = laFirma.get(30, TimeUnit.SECONDS);
		assertTrue(laRespuesta.fueExitoso, laRespuesta.mensajeDeError);
		assertTrue(new String(Base64.getDecoder().decode(laRespuesta.documentoFirmado), StandardCharsets.ISO_8859_1)
				.startsWith("%PDF-1.4\n%%EOF\n\n%%FIRMA-AGENTE:"));
		RespuestaValidacion laValidacion = new ValidationServiceClient()
				.validateDocument(new SolicitudDocumento(elToken, "contrato-firmado.pdf", laRespuesta.documentoFirmado));
		assertTrue(laValidacion.resumen.integridadYAutenticidad);
		assertEquals("CPF-01-0101-0101", laValidacion.resumenDeFirmas.get(0).identificacion);
	}

	/** Firmada en el móvil: la ventana de esa solicitud se cierra y ya no reporta nada al vencer. */
	@Test
	@Order(3)
	void laFirmaEnElMovilCierraSuVentana() throws Exception {
		int elId = envie("firme?tipo=1&timeout=3").get("IdDeLaSolicitud").getAsInt();
		Stage laVentana = VentanasFx.espereLaVentana("Agente MIBEDEX");
		envie("cierre-movil?id=" + elId);
		espere(laVentana::isShowing, seMuestra -> !seMuestra);
		Thread.sleep(5000);
		for (var elReporte : JsonParser.parseString(lea("reportes")).getAsJsonArray()) {
			JsonObject elArgumento = elReporte.getAsJsonObject().getAsJsonObject("argumento");
			assertTrue(elArgumento == null || elArgumento.get("IdDelaSolicitud").getAsInt() != elId);
		}
	}

	@Test
	@Order(4)
	void laSesionTomadaEnOtroEquipoOfreceReconectar() throws Exception {
		envie("sesion-previa");
		Stage elGlobo = espere(() -> elGloboConElMensaje(Mensajes.mensajeNuevaSesion()), g -> g != null);
		assertEquals(EstadoConexion.Desconectado, AppState.getInstance().connectionState);
		AgenteDePrueba.pulse(elBoton(elGlobo, "Reconectar"));
		espere(() -> AppState.getInstance().connectionState, e -> e == EstadoConexion.Conectado);
	}

	@Test
	@Order(5)
	void desconectarReportaLaDesconexionAlHub() throws Exception {
		new CoordinadorDeCierreDeSesion().cierreLaSesion(AppState.getInstance().token);
		assertEquals(EstadoConexion.Desconectado, espere(() -> AppState.getInstance().connectionState, e -> e == EstadoConexion.Desconectado));
		JsonArray losReportes = JsonParser.parseString(lea("reportes")).getAsJsonArray();
		assertEquals("ReporteDesconexion", losReportes.get(losReportes.size() - 1).getAsJsonObject().get("metodo").getAsString());
	}

	@Test
	@Order(6)
	void elInicioAutomaticoSeGuardaYConecta() throws Exception {
		new ConfiguracionControlador().MuestreElFormulario();
		Stage elFormulario = VentanasFx.espereLaVentana("Configuración de Agente MIBEDEX");
		VentanasFx.enFx(() -> {
			VentanasFx.<RadioButton>nodo(elFormulario, "rbAutomatico").setSelected(true);
			return null;
		});
		AgenteDePrueba.pulse(elBoton(elFormulario, "Aceptar"));
		assertTrue(new OpcionConfigurar().estaAutomaticoSeleccionado());
		assertEquals(TipoDeInicio.Automatico, AppState.getInstance().selectedReader);
		espere(() -> AppState.getInstance().connectionState, e -> e == EstadoConexion.Conectado);
	}

	private static Node elBoton(Stage laVentana, String elTexto) {
		for (Node elBoton : laVentana.getScene().getRoot().lookupAll(".button")) {
			if (elTexto.equals(((Button) elBoton).getText())) {
				return elBoton;
			}
		}
		throw new AssertionError("No hay botón " + elTexto);
	}

	/** Lo mismo que la opción Conectar de la bandeja. */
	private static void conecte() throws Exception {
		new HiloDeConexion(MenuDeBandeja.laInstancia).start();
		espere(() -> AppState.getInstance().connectionState, e -> e == EstadoConexion.Conectado);
	}

	/** En la ventana de confirmación: Continuar, el código correcto de la solicitud, el PIN y Firmar. */
	private Stage confirme(int elId, String elPin) throws Exception {
		Stage laVentana = VentanasFx.espereLaVentana("Agente MIBEDEX");
		AgenteDePrueba.pulse(VentanasFx.nodo(laVentana, "btnContinuar"));
		String elCodigo = AgenteDePrueba.solicitud(elId).getAsJsonObject().get("codigoCorrecto").getAsString();
		for (String elBoton : new String[] { "btnCodigo1", "btnCodigo2", "btnCodigo3" }) {
			if (VentanasFx.<Button>nodo(laVentana, elBoton).getText().equals(elCodigo)) {
				AgenteDePrueba.pulse(VentanasFx.nodo(laVentana, elBoton));
			}
		}
		digiteYFirme(laVentana, elPin);
		return laVentana;
	}

	private static int laSolicitudPendiente() throws Exception {
		for (var laSolicitud : JsonParser.parseString(lea("solicitudes")).getAsJsonArray()) {
			if (laSolicitud.getAsJsonObject().get("estado").getAsInt() == 0) {
				return laSolicitud.getAsJsonObject().get("idDeLaSolicitud").getAsInt();
			}
		}
		return 0;
	}

	private void digiteYFirme(Stage laVentana, String elPin) throws Exception {
		VentanasFx.enFx(() -> {
			VentanasFx.<PasswordField>nodo(laVentana, "passwordField").setText(elPin);
			return null;
		});
		AgenteDePrueba.pulse(VentanasFx.nodo(laVentana, "buttonFirmar"));
	}

	private static Stage elGloboConElMensaje(String elMensaje) throws Exception {
		return VentanasFx.enFx(() -> {
			for (Window w : Window.getWindows()) {
				Node laEtiqueta = w.isShowing() ? w.getScene().lookup("#mensaje") : null;
				if (laEtiqueta instanceof Label && elMensaje.equals(((Label) laEtiqueta).getText())) {
					return (Stage) w;
				}
			}
			return null;
		});
	}

	/** Espera hasta 30 s a que el valor cumpla la condición. */
	private static <T> T espere(java.util.concurrent.Callable<T> elValor, java.util.function.Predicate<T> laCondicion) throws Exception {
		T elActual = elValor.call();
		for (int i = 0; i < 300 && !laCondicion.test(elActual); i++) {
			Thread.sleep(100);
			elActual = elValor.call();
		}
		assertTrue(laCondicion.test(elActual), "No se cumplió la espera: " + elActual);
		return elActual;
	}

	private static JsonObject envie(String laRuta) throws Exception {
		HttpURLConnection laConexion = (HttpURLConnection) new URL(AgenteDePrueba.PRUEBAS + laRuta).openConnection();
		laConexion.setRequestMethod("POST");
		return JsonParser.parseString(new String(laConexion.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static String lea(String laRuta) throws Exception {
		return new String(new URL(AgenteDePrueba.PRUEBAS + laRuta).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
