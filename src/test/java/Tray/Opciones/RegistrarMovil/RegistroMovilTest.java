package Tray.Opciones.RegistrarMovil;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import Tray.Opciones.OpcionMovilConElServicio;
import Tray.Opciones.RegistrarMovil.FormularioDeCarga.FormularioRegistroMovilCargaDeAutenticacionControlador;
import hubclient.AppState;

/**
 * El registro de un dispositivo móvil contra el servicio de sustitución: autenticación por el hub,
 * lista de dispositivos, registro del elegido y su resultado.
 */
class RegistroMovilTest extends OpcionMovilConElServicio {

	@Test
	void seAutenticaListaYRegistraElDispositivoElegido() throws Exception {
		AppState.getInstance().mobileRegistrationEnabled = false;
		String elMensaje = elijaElUltimoYCierre(() -> new FormularioRegistroMovilCargaDeAutenticacionControlador(true),
				"Agente MIBEDEX Registro de dispositivo móvil", "Agente MIBEDEX Resultado del registro de dispositivo móvil");
		assertTrue(elMensaje.endsWith("quedó registrado."));
		assertTrue(AppState.getInstance().mobileRegistrationEnabled);
	}
}
