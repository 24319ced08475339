/*
 * Removes the certificates without a private key from the card at the AppState slot, using the
 * subscriber's PIN, and reports a ResultadoAlBorrarLosCertificados holding an error code, the
 * remaining PIN attempts and a success flag. PIN failures map to their own codes, and anything
 * else is logged and becomes NoControlada.
 */
package Sesiones;

import Contenedores.ResultadoAlBorrarLosCertificados;
import Contenedores.ResultadoAlBorrarLosCertificados.CodigoDeError;

import Interops.ExcepcionDePin;
import Interops.Pkcs11Impl;

import hubclient.AppState;

import org.apache.log4j.Logger;

/**
 * Borra de la tarjeta los certificados que no tienen llave privada; los pares de autenticación y
 * de firma del suscriptor se quedan.
 */
public class CoordinadorBorradoCertificados {

	static final Logger logger = Logger.getLogger(CoordinadorBorradoCertificados.class);

	public ResultadoAlBorrarLosCertificados borrar(String elPin) {
		int elSlot = AppState.getInstance().cardSlot;
		Pkcs11Impl laTarjeta = new Pkcs11Impl();
		try {
			laTarjeta.borreLosCertificadosSobrantes(elSlot, elPin.toCharArray());
			return new ResultadoAlBorrarLosCertificados(CodigoDeError.SinError, null, true);
		} catch (ExcepcionDePin laExcepcion) {
			if (laExcepcion.obtengaElMotivo() == ExcepcionDePin.Motivo.PinIncorrecto) {
				int losIntentos = laTarjeta.obtenerInformacionDePinDeUsuario(elSlot);
				// The card is asked how many attempts remain; -1 means unknown and is reported as
				// null, while for example 2 stays 2.
				return new ResultadoAlBorrarLosCertificados(CodigoDeError.PinIncorrecto, losIntentos == -1 ? null : losIntentos, false);
			}
			if (laExcepcion.obtengaElMotivo() == ExcepcionDePin.Motivo.PinBloqueado) {
				// A blocked PIN always reports zero attempts left.
				return new ResultadoAlBorrarLosCertificados(CodigoDeError.PinBloqueado, 0, false);
			}
			logger.error("borrar: ", laExcepcion);
		} catch (Exception laExcepcion) {
			logger.error("borrar: ", laExcepcion);
		}
		// Reached for a PIN motive other than wrong or blocked, and for any other exception.
		return new ResultadoAlBorrarLosCertificados(CodigoDeError.NoControlada, null, false);
	}
}
