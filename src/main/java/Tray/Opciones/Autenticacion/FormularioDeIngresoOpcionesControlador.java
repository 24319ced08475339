package Tray.Opciones.Autenticacion;

import Sesiones.CoordinadorDeAutenticacion;

import Tray.ConsolaControlador;
import Tray.Opciones.FormularioDeMensaje;

import hubclient.AppState;

import model.operation.OperationType;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Formulario que se muestra mientras el suscriptor se autentica para abrir la opción que eligió en
 * la consola (AppState.operationType). Al autenticarse, la consola lo cierra y abre esa opción; si
 * falla muestra el mensaje, y Cerrar cancela la espera y habilita otra vez la opción en la consola.
 */
public class FormularioDeIngresoOpcionesControlador extends FormularioDeMensaje {

	/** La consola se sincroniza con esta instancia y oculta este stage al cerrar el formulario. */
	public static FormularioDeIngresoOpcionesControlador laInstancia;
	public static Stage stage;

	private static boolean inicieLaAutenticacion;

	public FormularioDeIngresoOpcionesControlador() {
		super("Agente MIBEDEX Ingreso a las opciones", "Confirme la autenticación con su tarjeta en la ventana de confirmación que se mostrará.");
	}

	/**
	 * @param inicieLaAutenticacion true para autenticar al suscriptor apenas se muestra; con false
	 *            solo se muestra el formulario.
	 */
	public FormularioDeIngresoOpcionesControlador(boolean inicieLaAutenticacion) {
		if (laInstancia == null) {
			laInstancia = new FormularioDeIngresoOpcionesControlador();
		}
		FormularioDeIngresoOpcionesControlador.inicieLaAutenticacion = inicieLaAutenticacion;
		laInstancia.run();
	}

	/**
	 * Autentica en otro hilo; la ventana de confirmación llega por el hub mientras tanto.
	 */
	@Override
	protected void AlMostrarse(Stage laVentana) {
		stage = laVentana;
		if (inicieLaAutenticacion) {
			Autentique(laVentana, CoordinadorDeAutenticacion::autentique, "IngresoALasOpciones", () -> {
				ConsolaControlador.Instancia().CierreElFormularioDeIngresoALasOpcionesSiEstaAbierto();
				Platform.runLater(() -> ConsolaControlador.Instancia().AbraLaOpcionSeleccionadaPorAutenticacion());
			});
		}
	}

	@Override
	protected void HabiliteLaOpcion() {
		if (AppState.getInstance().operationType == OperationType.FIRMA) {
			ConsolaControlador.Instancia().HabiliteLaOpcionDeFirma();
		} else if (AppState.getInstance().operationType == OperationType.VALIDACION) {
			ConsolaControlador.Instancia().HabiliteLaOpcionDeValidacion();
		}
	}
}
