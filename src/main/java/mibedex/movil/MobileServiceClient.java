package mibedex.movil;

import Contenedores.movil.RespuestaListarDispositivos;
import Contenedores.movil.RespuestaMovil;
import Contenedores.movil.SolicitudMovil;

import mibedex.RestServiceClient;

import org.apache.log4j.Logger;

/**
 * Cliente rest del área de dispositivos móviles de Mibedex ("wcfv2/Movil.Servicios/"): lista los
 * dispositivos del suscriptor, registra uno o desbloquea su PIN. Como AuthServiceClient, cada
 * llamada que falla devuelve una respuesta no exitosa y solo registra la causa.
 */
public class MobileServiceClient extends RestServiceClient {

	static final Logger log = Logger.getLogger(MobileServiceClient.class);

	String listToRegisterPath = "ListeLosDispositivosParaRegistrar";
	String registerPath = "RegistreElDispositivo";
	String listToUnlockPath = "ListeLosDispositivosParaDesbloquear";
	String unlockPath = "DesbloqueeElPin";

	public MobileServiceClient() {
		super("Movil.Servicios");
	}

	/** @return los dispositivos preregistrados, o una respuesta no exitosa si ocurre un error. */
	public RespuestaListarDispositivos listDevicesToRegister(String elToken) {
		return list(listToRegisterPath, elToken);
	}

	/** @return los dispositivos con el PIN bloqueado, o una respuesta no exitosa si ocurre un error. */
	public RespuestaListarDispositivos listDevicesToUnlock(String elToken) {
		return list(listToUnlockPath, elToken);
	}

	/** @return el resultado del registro, o uno no exitoso con su mensaje si ocurre un error. */
	public RespuestaMovil registerDevice(String elToken, int elIdDispositivoMovil) {
		return send(registerPath, elToken, elIdDispositivoMovil, "No fue posible registrar el dispositivo m\u00f3vil.");
	}

	/** @return el resultado del desbloqueo, o uno no exitoso con su mensaje si ocurre un error. */
	public RespuestaMovil unlockPin(String elToken, int elIdDispositivoMovil) {
		return send(unlockPath, elToken, elIdDispositivoMovil, "No fue posible desbloquear el PIN del dispositivo m\u00f3vil.");
	}

	private RespuestaListarDispositivos list(String laRuta, String elToken) {
		RespuestaListarDispositivos elResultado;
		try {
			elResultado = createGson().fromJson(post(laRuta, new SolicitudMovil(elToken, null), TIEMPO_DE_LECTURA), RespuestaListarDispositivos.class);
			if (elResultado == null) {
				elResultado = new RespuestaListarDispositivos(false);
			}
		} catch (final Exception laExcepcion) {
			log.error("Ocurri\u00f3 un error al listar los dispositivos m\u00f3viles en " + laRuta, laExcepcion);
			elResultado = new RespuestaListarDispositivos(false);
		}
		return elResultado;
	}

	private RespuestaMovil send(String laRuta, String elToken, int elIdDispositivoMovil, String elMensajeDeError) {
		RespuestaMovil elResultado;
		try {
			elResultado = createGson().fromJson(post(laRuta, new SolicitudMovil(elToken, elIdDispositivoMovil), TIEMPO_DE_LECTURA), RespuestaMovil.class);
			if (elResultado == null) {
				elResultado = new RespuestaMovil(false, elMensajeDeError);
			}
		} catch (final Exception laExcepcion) {
			log.error("Ocurri\u00f3 un error en " + laRuta, laExcepcion);
			elResultado = new RespuestaMovil(false, elMensajeDeError);
		}
		return elResultado;
	}
}
