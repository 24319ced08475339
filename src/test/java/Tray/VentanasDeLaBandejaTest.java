/*
 * Opens each tray window through its real controller and FXML and reads its labels, buttons and
 * radio buttons by node id. For the whole class user.home points to a temporary directory, so the
 * config.properties written by abraElFormularioDeInicio lands there; the original is restored
 * after all tests. Tests set fields on the AppState singleton first, wait for the window by title
 * through VentanasFx and hide it when done.
 */
package Tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MenuItem;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Tray.Opciones.Autenticacion.AgenteDePrueba;
import hubclient.AppState;
import model.EstadoConexion;
import model.TipoDeInicio;

/**
 * Cada ventana de la bandeja abierta por su controlador real con su FXML.
 */
class VentanasDeLaBandejaTest {

	/**
	 * Holds the original user.home so that restaure can put it back.
	 */
	private static String elUsuario;

	@BeforeAll
	static void apunteLaCarpetaPublicaAUnaTemporal() throws Exception {
		elUsuario = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("agente").toString());
	}

	@AfterAll
	static void restaure() {
		System.setProperty("user.home", elUsuario);
	}

	@Test
	void laConsolaMuestraElEstadoDesconectado() throws Exception {
		AppState.getInstance().connectionState = EstadoConexion.Desconectado;
		// The callback passed to the console ignores every value it receives.
		new OpcionConsola(habilitado -> {
		});
		Stage laConsola = VentanasFx.espereLaVentana("Agente MIBEDEX");
		// A short pause after the window appears and before the status label and button states are
		// read.
		Thread.sleep(300);
		assertEquals("Desconectado", VentanasFx.<Label>nodo(laConsola, "lblEstadoConexion").getText());
		// While disconnected, Conectar must be enabled and Desconectar disabled.
		assertFalse(VentanasFx.<Button>nodo(laConsola, "btnConectar").isDisabled());
		assertTrue(VentanasFx.<Button>nodo(laConsola, "btnDesconectar").isDisabled());
		VentanasFx.cierre(laConsola);
	}

	@Test
	void miCuentaMuestraLosDatosDelSuscriptor() throws Exception {
		AppState elEstado = AppState.getInstance();
		elEstado.userName = "JUAN PEREZ PEREZ";
		elEstado.userId = "CPF-01-0101-0101";
		elEstado.startMode = TipoDeInicio.Manual;
		new MiCuentaControlador(new MenuItem("Mi Cuenta"));
		Stage laVentana = VentanasFx.espereLaVentana("Mi Cuenta de Agente MIBEDEX");
		assertEquals("JUAN PEREZ PEREZ", VentanasFx.<Label>nodo(laVentana, "lbNombre").getText());
		assertEquals("Manual", VentanasFx.<Label>nodo(laVentana, "lbTipoDeInicio").getText());
		VentanasFx.cierre(laVentana);
	}

	@Test
	void ayudaYAcercaDeMuestranLaVersion() throws Exception {
		new AyudaControlador(false);
		Stage laAyuda = VentanasFx.espereLaVentana("Ayuda Agente MIBEDEX");
		assertTrue(VentanasFx.<Label>nodo(laAyuda, "lblAcercaDe").getText().startsWith("Versión 1.0.0"));
		VentanasFx.cierre(laAyuda);
		new FormularioAcercaDeControlador(new MenuItem("Acerca de"));
		Stage elAcercaDe = VentanasFx.espereLaVentana("Acerca de Agente MIBEDEX");
		assertTrue(VentanasFx.<Label>nodo(elAcercaDe, "lblVersion").getText().startsWith("Versión 1.0.0"));
		VentanasFx.cierre(elAcercaDe);
	}

	@Test
	void elFormularioDeInicioMuestraElModoGuardado() throws Exception {
		Stage laVentana = abraElFormularioDeInicio(true);
		assertTrue(VentanasFx.<RadioButton>nodo(laVentana, "rbAutomatico").isSelected());
		VentanasFx.cierre(laVentana);
	}

	/** Un Automático cancelado no se guarda al aceptar la siguiente apertura, que muestra Manual. */
	@Test
	void elAutomaticoCanceladoNoSeGuardaAlAceptarDespues() throws Exception {
		// Starts from a saved Manual mode. Automático is then selected on the FX thread and
		// cancelled, so the cancelled choice is the only difference from what is on disk.
		Stage laVentana = abraElFormularioDeInicio(false);
		VentanasFx.enFx(() -> {
			VentanasFx.<RadioButton>nodo(laVentana, "rbAutomatico").setSelected(true);
			return null;
		});
		AgenteDePrueba.pulse(VentanasFx.nodo(laVentana, "btnCancelar"));
		new FormularioDeConfiguracionLinuxControlador(new OpcionConfigurar());
		// Presses the first node with the button style class in the reopened window, which this
		// test treats as accepting. After that the saved mode must still not be Automático.
		AgenteDePrueba.pulse(VentanasFx.espereLaVentana("Configuración de Agente MIBEDEX").getScene().lookup(".button"));
		assertFalse(new OpcionConfigurar().estaAutomaticoSeleccionado());
	}

	/** Guarda ese modo de inicio y abre el formulario de inicio. */
	private static Stage abraElFormularioDeInicio(boolean esAutomatico) throws Exception {
		Path laConfiguracion = Path.of(System.getProperty("user.home"), ".mibedex", "config.properties");
		Files.createDirectories(laConfiguracion.getParent());
		// Overwrites the whole file with a single inicioAutomatico entry, so each opening starts
		// from just that mode.
		Files.writeString(laConfiguracion, "inicioAutomatico=" + esAutomatico + "\n");
		new FormularioDeConfiguracionLinuxControlador(new OpcionConfigurar());
		return VentanasFx.espereLaVentana("Configuración de Agente MIBEDEX");
	}

	@Test
	void elGloboMuestraElMensaje() throws Exception {
		// The count is taken before the balloon is built, so espereElGlobo only considers windows
		// recorded after this point rather than the ones that are open now.
		int desde = VentanasFx.LAS_MOSTRADAS.size();
		// The controller is built on a separate thread, and the test thread goes straight to
		// waiting for the balloon.
		new Thread(() -> new BalloonControlador("Un mensaje de prueba.")).start();
		AgenteDePrueba.espereElGlobo("Un mensaje de prueba.", desde);
	}
}
