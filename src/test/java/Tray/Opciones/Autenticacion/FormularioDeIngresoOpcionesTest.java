/*
 * Drives the login window that guards the options through three cases: a confirmed request, a
 * closed window and a missing connection. Each test sets fields on the shared AppState singleton,
 * builds FormularioDeIngresoOpcionesControlador, waits for its window by title and then checks the
 * windows and the state that follow. AgenteDePrueba connects once before all tests and disconnects
 * after them.
 */
package Tray.Opciones.Autenticacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Tray.VentanasFx;
import hubclient.AppState;
import model.EstadoConexion;
import model.operation.OperationType;
import utilidades.ValidadorDeToken;

/**
 * El ingreso a las opciones contra el servicio de sustitución: la solicitud llega por el hub a la
 * bandeja y se confirma con la tarjeta en su ventana.
 */
class FormularioDeIngresoOpcionesTest {

	private static final String EL_INGRESO = "Agente MIBEDEX Ingreso a las opciones";
	@BeforeAll
	static void conecte() throws Exception {
		AgenteDePrueba.conecte();
	}

	@AfterAll
	static void desconecte() throws Exception {
		AgenteDePrueba.desconecte();
	}

	@Test
	void alAutenticarseCierraElIngresoYAbreLaOpcionElegida() throws Exception {
		// The expiry is cleared before opening so the window starts with no active token, and the
		// later estaActivo check then depends on the confirmed login.
		AppState.getInstance().fechaDeExpiracionDelToken = null;
		AppState.getInstance().operationType = OperationType.VALIDACION;
		new FormularioDeIngresoOpcionesControlador(true);
		Stage elIngreso = VentanasFx.espereLaVentana(EL_INGRESO);
		AgenteDePrueba.confirmeLaPendiente();
		Stage laOpcion = AgenteDePrueba.espere("Agente MIBEDEX Validador de documentos");
		assertFalse(elIngreso.isShowing());
		assertTrue(new ValidadorDeToken().estaActivo());
		VentanasFx.cierre(laOpcion);
	}

	@Test
	void cerrarCancelaLaSolicitudYHabilitaLaOpcion() throws Exception {
		AppState.getInstance().operationType = OperationType.FIRMA;
		AppState.getInstance().signingEnabled = false;
		new FormularioDeIngresoOpcionesControlador(true);
		Stage elIngreso = VentanasFx.espereLaVentana(EL_INGRESO);
		// Polls laSolicitudPendiente until it returns a nonzero id, so the request exists before
		// the window is closed and its estado field can be read afterwards.
		int elId = AgenteDePrueba.espere(AgenteDePrueba::laSolicitudPendiente, id -> id != 0);
		Stage laConfirmacion = VentanasFx.espereLaVentana("Agente MIBEDEX");
		AgenteDePrueba.pulse(elIngreso.getScene().lookup(".button"));
		// A fixed one-second pause, because pressing the button is not followed by any wait for
		// the window to hide or for signingEnabled to change.
		Thread.sleep(1000);
		assertFalse(elIngreso.isShowing());
		assertTrue(AppState.getInstance().signingEnabled);
		// Reads the estado field of that same request id and compares it with 2.
		assertEquals(2, AgenteDePrueba.solicitud(elId).get("estado").getAsInt());
		VentanasFx.cierre(laConfirmacion);
	}

	@Test
	void sinConexionMuestraElMensaje() throws Exception {
		AppState.getInstance().connectionState = EstadoConexion.Desconectado;
		try {
			new FormularioDeIngresoOpcionesControlador(true);
			Stage elIngreso = VentanasFx.espereLaVentana(EL_INGRESO);
			assertTrue(AgenteDePrueba.espereElMensaje(elIngreso).startsWith("No hay conexión"));
			VentanasFx.cierre(elIngreso);
		} finally {
			// Restored in finally so that a failed assertion still leaves the singleton connected
			// for the other tests in the class.
			AppState.getInstance().connectionState = EstadoConexion.Conectado;
		}
	}
}
