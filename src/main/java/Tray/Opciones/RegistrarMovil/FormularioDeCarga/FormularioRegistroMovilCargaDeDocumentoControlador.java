/*
 * Registers one chosen mobile device and shows the outcome in a message window. The public
 * constructor stores the device id in a static field and calls run() on a single shared instance,
 * which is created on first use. Once the window is shown, AlMostrarse calls the mobile service
 * with the current token on another thread. Cerrar re-enables the console's mobile-registration
 * option only while the connection state is Conectado.
 */
package Tray.Opciones.RegistrarMovil.FormularioDeCarga;

import Tray.ConsolaControlador;
import Tray.Opciones.FormularioDeMensaje;

import hubclient.AppState;

import mibedex.movil.MobileServiceClient;

import model.EstadoConexion;

import javafx.stage.Stage;

/**
 * Último paso del registro de un dispositivo móvil: registra el dispositivo elegido en la lista con
 * el token del suscriptor y muestra el resultado.
 */
public class FormularioRegistroMovilCargaDeDocumentoControlador extends FormularioDeMensaje {

	private static FormularioRegistroMovilCargaDeDocumentoControlador laInstancia;
	/**
	 * Set by the public constructor before run(), then read on the JavaFX thread when the window
	 * is shown.
	 */
	private static int elIdDispositivoMovil;

	public FormularioRegistroMovilCargaDeDocumentoControlador() {
		super("Agente MIBEDEX Resultado del registro de dispositivo móvil", "Registrando el dispositivo móvil...");
	}

	public FormularioRegistroMovilCargaDeDocumentoControlador(int elIdDispositivoMovil) {
		if (laInstancia == null) {
			laInstancia = new FormularioRegistroMovilCargaDeDocumentoControlador();
		}
		FormularioRegistroMovilCargaDeDocumentoControlador.elIdDispositivoMovil = elIdDispositivoMovil;
		laInstancia.run();
	}

	@Override
	protected void AlMostrarse(Stage laVentana) {
		// Copied into a local so that a later constructor call cannot change the id this
		// registration sends.
		int elId = elIdDispositivoMovil;
		// An empty or null mensaje from the service falls back to one of these texts, chosen by
		// fueExitoso.
		MuestreElResultado(laVentana, "RegistroMovil", elToken -> new MobileServiceClient().registerDevice(elToken, elId),
				"El dispositivo móvil fue registrado.", "No fue posible registrar el dispositivo móvil.");
	}

	@Override
	protected void HabiliteLaOpcion() {
		if (AppState.getInstance().connectionState == EstadoConexion.Conectado) {
			ConsolaControlador.Instancia().HabiliteLaOpcionRegistroMovil();
		}
	}
}
