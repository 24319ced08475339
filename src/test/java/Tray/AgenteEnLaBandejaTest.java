/*
 * Runs the tray agent once for the whole class, connected to the test service, and walks it
 * through signing, rejection, timeout, mobile signing, session takeover, disconnect and automatic
 * start. Each test has the test interface push a hub event with envie, answers the resulting
 * window on the JavaFX thread, then polls the interface or AppState until the outcome shows. The
 * order matters because the tests share one session: test 5 reconnects after the takeover, test 6
 * disconnects, and test 7 reconnects so test 8 starts connected.
 */
package Tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonParser;

import Notificaciones.Mensajes;
import Sesiones.CoordinadorDeCierreDeSesion;
import Tray.Opciones.Autenticacion.AgenteDePrueba;
import hubclient.AppState;
import model.EstadoConexion;
import model.SigningFailureCode;
import model.TipoDeInicio;

/**
 * El agente arrancado como programa de bandeja, conectado al servicio de sustitución: la
 * interfaz de pruebas empuja los eventos del hub y lee lo que el agente reportó.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgenteEnLaBandejaTest {

	@BeforeAll
	static void arranqueLaBandeja() throws Exception {
		// Starts the tray and waits for the session-started balloon before any test runs.
		AgenteDePrueba.conecte();
	}

	@AfterAll
	static void desconecte() throws Exception {
		AgenteDePrueba.desconecte();
	}

	@Test
	@Order(1)
	void unaSolicitudDeFirmaSeConfirmaConElPinDeLaTarjeta() throws Exception {
		// tipo=1 is the XADES number in SignatureType; the returned id links the window, the
		// correct code and the report.
		int elId = AgenteDePrueba.envie("firme?tipo=1").get("IdDeLaSolicitud").getAsInt();
		Stage laVentana = AgenteDePrueba.confirme(elId, "9999");
		// A wrong PIN first must keep the window open with the error before the right PIN is
		// tried.
		assertTrue(VentanasFx.<Label>nodo(laVentana, "mensajeError").getText().startsWith("PIN de tarjeta incorrecto"));
		AgenteDePrueba.digiteYFirme(laVentana, "1234");
		// A closed window shows the PIN was accepted; the service state is then polled for up to
		// 30 seconds until it leaves 0.
		assertTrue(!laVentana.isShowing());
		// El servicio completa la solicitud solo si la firma verifica con el certificado de la tarjeta.
		assertEquals(1, AgenteDePrueba.espere(() -> AgenteDePrueba.solicitud(elId).get("estado").getAsInt(), e -> e != 0));
	}

	@Test
	@Order(2)
	void rechazarUnaAutenticacionLoReportaAlHub() throws Exception {
		// tipo=2 is XADESAUTENTICACION; Rechazar must close the window and report
		// RechazoDelSuscriptor, ordinal 4.
		int elId = AgenteDePrueba.envie("firme?tipo=2").get("IdDeLaSolicitud").getAsInt();
		Stage laVentana = VentanasFx.espereLaVentana("Agente MIBEDEX");
		AgenteDePrueba.pulse(VentanasFx.nodo(laVentana, "buttonRechazar"));
		assertFalse(laVentana.isShowing());
		assertEquals(SigningFailureCode.RechazoDelSuscriptor.getCode(), espereElCodigo(elId));
	}

	@Test
	@Order(3)
	void alVencerseLaSolicitudDeFirmaLoMuestraYLoReporta() throws Exception {
		int elId = AgenteDePrueba.envie("firme?tipo=1&timeout=3").get("IdDeLaSolicitud").getAsInt();
		Stage laVentana = VentanasFx.espereLaVentana("Agente MIBEDEX");
		// The three-second timeout expires during the test; the reported TimeOutDeFirma code,
		// ordinal 5, is awaited before the label is read.
		assertEquals(SigningFailureCode.TimeOutDeFirma.getCode(), espereElCodigo(elId));
		assertTrue(VentanasFx.<Label>nodo(laVentana, "mensajeError").getText().startsWith("El tiempo para realizar la firma ha expirado"));
		// The expired window stays open, so it is closed here before later tests look up windows
		// with the same title.
		VentanasFx.cierre(laVentana);
	}

	/** Firmada en el móvil: la ventana de esa solicitud se cierra y ya no reporta nada al vencer. */
	@Test
	@Order(4)
	void laFirmaEnElMovilCierraSuVentana() throws Exception {
		int elId = AgenteDePrueba.envie("firme?tipo=1&timeout=3").get("IdDeLaSolicitud").getAsInt();
		Stage laVentana = VentanasFx.espereLaVentana("Agente MIBEDEX");
		AgenteDePrueba.envie("cierre-movil?id=" + elId);
		AgenteDePrueba.espere(laVentana::isShowing, seMuestra -> !seMuestra);
		// Five seconds outlast the three-second timeout, so a timeout report would have arrived if
		// the window still counted down.
		Thread.sleep(5000);
		assertEquals(null, AgenteDePrueba.elCodigoReportado(elId));
	}

	@Test
	@Order(5)
	void laSesionTomadaEnOtroEquipoOfreceReconectar() throws Exception {
		// Only balloons shown after this count are searched, so an older balloon with the same
		// text cannot end the wait.
		int desde = VentanasFx.LAS_MOSTRADAS.size();
		AgenteDePrueba.envie("sesion-previa");
		Stage elGlobo = AgenteDePrueba.espereElGlobo(Mensajes.mensajeNuevaSesion(), desde);
		assertEquals(EstadoConexion.Desconectado, AppState.getInstance().connectionState);
		AgenteDePrueba.pulse(elBoton(elGlobo, "Reconectar"));
		AgenteDePrueba.espere(() -> AppState.getInstance().connectionState, e -> e == EstadoConexion.Conectado);
	}

	@Test
	@Order(6)
	void desconectarReportaLaDesconexionAlHub() throws Exception {
		// Closes the session with the current token; the newest report to the hub must then be
		// ReporteDesconexion.
		new CoordinadorDeCierreDeSesion().cierreLaSesion(AppState.getInstance().token);
		AgenteDePrueba.espere(() -> AppState.getInstance().connectionState, e -> e == EstadoConexion.Desconectado);
		assertEquals("ReporteDesconexion", elUltimoReporte());
	}

	@Test
	@Order(7)
	void elInicioAutomaticoSeGuardaYConecta() throws Exception {
		acepteElInicioAutomatico();
		// The choice must be saved in the configuration, set in AppState and lead to a connection.
		assertTrue(new OpcionConfigurar().estaAutomaticoSeleccionado());
		assertEquals(TipoDeInicio.Automatico, AppState.getInstance().startMode);
		AgenteDePrueba.espere(() -> AppState.getInstance().connectionState, e -> e == EstadoConexion.Conectado);
	}

	/** Ya conectado, guardar el inicio automático no abre otra sesión que cierre la que hay. */
	@Test
	@Order(8)
	void elInicioAutomaticoConectadoDejaLaSesionComoEsta() throws Exception {
		// Records the report count so the test can show that saving while connected sends nothing
		// new.
		int losReportes = AgenteDePrueba.losReportes().size();
		acepteElInicioAutomatico();
		Thread.sleep(3000);
		assertEquals(EstadoConexion.Conectado, AppState.getInstance().connectionState);
		// Exactly one connection on the service means no second session was opened.
		assertEquals(1, JsonParser.parseString(AgenteDePrueba.lea("conexiones")).getAsJsonArray().size());
		assertEquals(losReportes, AgenteDePrueba.losReportes().size());
	}

	/** Configuración: Automático y Aceptar. */
	private static void acepteElInicioAutomatico() throws Exception {
		new ConfiguracionControlador().MuestreElFormulario();
		Stage elFormulario = VentanasFx.espereLaVentana("Configuración de Agente MIBEDEX");
		VentanasFx.enFx(() -> {
			// The selection changes on the JavaFX thread through enFx, as the scene graph
			// requires.
			VentanasFx.<RadioButton>nodo(elFormulario, "rbAutomatico").setSelected(true);
			return null;
		});
		AgenteDePrueba.pulse(elBoton(elFormulario, "Aceptar"));
	}

	private static Node elBoton(Stage laVentana, String elTexto) {
		// Matches by visible text among nodes with the button style class and throws
		// AssertionError when none matches.
		for (Node elBoton : laVentana.getScene().getRoot().lookupAll(".button")) {
			if (elTexto.equals(((Button) elBoton).getText())) {
				return elBoton;
			}
		}
		throw new AssertionError("No hay botón " + elTexto);
	}

	private static int espereElCodigo(int elId) throws Exception {
		// Polls the reports for up to 30 seconds until one carries this request id, then returns
		// its CodigoDeError.
		return AgenteDePrueba.espere(() -> AgenteDePrueba.elCodigoReportado(elId), c -> c != null);
	}

	private static String elUltimoReporte() throws Exception {
		var losReportes = AgenteDePrueba.losReportes();
		// The last entry is the newest report; an empty list would throw here.
		return losReportes.get(losReportes.size() - 1).getAsJsonObject().get("metodo").getAsString();
	}
}
