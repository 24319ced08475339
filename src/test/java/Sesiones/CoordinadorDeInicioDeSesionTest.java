package Sesiones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import Interops.Pkcs11Impl;
import Tray.VentanasFx;
import Tray.Opciones.Autenticacion.AgenteDePrueba;
import hubclient.AppState;
import model.EstadoConexion;

/**
 * El inicio de sesión contra la tarjeta de stubs/tarjeta y el servicio de stubs/servicio, con la
 * bandeja como vista, como la elige el coordinador.
 */
class CoordinadorDeInicioDeSesionTest {

	@AfterEach
	void desconecte() throws Exception {
		AgenteDePrueba.desconecte();
	}

	@Test
	void sinElHubMuestraLosRequisitosQueFallanYNoInicia() throws Exception {
		AgenteDePrueba.configure(AgenteDePrueba.SERVICIO);
		Files.writeString(Path.of(System.getProperty("user.home"), ".mibedex", "config.properties"), "urlDelHub=https://localhost:1/\n");
		int desde = VentanasFx.LAS_MOSTRADAS.size();
		assertFalse(new CoordinadorDeInicioDeSesion(null).inicieSesion(false));
		AgenteDePrueba.espereElGlobo("No hay conexión con el servicio de Firma Digital.", desde);
		assertEquals(EstadoConexion.Desconectado, AppState.getInstance().connectionState);
	}

	/** Si el hub rechaza la primera conexión y la repetición conecta, la sesión queda iniciada. */
	@Test
	void laRepeticionQueConectaIniciaLaSesion() throws Exception {
		AgenteDePrueba.configure(AgenteDePrueba.SERVICIO);
		AppState.getInstance().certificadosBorrados = true;
		AgenteDePrueba.envie("rechace-la-proxima-conexion");
		assertTrue(new CoordinadorDeInicioDeSesion(null).inicieSesion(false));
	}

	/**
	 * Con certificados sobrantes en la tarjeta se abre Borrar certificados: Enter con un PIN corto no
	 * lo envía a la tarjeta, un PIN incorrecto se rechaza y el correcto borra solo los sobrantes y
	 * continúa con la sesión.
	 */
	@Test
	void conCertificadosSobrantesLosBorraConElPinYContinua() throws Exception {
		AgenteDePrueba.configure(AgenteDePrueba.SERVICIO);
		Pkcs11Impl laTarjeta = new Pkcs11Impl();
		int elSlot = laTarjeta.obtengaLosSlotsConTarjeta()[0];
		X509Certificate laAutenticacion = laTarjeta.obtengaElCertificadoDeAutenticacion(elSlot);
		agregueUnSobrante(elSlot, laAutenticacion);
		AppState.getInstance().certificadosBorrados = false;

		assertFalse(new CoordinadorDeInicioDeSesion(null).inicieSesion(false));
		assertEquals(elSlot, AppState.getInstance().cardSlot);
		assertEquals("JUAN PEREZ PEREZ", AppState.getInstance().userName);
		assertEquals("CPF-01-0101-0101", AppState.getInstance().userId);

		Stage elFormulario = VentanasFx.espereLaVentana("Borrar Certificados");
		VentanasFx.enFx(() -> {
			PasswordField elCampo = VentanasFx.nodo(elFormulario, "passwordField");
			elCampo.setText("12");
			elCampo.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		assertEquals("", VentanasFx.<Label>nodo(elFormulario, "lbMensajeDeError").getText());
		digiteYAcepte(elFormulario, "9999");
		assertEquals("PIN de tarjeta incorrecto.", VentanasFx.<Label>nodo(elFormulario, "lbMensajeDeError").getText());
		digiteYAcepte(elFormulario, "1234");

		assertFalse(elFormulario.isShowing());
		assertEquals(0, laTarjeta.cuenteLosCertificadosSobrantes(elSlot));
		assertEquals(laAutenticacion, laTarjeta.obtengaElCertificadoDeAutenticacion(elSlot));
		assertTrue(laTarjeta.obtengaElCertificadoDeFirma(elSlot) != null);
		for (int i = 0; i < 50 && AppState.getInstance().connectionState != EstadoConexion.Conectado; i++) {
			Thread.sleep(100);
		}
		assertEquals(EstadoConexion.Conectado, AppState.getInstance().connectionState);
	}

	private void digiteYAcepte(Stage elFormulario, String elPin) throws Exception {
		VentanasFx.enFx(() -> {
			VentanasFx.<PasswordField>nodo(elFormulario, "passwordField").setText(elPin);
			return null;
		});
		AgenteDePrueba.pulse(VentanasFx.nodo(elFormulario, "btnAceptar"));
	}

	/** Copia del certificado con otro CKA_ID y sin llave al lado, escrita desde otro proceso. */
	static void agregueUnSobrante(int elSlot, X509Certificate elCertificado) throws Exception {
		Path elArchivo = Files.createTempFile("sobrante", ".der");
		Files.write(elArchivo, elCertificado.getEncoded());
		Process elProceso = new ProcessBuilder("pkcs11-tool", "--module", Pkcs11Impl.obtengaLaRutaDeLaLibreria(),
				"--slot", Integer.toUnsignedString(elSlot), "--login", "--pin", "1234",
				"--write-object", elArchivo.toString(), "--type", "cert", "--id", "98", "--label", "sobrante")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, elProceso.waitFor());
		Files.delete(elArchivo);
	}
}
