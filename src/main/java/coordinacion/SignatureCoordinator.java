/*
 * Builds ResultadoDeFirma objects for rejected signing or authentication requests and forwards
 * results and timeouts to the shared HubClient. The two named failure methods differ only in the
 * SigningFailureCode they pass to createRejectionResult.
 */
package coordinacion;

import Contenedores.ResultadoDeFirma;
import Contenedores.Solicitud;

import hubclient.HubClient;

import model.SigningFailureCode;

/**
 * Arma los resultados de una solicitud de firma o autenticación y los informa al hub.
 */
public class SignatureCoordinator {

	public ResultadoDeFirma createFailureResult(Solicitud laSolicitud, String elCodigoDeVerificacion) {
		return createRejectionResult(laSolicitud, elCodigoDeVerificacion, SigningFailureCode.ProblemasAlFirmar.getCode());
	}

	public ResultadoDeFirma createBlockedPinResult(Solicitud laSolicitud, String elCodigoDeVerificacion) {
		return createRejectionResult(laSolicitud, elCodigoDeVerificacion, SigningFailureCode.PinBloqueado.getCode());
	}

	/**
	 * Sets only the error code, the verification code and the request id; every other field keeps
	 * whatever value ResultadoDeFirma's constructor gives it.
	 */
	public ResultadoDeFirma createRejectionResult(Solicitud laSolicitud, String elCodigoDeVerificacion, int elCodigoDeError) {
		ResultadoDeFirma elResultado = new ResultadoDeFirma();
		elResultado.CodigoDeError = elCodigoDeError;
		elResultado.CodigoDeVerificacion = elCodigoDeVerificacion;
		elResultado.IdDelaSolicitud = laSolicitud.IdDeLaSolicitud;
		return elResultado;
	}

	public void notifyResult(ResultadoDeFirma elResultado) {
		HubClient.getInstance().reportSignResult(elResultado);
	}

	public void notifyTimeExpired(Solicitud laSolicitud, String elCodigoDeVerificacion) {
		HubClient.getInstance().reportSignTimeout(laSolicitud, elCodigoDeVerificacion);
	}
}
