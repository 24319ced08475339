package Tray.Opciones;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import Tray.Opciones.Autenticacion.AgenteDePrueba;
import Tray.VentanasFx;
import hubclient.AppState;

/**
 * Ayuda de las pruebas de las opciones móviles contra el servicio de sustitución: conecta el agente
 * y recorre la opción desde su ventana de ingreso (autenticación por el hub, confirmada en la
 * bandeja) hasta el resultado.
 */
public abstract class OpcionMovilConElServicio {

	@BeforeAll
	static void conecte() throws Exception {
		AgenteDePrueba.conecte();
	}

	@AfterAll
	static void desconecte() throws Exception {
		AgenteDePrueba.desconecte();
	}

	/**
	 * Sin token activo abre la opción, elige el último dispositivo de laLista con la flecha tras un
	 * clic en el primero, espera el mensaje de la ventana elResultado, que nombra ese dispositivo,
	 * pulsa su Cerrar y devuelve ese mensaje.
	 */
	protected static String elijaElUltimoYCierre(Runnable abraLaOpcion, String laLista, String elResultado) throws Exception {
		AppState.getInstance().fechaDeExpiracionDelToken = null;
		abraLaOpcion.run();
		AgenteDePrueba.confirmeLaPendiente();
		String elNombre = AgenteDePrueba.elijaElUltimo(AgenteDePrueba.espere(laLista));
		Stage laVentana = VentanasFx.espereLaVentana(elResultado);
		String elMensaje = AgenteDePrueba.espereElMensaje(laVentana);
		assertTrue(elMensaje.contains(elNombre), elMensaje);
		AgenteDePrueba.pulse(laVentana.getScene().lookup(".button"));
		return elMensaje;
	}
}
