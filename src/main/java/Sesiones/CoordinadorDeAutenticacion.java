package Sesiones;

import java.util.Date;

import Contenedores.auth.AuthCancelRequest;
import Contenedores.auth.AuthRequest;
import Contenedores.auth.AuthStatusRequest;
import Contenedores.auth.responses.AuthResponse;
import Contenedores.auth.responses.AuthStatusResponse;

import hubclient.AppState;

import mibedex.auth.AuthServiceClient;

import model.EstadoConexion;

import org.apache.log4j.Logger;

import utilidades.ValidadorDeToken;

/**
 * Autentica al suscriptor para las opciones: pide al servicio una autenticación de
 * AppState.userId, que llega a este agente por el hub y el usuario confirma con su tarjeta, y
 * consulta su estado hasta que termina. Al completarse guarda el token y su vencimiento, que
 * ValidadorDeToken acepta hasta que vence. Cada ventana que espera usa su propia instancia.
 */
public class CoordinadorDeAutenticacion {

	static final Logger logger = Logger.getLogger(CoordinadorDeAutenticacion.class);

	/** Milisegundos entre dos consultas del estado. */
	static final long INTERVALO_DE_CONSULTA = 2000;

	private final AuthServiceClient elCliente = new AuthServiceClient();
	private volatile int elIdDeLaSolicitud;
	private volatile boolean fueCancelada;
	private String elMensaje = "";

	/**
	 * Para las opciones móviles: con un token activo no hace falta autenticarse; si no, conecta
	 * antes el agente cuando no lo está, para que le llegue la solicitud por el hub.
	 */
	public boolean autentiqueSiHaceFalta() {
		if (new ValidadorDeToken().estaActivo()) {
			return true;
		}
		new CoordinadorDeInicioDeSesion(null).inicialice();
		return autentique();
	}

	/**
	 * Bloquea hasta que la solicitud termina, así que no debe correr en el hilo de JavaFX.
	 * @return true si el suscriptor se autenticó; si no, obtengaElMensaje() dice por qué.
	 */
	public boolean autentique() {
		AppState elEstado = AppState.getInstance();
		if (elEstado.connectionState != EstadoConexion.Conectado || elEstado.userId == null) {
			return falle("No hay conexi\u00f3n con el Servicio de Firma Digital para autenticarse.");
		}
		AuthRequest laSolicitud = new AuthRequest();
		laSolicitud.identificacion = elEstado.userId;
		AuthResponse laRespuesta = elCliente.requestAuthentication(laSolicitud);
		if (laRespuesta == null || !laRespuesta.fueExitoso) {
			return falle("No fue posible solicitar la autenticaci\u00f3n, por favor intente de nuevo.");
		}
		elIdDeLaSolicitud = laRespuesta.idDeLaSolicitud;
		if (fueCancelada) {
			// Se cerró la ventana mientras se pedía: cancele no tenía aún el id.
			cancele();
		}
		AuthStatusRequest laConsulta = new AuthStatusRequest();
		laConsulta.idDeLaSolicitud = laRespuesta.idDeLaSolicitud;
		try {
			while (!fueCancelada) {
				Thread.sleep(INTERVALO_DE_CONSULTA);
				if (fueCancelada) {
					break;
				}
				AuthStatusResponse elEstadoDeLaSolicitud = elCliente.queryAuthStatus(laConsulta);
				if (elEstadoDeLaSolicitud == null || !elEstadoDeLaSolicitud.fueExitoso) {
					return falle("No fue posible consultar el estado de la autenticaci\u00f3n.");
				}
				if (elEstadoDeLaSolicitud.estado == AuthStatusResponse.COMPLETADA) {
					elEstado.token = elEstadoDeLaSolicitud.token;
					elEstado.fechaDeExpiracionDelToken = new Date(System.currentTimeMillis() + elEstadoDeLaSolicitud.vigenciaEnSegundos * 1000L);
					return true;
				}
				if (elEstadoDeLaSolicitud.estado == AuthStatusResponse.NO_COMPLETADA) {
					return falle("La autenticaci\u00f3n no se complet\u00f3.");
				}
				if (laRespuesta.fechaDeExpiracion != null && new Date().after(laRespuesta.fechaDeExpiracion)) {
					cancele();
					return falle("El tiempo para autenticarse venci\u00f3.");
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Ya terminó: no queda nada que cancelar en el servicio.
			elIdDeLaSolicitud = 0;
		}
		return falle("La autenticaci\u00f3n fue cancelada.");
	}

	/**
	 * Detiene la espera y cancela en el servicio la solicitud pendiente. Hace una llamada rest.
	 */
	public void cancele() {
		fueCancelada = true;
		if (elIdDeLaSolicitud != 0) {
			AuthCancelRequest laCancelacion = new AuthCancelRequest();
			laCancelacion.idDeLaSolicitud = elIdDeLaSolicitud;
			elIdDeLaSolicitud = 0;
			if (!elCliente.cancelAuthentication(laCancelacion)) {
				logger.error("No se pudo cancelar la solicitud de autenticaci\u00f3n " + laCancelacion.idDeLaSolicitud);
			}
		}
	}

	public String obtengaElMensaje() {
		return elMensaje;
	}

	private boolean falle(String elMensajeDeError) {
		elMensaje = elMensajeDeError;
		return false;
	}
}
