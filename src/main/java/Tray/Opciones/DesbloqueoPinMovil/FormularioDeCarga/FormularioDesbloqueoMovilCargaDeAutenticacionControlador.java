package Tray.Opciones.DesbloqueoPinMovil.FormularioDeCarga;

import Tray.ConsolaControlador;
import Tray.Opciones.DesbloqueoPinMovil.FormularioDesbloqueoMovilListarControlador;
import Tray.Opciones.FormularioDeMensaje;

import hubclient.AppState;

import mibedex.movil.MobileServiceClient;

import model.EstadoConexion;

import javafx.stage.Stage;

/**
 * Primer paso del desbloqueo del PIN de un dispositivo móvil: autentica al suscriptor si no tiene
 * un token activo, obtiene los dispositivos con el PIN bloqueado y abre el formulario que los lista.
 */
public class FormularioDesbloqueoMovilCargaDeAutenticacionControlador extends FormularioDeMensaje {

	private static FormularioDesbloqueoMovilCargaDeAutenticacionControlador laInstancia;
	private static boolean inicieLaCarga;

	public FormularioDesbloqueoMovilCargaDeAutenticacionControlador() {
		super("Agente MIBEDEX Ingreso al desbloqueo de PIN móvil",
				"Obteniendo los dispositivos móviles con el PIN bloqueado. Si se le solicita, confirme la autenticación con su tarjeta.");
	}

	/**
	 * @param inicieLaCarga true para autenticar y listar los dispositivos apenas se muestra; con
	 *            false solo se muestra el formulario.
	 */
	public FormularioDesbloqueoMovilCargaDeAutenticacionControlador(boolean inicieLaCarga) {
		if (laInstancia == null) {
			laInstancia = new FormularioDesbloqueoMovilCargaDeAutenticacionControlador();
		}
		FormularioDesbloqueoMovilCargaDeAutenticacionControlador.inicieLaCarga = inicieLaCarga;
		laInstancia.run();
	}

	@Override
	protected void AlMostrarse(Stage laVentana) {
		if (inicieLaCarga) {
			CargueLosDispositivos(laVentana, "CargaDelDesbloqueoMovil", elToken -> new MobileServiceClient().listDevicesToUnlock(elToken),
					FormularioDesbloqueoMovilListarControlador::new);
		}
	}

	@Override
	protected void HabiliteLaOpcion() {
		if (AppState.getInstance().connectionState == EstadoConexion.Conectado) {
			ConsolaControlador.Instancia().HabiliteLaOpcionDesbloqueoMovil();
		}
	}
}
