/*
 * Checks the failure branches of the signing and validation load windows when the service cannot
 * be reached. Before all tests it frees an ephemeral port and writes a config.properties under a
 * temporary home that points both the hub and service URLs at that port. It then redirects
 * user.home there and starts the JavaFX toolkit, and it restores user.home after all tests. Each
 * test builds one controller, waits for the window by its title and by a node in the state
 * expected after the failed call, and checks visibility or enabled state. Windows left open are
 * hidden after each test.
 */
package Tray.Opciones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeDatosControlador;
import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeFirmaControlador;
import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeParametroControlador;
import Tray.Opciones.ValidadorDocumentos.FormularioDeCarga.FormularioCargaDeValidacionControlador;
import Tray.Opciones.ValidadorDocumentos.FormularioDeCarga.FormularioValidacionCargaDeParametroControlador;
import Tray.VentanasFx;

import hubclient.AppState;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.embed.swing.JFXPanel;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Ramas de falla de las ventanas de carga de firma y validación: el config.properties apunta a un
 * puerto local donde no escucha nadie, así que cada llamada al servicio falla.
 */
class FormulariosDeCargaSinServicioTest {

	private static final String FIRMA = "Agente MIBEDEX Firma de documentos";
	private static final String VALIDACION = "Agente MIBEDEX Validador de documentos";

	private static String elUsuario;
	private static Path elDocumento;

	@BeforeAll
	static void apunteElServicioAUnPuertoCerrado() throws Exception {
		int elPuerto;
		// Port 0 lets the system pick a free port. The socket is closed at the end of the try
		// block, so the port number is known but nothing is bound to it when the controllers call
		// it.
		try (ServerSocket elSocket = new ServerSocket(0)) {
			elPuerto = elSocket.getLocalPort();
		}
		Path laCasa = Files.createTempDirectory("agente-sin-servicio");
		Files.createDirectories(laCasa.resolve(".mibedex"));
		// Both URLs end with a slash and use the same closed port, so hub calls fail as well as
		// service calls.
		Files.writeString(laCasa.resolve(".mibedex/config.properties"),
				"urlDelHub=http://127.0.0.1:" + elPuerto + "/\nurlDelServicio=http://127.0.0.1:" + elPuerto + "/\n");
		// The real home is saved so that restaure can put it back after all tests.
		elUsuario = System.getProperty("user.home");
		System.setProperty("user.home", laCasa.toString());
		elDocumento = laCasa.resolve("prueba.pdf");
		Files.write(elDocumento, "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
		// Creating a JFXPanel starts the JavaFX toolkit, which must be running before any
		// controller can show a Stage.
		new JFXPanel();
	}

	@AfterAll
	static void restaure() {
		System.setProperty("user.home", elUsuario);
	}

	@AfterEach
	void cierreLasVentanas() throws Exception {
		VentanasFx.cierreTodo();
	}

	@Test
	void sinTamanoMaximoElFormularioDeFirmaNoDejaSeleccionar() throws Exception {
		new FormularioFirmaCargaDeParametroControlador(false);
		Stage elFormulario = FormulariosDeDocumentosFx.espereLaVentana(FIRMA, "btnSeleccionar", n -> true);
		assertTrue(VentanasFx.<Node>nodo(elFormulario, "btnSeleccionar").isDisabled());
	}

	@Test
	void sinTamanoMaximoElFormularioDeValidacionNoDejaSeleccionar() throws Exception {
		// This controller is built with true while the signing one above is built with false, yet
		// both tests expect Seleccionar to be disabled.
		new FormularioValidacionCargaDeParametroControlador(true);
		Stage elFormulario = FormulariosDeDocumentosFx.espereLaVentana(VALIDACION, "btnSeleccionar", n -> true);
		assertTrue(VentanasFx.<Node>nodo(elFormulario, "btnSeleccionar").isDisabled());
	}

	@Test
	void unaCargaFallidaReabreElFormularioDeFirmaConError() throws Exception {
		// The load call fails, so the same signing form reappears with the error hyperlink shown,
		// Siguiente hidden and Seleccionar enabled again.
		new FormularioFirmaCargaDeDatosControlador(elDocumento.toString(), "prueba.pdf", 5);
		Stage elFormulario = FormulariosDeDocumentosFx.espereLaVentana(FIRMA, "btnSeleccionar", n -> true);
		assertTrue(VentanasFx.<Node>nodo(elFormulario, "hyperlink").isVisible());
		assertFalse(VentanasFx.<Node>nodo(elFormulario, "btnSiguiente").isVisible());
		assertFalse(VentanasFx.<Node>nodo(elFormulario, "btnSeleccionar").isDisabled());
	}

	@Test
	void unaValidacionFallidaReabreElFormularioDeValidacionConError() throws Exception {
		new FormularioCargaDeValidacionControlador(elDocumento.toString(), "prueba.pdf", 5);
		// Waits for btnValidacion to become visible, then checks that the path field still holds
		// the path of the document that failed.
		Stage elFormulario = FormulariosDeDocumentosFx.espereLaVentana(VALIDACION, "btnValidacion", Node::isVisible);
		assertEquals(elDocumento.toString(), VentanasFx.<TextField>nodo(elFormulario, "txtRutaDelDocumento").getText());
		assertTrue(VentanasFx.<Node>nodo(elFormulario, "hyperlink").isVisible());
	}

	@Test
	void unaFirmaFallidaSeMuestraYAlCerrarSeHabilitaLaFirma() throws Exception {
		// Starting with signingEnabled set to false lets the final assertion show that closing the
		// error window turns signing back on.
		AppState.getInstance().signingEnabled = false;
		new FormularioFirmaCargaDeFirmaControlador(3, elDocumento.toString(), 1, "Soy el autor de este documento", "prueba.pdf");
		Stage laVentana = FormulariosDeDocumentosFx.espereLaVentana(FIRMA, "btnCerrar", Node::isVisible);
		assertEquals("No fue posible firmar el documento.", VentanasFx.<Label>nodo(laVentana, "lblMensaje").getText());
		Node elBoton = VentanasFx.nodo(laVentana, "btnCerrar");
		// The click is built by hand and fired on the FX thread through enFx. It is a
		// MOUSE_CLICKED event with click count 1 and the primary button down, and it reaches the
		// handlers registered for mouse clicks on btnCerrar.
		VentanasFx.enFx(() -> {
			Event.fireEvent(elBoton, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, false, false, false, null));
			return null;
		});
		assertTrue(AppState.getInstance().signingEnabled);
		assertFalse(laVentana.isShowing());
	}
}
