package Tray.Opciones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Contenedores.SolicitudDocumento;
import Contenedores.firma.respuesta.RespuestaFirma;
import Contenedores.sesion.RespuestaDeInicioDeSesion;
import Contenedores.sesion.SolicitudDeInicioDeSesion;
import Contenedores.validador.RespuestaValidacion;

import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeDatosControlador;
import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeParametroControlador;
import Tray.Opciones.ValidadorDocumentos.FormularioDeCarga.FormularioCargaDeValidacionControlador;
import Tray.VentanasFx;
import Tray.Opciones.Autenticacion.AgenteDePrueba;

import com.google.gson.JsonObject;

import hubclient.AppState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import mibedex.firma.SigningServiceClient;
import mibedex.sesion.SessionServiceClient;
import mibedex.validador.ValidationServiceClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


/**
 * Clientes y ventanas de carga de firma y validación contra el servicio de sustitución
 * (stubs/servicio, iniciado por .ci/run), según /work/contrato.md. El documento firmado se arma
 * aquí: el original más el anexo "%%FIRMA-AGENTE:" firmado con una llave RSA de un certificado
 * autofirmado que genera keytool.
 */
class DocumentosConElServicioTest {

	private static final byte[] EL_PDF = ("%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n")
			.getBytes(StandardCharsets.US_ASCII);

	private static Path laCarpeta;
	private static PrivateKey laLlave;
	private static X509Certificate elCertificado;

	@BeforeAll
	static void inicieLaSesionConUnCertificadoDePrueba() throws Exception {
		AgenteDePrueba.configure(AgenteDePrueba.SERVICIO);
		laCarpeta = Files.createTempDirectory("agente-documentos");
		Path elAlmacen = laCarpeta.resolve("prueba.p12");
		Process elKeytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "prueba", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
				"-dname", "CN=JUAN PEREZ PEREZ (FIRMA), SERIALNUMBER=CPF-01-0101-0101, C=CR", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", elAlmacen.toString(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		assertEquals(0, elKeytool.waitFor(), new String(elKeytool.getInputStream().readAllBytes()));
		KeyStore elKeyStore = KeyStore.getInstance("PKCS12");
		try (var laEntrada = Files.newInputStream(elAlmacen)) {
			elKeyStore.load(laEntrada, "changeit".toCharArray());
		}
		laLlave = (PrivateKey) elKeyStore.getKey("prueba", "changeit".toCharArray());
		elCertificado = (X509Certificate) elKeyStore.getCertificate("prueba");

		SolicitudDeInicioDeSesion laSolicitud = new SolicitudDeInicioDeSesion();
		laSolicitud.identificacion = "CPF-01-0101-0101";
		laSolicitud.nombre = "JUAN PEREZ PEREZ";
		laSolicitud.certificado = Base64.getEncoder().encodeToString(elCertificado.getEncoded());
		RespuestaDeInicioDeSesion laSesion = new SessionServiceClient().inicieLaSesion(laSolicitud);
		assertTrue(laSesion.fueExitoso, "El servicio de sustitución no inició la sesión: ¿está corriendo?");
		AppState.getInstance().token = laSesion.token;
		new JFXPanel();
	}

	@AfterAll
	static void restaure() {
		AgenteDePrueba.desconecte();
	}

	@AfterEach
	void cierreLasVentanas() throws Exception {
		FormulariosDeDocumentosFx.cierreTodo();
	}

	/** El documento más un anexo de firma sobre todos sus bytes, como lo deja el servicio al firmar. */
	private static byte[] firme(byte[] elDocumento) throws Exception {
		Signature laFirma = Signature.getInstance("SHA256withRSA");
		laFirma.initSign(laLlave);
		laFirma.update(elDocumento);
		JsonObject elAnexo = new JsonObject();
		elAnexo.addProperty("firma", Base64.getEncoder().encodeToString(laFirma.sign()));
		elAnexo.addProperty("certificado", Base64.getEncoder().encodeToString(elCertificado.getEncoded()));
		elAnexo.addProperty("largo", elDocumento.length);
		byte[] elTrailer = ("\n%%FIRMA-AGENTE:" + Base64.getEncoder().encodeToString(elAnexo.toString().getBytes(StandardCharsets.UTF_8)) + "\n")
				.getBytes(StandardCharsets.US_ASCII);
		byte[] elFirmado = Arrays.copyOf(elDocumento, elDocumento.length + elTrailer.length);
		System.arraycopy(elTrailer, 0, elFirmado, elDocumento.length, elTrailer.length);
		return elFirmado;
	}

	private static RespuestaValidacion valide(String elNombre, byte[] elDocumento) {
		return new ValidationServiceClient().validateDocument(new SolicitudDocumento(AppState.getInstance().token, elNombre,
				Base64.getEncoder().encodeToString(elDocumento)));
	}

	@Test
	void losTamanosMaximosSonPositivos() {
		assertTrue(new SigningServiceClient().getMaximumSize() > 0);
		assertTrue(new ValidationServiceClient().getMaximumSize() > 0);
	}

	@Test
	void cargarUnPdfDevuelveSusDatos() {
		RespuestaFirma laRespuesta = new SigningServiceClient().uploadDocument(new SolicitudDocumento(AppState.getInstance().token,
				"contrato.pdf", Base64.getEncoder().encodeToString(EL_PDF)));
		assertNotNull(laRespuesta);
		assertTrue(laRespuesta.esValido);
		assertTrue(laRespuesta.esPdf);
		assertTrue(laRespuesta.mensajeDeError == "", "sin error el mensaje debe ser el literal \"\"");
	}

	@Test
	void firmadoAlteradoYSinFirmaDanTresResultadosDistintos() throws Exception {
		byte[] elFirmado = firme(EL_PDF);
		byte[] elAlterado = elFirmado.clone();
		elAlterado[10] ^= 0x01;

		RespuestaValidacion laFirmada = valide("firmado.pdf", elFirmado);
		RespuestaValidacion laAlterada = valide("alterado.pdf", elAlterado);
		RespuestaValidacion laSinFirma = valide("sinfirma.pdf", EL_PDF);

		assertTrue(laFirmada.fueExitoso, laFirmada.mensajeDeError);
		assertEquals(1, laFirmada.firmas.size());
		assertTrue(laFirmada.firmas.get(0).integridad.esValida);
		assertTrue(laFirmada.resumen.integridadYAutenticidad);

		assertTrue(laAlterada.fueExitoso, laAlterada.mensajeDeError);
		assertEquals(1, laAlterada.firmas.size());
		assertFalse(laAlterada.firmas.get(0).integridad.esValida);
		assertFalse(laAlterada.resumen.integridadYAutenticidad);

		assertTrue(laSinFirma.fueExitoso, laSinFirma.mensajeDeError);
		assertTrue(laSinFirma.firmas == null || laSinFirma.firmas.isEmpty());
		assertTrue(laSinFirma.advertencia != null || laSinFirma.mensajeDeError != null);
	}

	@Test
	void elFormularioDeFirmaAbreConElTamanoDelServicioYLosDatosDelPdf() throws Exception {
		new FormularioFirmaCargaDeParametroControlador(true);
		Stage elFormulario = FormulariosDeDocumentosFx.espereLaVentana("Agente MIBEDEX Firma de documentos", "btnSeleccionar", n -> true);
		assertFalse(VentanasFx.<Node>nodo(elFormulario, "btnSeleccionar").isDisabled());
		FormulariosDeDocumentosFx.cierreTodo();

		Path elDocumento = laCarpeta.resolve("contrato.pdf");
		Files.write(elDocumento, EL_PDF);
		new FormularioFirmaCargaDeDatosControlador(elDocumento.toString(), "contrato.pdf", 5);
		elFormulario = FormulariosDeDocumentosFx.espereLaVentana("Agente MIBEDEX Firma de documentos", "btnSiguiente", Node::isVisible);
		assertTrue(VentanasFx.<Node>nodo(elFormulario, "cmbRazon").isVisible());
	}

	@Test
	void validarUnDocumentoFirmadoMuestraElResultado() throws Exception {
		Path elDocumento = laCarpeta.resolve("firmado.pdf");
		Files.write(elDocumento, firme(EL_PDF));
		new FormularioCargaDeValidacionControlador(elDocumento.toString(), "firmado.pdf", 5);
		Stage elResultado = FormulariosDeDocumentosFx.espereLaVentana("Agente MIBEDEX Resultado de la validaci\u00f3n",
				"contenedorDePaneles", n -> true);
		// Datos del documento, resumen, firmantes y, de la firma, autoría, resultado, resumen y detalle.
		assertTrue(VentanasFx.<VBox>nodo(elResultado, "contenedorDePaneles").getChildren().size() >= 8);
	}
}
