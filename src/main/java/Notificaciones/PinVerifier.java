/*
 * Signs a hub request's Base64 data with the smart card through PKCS#11, using the slot kept in
 * AppState, and packs signature, certificate and an error code into a ResultadoDeFirma. The caller
 * builds it with the request, calls sign with the typed PIN, and then reads the outcome with the
 * four predicates. Failures while decoding, signing or reading the certificate become an error
 * code and are not thrown.
 */
package Notificaciones;

import java.security.cert.X509Certificate;
import java.util.Base64;

import Contenedores.ResultadoDeFirma;
import Contenedores.Solicitud;

import Interops.ExcepcionDePin;
import Interops.Pkcs11Impl;

import hubclient.AppState;

import model.SignatureType;
import model.SigningFailureCode;

import org.apache.log4j.Logger;

/**
 * Firma con la tarjeta los datos de una solicitud del hub, usando el PIN que digitó el usuario.
 */
public class PinVerifier {

	static final Logger logger = Logger.getLogger(PinVerifier.class);

	/**
	 * Supplies the id, the Base64 data and the signature type read by sign.
	 */
	private final Solicitud laSolicitud;

	public PinVerifier(Solicitud laSolicitud) {
		this.laSolicitud = laSolicitud;
	}

	/**
	 * Una solicitud de autenticación se firma con la llave de autenticación y cualquier otra con la
	 * llave de firma. El código del resultado dice si el PIN era incorrecto, si está bloqueado o si
	 * falló la firma.
	 */
	public ResultadoDeFirma sign(char[] elPin, String elCodigoDeVerificacion) {
		// The id and verification code are set before the try, so even a failed result can be
		// matched to its request.
		ResultadoDeFirma elResultado = new ResultadoDeFirma();
		elResultado.IdDelaSolicitud = laSolicitud.IdDeLaSolicitud;
		elResultado.CodigoDeVerificacion = elCodigoDeVerificacion;
		// The slot is read on every call from the shared AppState, where the login flow stored the
		// first slot holding a card.
		int elSlot = AppState.getInstance().cardSlot;
		Pkcs11Impl laTarjeta = new Pkcs11Impl();
		try {
			// Malformed Base64 throws IllegalArgumentException, which the generic catch turns into
			// ProblemasAlFirmar.
			byte[] losDatos = Base64.getDecoder().decode(laSolicitud.DatosAFirmar);
			byte[] laFirma;
			X509Certificate elCertificado;
			// Only the authentication type uses the authentication key; every other value,
			// including an unknown one, uses the signing key.
			if (laSolicitud.TipoDeFirma == SignatureType.XADESAUTENTICACION.getValue()) {
				laFirma = laTarjeta.firmeConLaLlaveDeAutenticacion(elSlot, elPin, losDatos);
				elCertificado = laTarjeta.obtengaElCertificadoDeAutenticacion(elSlot);
			} else {
				laFirma = laTarjeta.firmeConLaLlaveDeFirma(elSlot, elPin, losDatos);
				elCertificado = laTarjeta.obtengaElCertificadoDeFirma(elSlot);
			}
			elResultado.Firma = Base64.getEncoder().encodeToString(laFirma);
			// A null certificate or an encoding failure ends in the generic catch, so the code
			// becomes ProblemasAlFirmar.
			elResultado.Certificado = Base64.getEncoder().encodeToString(elCertificado.getEncoded());
			elResultado.CodigoDeError = SigningFailureCode.SinError.getCode();
		} catch (ExcepcionDePin laExcepcion) {
			// A wrong or blocked PIN is an expected answer and is not logged; any other PIN motive
			// is logged as a signing problem.
			if (laExcepcion.obtengaElMotivo() == ExcepcionDePin.Motivo.PinIncorrecto) {
				elResultado.CodigoDeError = SigningFailureCode.PinIncorrecto.getCode();
			} else if (laExcepcion.obtengaElMotivo() == ExcepcionDePin.Motivo.PinBloqueado) {
				elResultado.CodigoDeError = SigningFailureCode.PinBloqueado.getCode();
			} else {
				logger.error("Firme: ", laExcepcion);
				elResultado.CodigoDeError = SigningFailureCode.ProblemasAlFirmar.getCode();
			}
		} catch (Exception laExcepcion) {
			logger.error("Firme: ", laExcepcion);
			elResultado.CodigoDeError = SigningFailureCode.ProblemasAlFirmar.getCode();
		}
		return elResultado;
	}

	/**
	 * Each predicate compares only CodigoDeError, so it works for any ResultadoDeFirma and not
	 * just one returned by sign.
	 */
	public boolean isSuccessful(ResultadoDeFirma elResultado) {
		return elResultado.CodigoDeError == SigningFailureCode.SinError.getCode();
	}

	public boolean isIncorrectPin(ResultadoDeFirma elResultado) {
		return elResultado.CodigoDeError == SigningFailureCode.PinIncorrecto.getCode();
	}

	public boolean isPinBlocked(ResultadoDeFirma elResultado) {
		return elResultado.CodigoDeError == SigningFailureCode.PinBloqueado.getCode();
	}

	public boolean hasSigningError(ResultadoDeFirma elResultado) {
		return elResultado.CodigoDeError == SigningFailureCode.ProblemasAlFirmar.getCode();
	}
}
