package Tray.Opciones.DesbloqueoPinMovil;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import Tray.Opciones.OpcionMovilConElServicio;
import Tray.Opciones.DesbloqueoPinMovil.FormularioDeCarga.FormularioDesbloqueoMovilCargaDeAutenticacionControlador;
import hubclient.AppState;

/**
 * El desbloqueo del PIN móvil contra el servicio de sustitución: autenticación por el hub,
 * lista de dispositivos, desbloqueo del elegido y su resultado.
 */
class DesbloqueoMovilTest extends OpcionMovilConElServicio {

	@Test
	void seAutenticaListaYDesbloqueaElDispositivoElegido() throws Exception {
		AppState.getInstance().mobileUnlockEnabled = false;
		String elMensaje = elijaElUltimoYCierre(() -> new FormularioDesbloqueoMovilCargaDeAutenticacionControlador(true),
				"Agente MIBEDEX Desbloqueo de PIN móvil", "Agente MIBEDEX Resultado del desbloqueo de PIN móvil");
		assertTrue(elMensaje.startsWith("Se desbloqueó el PIN"));
		assertTrue(AppState.getInstance().mobileUnlockEnabled);
	}
}
