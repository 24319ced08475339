package Sesiones;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import Contenedores.sesion.RespuestaDeInicioDeSesion;
import Contenedores.sesion.SolicitudDeInicioDeSesion;

import Interops.Pkcs11Impl;

import Notificaciones.Mensajes;
import Notificaciones.Notificador;

import Sesiones.Inicio.BorrarCertificados.BorrarCertificadosFormController;

import cardreader.CardReaderManager;

import hubclient.AppState;
import hubclient.ClientView;
import hubclient.HubClient;

import Tray.MenuDeBandeja;

import model.EstadoConexion;

import mibedex.sesion.SessionServiceClient;

import org.apache.log4j.Logger;

import validation.RequirementsValidator;
import validation.ValidationResult;

/**
 * Inicia la sesión del suscriptor: revisa los requisitos, lee la tarjeta, ingresa al servicio y
 * conecta el hub, que informa a la vista.
 */
public class CoordinadorDeInicioDeSesion {

	static final Logger logger = Logger.getLogger(CoordinadorDeInicioDeSesion.class);

	private final ClientView laVista;

	/**
	 * Sin vista, la sesión informa a la bandeja, que es la vista del agente.
	 */
	public CoordinadorDeInicioDeSesion(ClientView laVista) {
		this.laVista = laVista != null ? laVista : MenuDeBandeja.Instancia();
	}

	/**
	 * @param esperarLaTarjeta en el inicio automático, espera a que se inserte una tarjeta antes de
	 *            revisar los requisitos.
	 * @return true si el hub quedó conectado. Una sesión ya conectada se deja como está.
	 */
	public boolean inicieSesion(boolean esperarLaTarjeta) {
		AppState elEstado = AppState.getInstance();
		if (elEstado.connectionState == EstadoConexion.Conectado) {
			return true;
		}
		if (esperarLaTarjeta) {
			EspereLaTarjeta();
		}
		RequirementsValidator elValidador = new RequirementsValidator();
		ArrayList<ValidationResult> losRequisitos = elValidador.collectRequirements();
		if (!elValidador.checkAllRequirements(losRequisitos)) {
			laVista.showRequirementErrors(losRequisitos);
			return false;
		}
		if (!LeaLaTarjeta()) {
			Notificador.mostrar(Mensajes.mensajeSinTarjeta());
			return false;
		}
		int elSlot = elEstado.cardSlot;
		if (!elEstado.certificadosBorrados && new Pkcs11Impl().cuenteLosCertificadosSobrantes(elSlot) > 0) {
			new BorrarCertificadosFormController(laVista);
			return false;
		}
		if (!IngreseAlServicio()) {
			Notificador.mostrar(Mensajes.mensajeInicioDeSesionFallido());
			return false;
		}
		HubClient elHub = HubClient.getInstance();
		elHub.setView(laVista);
		laVista.onStart();
		boolean seConecto = elHub.connect();
		if (seConecto) {
			laVista.onReady();
		}
		return seConecto;
	}

	/**
	 * Prepara lo que necesita un ingreso a las opciones cuando el agente no está conectado: la
	 * tarjeta y la conexión con el hub, por donde llega la solicitud de autenticación.
	 */
	public void inicialice() {
		inicieSesion(false);
	}

	private void EspereLaTarjeta() {
		try {
			while (!AppState.getInstance().conexionDetenida && CardReaderManager.getInstance().countConnectedReaders() == 0) {
				Thread.sleep(3000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Guarda el slot de la tarjeta, sus certificados y el nombre e identificación del suscriptor.
	 */
	private boolean LeaLaTarjeta() {
		AppState elEstado = AppState.getInstance();
		try {
			Pkcs11Impl laTarjeta = new Pkcs11Impl();
			int[] losSlots = laTarjeta.obtengaLosSlotsConTarjeta();
			if (losSlots.length == 0) {
				return false;
			}
			elEstado.cardSlot = losSlots[0];
			X509Certificate elCertificado = laTarjeta.obtengaElCertificadoDeAutenticacion(losSlots[0]);
			if (elCertificado == null) {
				return false;
			}
			elEstado.authCertificate = elCertificado;
			elEstado.signingCertificate = laTarjeta.obtengaElCertificadoDeFirma(losSlots[0]);
			for (Rdn elAtributo : new LdapName(elCertificado.getSubjectX500Principal().toString()).getRdns()) {
				if (elAtributo.getType().equalsIgnoreCase("CN")) {
					// El nombre común termina con el uso del certificado entre paréntesis.
					elEstado.userName = elAtributo.getValue().toString().replaceAll("\\s*\\(.*\\)$", "");
				} else if (elAtributo.getType().equalsIgnoreCase("SERIALNUMBER")) {
					elEstado.userId = elAtributo.getValue().toString();
				}
			}
			elEstado.cardPresent = true;
			return true;
		} catch (Exception e) {
			logger.error("LeaLaTarjeta: ", e);
			return false;
		}
	}

	private boolean IngreseAlServicio() {
		AppState elEstado = AppState.getInstance();
		SolicitudDeInicioDeSesion laSolicitud = new SolicitudDeInicioDeSesion();
		laSolicitud.identificacion = elEstado.userId;
		laSolicitud.nombre = elEstado.userName;
		try {
			laSolicitud.certificado = Base64.getEncoder().encodeToString(elEstado.authCertificate.getEncoded());
		} catch (Exception e) {
			logger.error("IngreseAlServicio: ", e);
			return false;
		}
		RespuestaDeInicioDeSesion laRespuesta = new SessionServiceClient().inicieLaSesion(laSolicitud);
		if (laRespuesta == null || !laRespuesta.fueExitoso) {
			return false;
		}
		// El token de la sesión identifica al agente ante el hub; solo una autenticación del
		// suscriptor le da una fecha de expiración que acepte ValidadorDeToken.
		elEstado.token = laRespuesta.token;
		return true;
	}
}
