/*
 * Unlocks the PIN of one mobile device and shows the outcome in a message window. The public
 * constructor stores the device id in a static field and calls run() on a single shared instance,
 * which is created on first use. Once the window is shown, AlMostrarse calls the mobile service
 * with the current token on another thread. Cerrar re-enables the console's mobile-unlock option
 * only while the connection state is Conectado.
 */
package Tray.Opciones.DesbloqueoPinMovil.FormularioDeCarga;

import Tray.ConsolaControlador;
import Tray.Opciones.FormularioDeMensaje;

import hubclient.AppState;

import mibedex.movil.MobileServiceClient;

import model.EstadoConexion;

import javafx.stage.Stage;

/**
 * Último paso del desbloqueo del PIN móvil: desbloquea el PIN del dispositivo elegido en la lista con
 * el token del suscriptor y muestra el resultado.
 */
public class FormularioDesbloqueoMovilCargaDeDocumentoControlador extends FormularioDeMensaje {

	private static FormularioDesbloqueoMovilCargaDeDocumentoControlador laInstancia;
	/**
	 * Set by the public constructor before run(), then read on the JavaFX thread when the window
	 * is shown.
	 */
	private static int elIdDispositivoMovil;

	public FormularioDesbloqueoMovilCargaDeDocumentoControlador() {
		super("Agente MIBEDEX Resultado del desbloqueo de PIN móvil", "Desbloqueando el PIN del dispositivo móvil...");
	}

	public FormularioDesbloqueoMovilCargaDeDocumentoControlador(int elIdDispositivoMovil) {
		if (laInstancia == null) {
			laInstancia = new FormularioDesbloqueoMovilCargaDeDocumentoControlador();
		}
		FormularioDesbloqueoMovilCargaDeDocumentoControlador.elIdDispositivoMovil = elIdDispositivoMovil;
		laInstancia.run();
	}

	@Override
	protected void AlMostrarse(Stage laVentana) {
		// Copied into a local so that a later constructor call, which overwrites the static field,
		// cannot change the id this request sends.
		int elId = elIdDispositivoMovil;
		// When the service's mensaje is null or empty, one of these two texts is shown instead,
		// chosen by fueExitoso.
		MuestreElResultado(laVentana, "DesbloqueoMovil", elToken -> new MobileServiceClient().unlockPin(elToken, elId),
				"El PIN del dispositivo móvil fue desbloqueado.", "No fue posible desbloquear el PIN del dispositivo móvil.");
	}

	@Override
	protected void HabiliteLaOpcion() {
		if (AppState.getInstance().connectionState == EstadoConexion.Conectado) {
			ConsolaControlador.Instancia().HabiliteLaOpcionDesbloqueoMovil();
		}
	}
}
