package Tray.Opciones.RegistrarMovil.FormularioDeCarga;

import Tray.ConsolaControlador;
import Tray.Opciones.FormularioDeMensaje;
import Tray.Opciones.RegistrarMovil.FormularioRegistroMovilListarControlador;

import hubclient.AppState;

import mibedex.movil.MobileServiceClient;

import model.EstadoConexion;

import javafx.stage.Stage;

/**
 * Primer paso del registro de un dispositivo móvil: autentica al suscriptor si no tiene un token
 * activo, obtiene los dispositivos que puede registrar y abre el formulario que los lista.
 */
public class FormularioRegistroMovilCargaDeAutenticacionControlador extends FormularioDeMensaje {

	private static FormularioRegistroMovilCargaDeAutenticacionControlador laInstancia;
	private static boolean inicieLaCarga;

	public FormularioRegistroMovilCargaDeAutenticacionControlador() {
		super("Agente MIBEDEX Ingreso al registro de dispositivo móvil",
				"Obteniendo los dispositivos móviles para registrar. Si se le solicita, confirme la autenticación con su tarjeta.");
	}

	/**
	 * @param inicieLaCarga true para autenticar y listar los dispositivos apenas se muestra; con
	 *            false solo se muestra el formulario.
	 */
	public FormularioRegistroMovilCargaDeAutenticacionControlador(boolean inicieLaCarga) {
		if (laInstancia == null) {
			laInstancia = new FormularioRegistroMovilCargaDeAutenticacionControlador();
		}
		FormularioRegistroMovilCargaDeAutenticacionControlador.inicieLaCarga = inicieLaCarga;
		laInstancia.run();
	}

	@Override
	protected void AlMostrarse(Stage laVentana) {
		if (inicieLaCarga) {
			CargueLosDispositivos(laVentana, "CargaDelRegistroMovil", elToken -> new MobileServiceClient().listDevicesToRegister(elToken),
					FormularioRegistroMovilListarControlador::new);
		}
	}

	@Override
	protected void HabiliteLaOpcion() {
		if (AppState.getInstance().connectionState == EstadoConexion.Conectado) {
			ConsolaControlador.Instancia().HabiliteLaOpcionRegistroMovil();
		}
	}
}
