/*
 * Signs sample data through PinVerifier with the test card and checks the result
 * cryptographically. Setup stores the first slot holding a card in AppState once for the class.
 * For each request type the test checks that the signature verifies with SHA256withRSA and that
 * the certificate carried in the result is the expected one.
 */
package Notificaciones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Contenedores.ResultadoDeFirma;
import Contenedores.Solicitud;
import Interops.Pkcs11Impl;
import hubclient.AppState;
import model.SignatureType;

/**
 * Contra el token de stubs/tarjeta/crear-token.sh (PIN 1234).
 */
class PinVerifierTest {

	private static final byte[] LOS_DATOS = "documento de prueba".getBytes(StandardCharsets.UTF_8);
	private static final Pkcs11Impl LA_TARJETA = new Pkcs11Impl();

	@BeforeAll
	static void useElSlotDeLaTarjeta() {
		// Runs once before all tests; with no card in any slot the index fails and no test runs.
		AppState.getInstance().cardSlot = LA_TARJETA.obtengaLosSlotsConTarjeta()[0];
	}

	@Test
	void firmaConLaLlaveQueCorrespondeAlTipoDeSolicitud() throws Exception {
		int elSlot = AppState.getInstance().cardSlot;
		// XADESAUTENTICACION must use the authentication key and PADES the signing key; a
		// signature from the other key would not verify.
		assertTrue(verifique(firme(SignatureType.XADESAUTENTICACION, "1234"), LA_TARJETA.obtengaElCertificadoDeAutenticacion(elSlot)));
		assertTrue(verifique(firme(SignatureType.PADES, "1234"), LA_TARJETA.obtengaElCertificadoDeFirma(elSlot)));
	}

	private ResultadoDeFirma firme(SignatureType elTipo, String elPin) {
		Solicitud laSolicitud = new Solicitud();
		laSolicitud.IdDeLaSolicitud = 7;
		// The request carries SignatureType's number, 2 for XADESAUTENTICACION and 3 for PADES.
		laSolicitud.TipoDeFirma = elTipo.getValue();
		laSolicitud.DatosAFirmar = Base64.getEncoder().encodeToString(LOS_DATOS);
		// The second argument must come back as CodigoDeVerificacion and the request id, 7, as
		// IdDelaSolicitud.
		ResultadoDeFirma elResultado = new PinVerifier(laSolicitud).sign(elPin.toCharArray(), "123456");
		assertEquals(7, elResultado.IdDelaSolicitud);
		assertEquals("123456", elResultado.CodigoDeVerificacion);
		return elResultado;
	}

	/** La firma verifica con la llave pública del certificado, que además es el que viaja en el resultado. */
	private boolean verifique(ResultadoDeFirma elResultado, X509Certificate elCertificado) throws Exception {
		assertTrue(new PinVerifier(new Solicitud()).isSuccessful(elResultado));
		assertEquals(elCertificado, CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(elResultado.Certificado))));
		Signature elVerificador = Signature.getInstance("SHA256withRSA");
		elVerificador.initVerify(elCertificado.getPublicKey());
		// The verifier hashes the raw bytes, not the base64 text sent in DatosAFirmar.
		elVerificador.update(LOS_DATOS);
		return elVerificador.verify(Base64.getDecoder().decode(elResultado.Firma));
	}
}
