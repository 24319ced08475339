/*
 * Entry point and tray view of the agent. main checks that PKCS#11 is present, starts the JavaFX
 * toolkit, installs the tray icon on the AWT event thread and, in automatic start mode, launches
 * the login thread. Each top-level menu item is kept by its label as an ItemDeMenu setter, so
 * enabling code works the same for the AWT and Swing menus. As the ClientView of the hub and the
 * session coordinators, it records connection state in AppState, toggles Conectar, Desconectar and
 * Mi Cuenta, shows balloons and opens the confirmation windows for sign and authentication
 * requests.
 */
package Tray;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import Contenedores.Solicitud;
import Contenedores.TipoDeDesconexion;

import Notificaciones.ConfirmacionDeAutenticacionControlador;
import Notificaciones.ConfirmacionDeFirmaControlador;
import Notificaciones.Mensajes;
import Notificaciones.Notificador;
import Notificaciones.SignatureRequester;
import Notificaciones.SolicitanteDeAutenticacion;

import Sesiones.CoordinadorDeCierreDeSesion;

import hubclient.AppState;
import hubclient.ClientView;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import model.DisconnectionType;
import model.EstadoConexion;
import model.TipoDeInicio;

import utilidades.UtilidadSistemaOperativo;

import validation.RequirementsValidator;
import validation.ValidationResult;

/**
 * El programa de la bandeja: el ícono con su menú y la vista que el hub y los coordinadores de
 * sesión llaman. Linux usa un menú de Swing y los demás sistemas uno de AWT.
 */
public class MenuDeBandeja implements ClientView {

	/**
	 * Shared instance, created on the first Instancia call; session coordinators built without a
	 * view report to it.
	 */
	public static MenuDeBandeja laInstancia;

	/** Lo que la bandeja necesita de un ítem de AWT o de Swing. */
	public interface ItemDeMenu {
		void setEnabled(boolean habilitado);
	}

	/**
	 * Computed once and used to choose the menu type; ConfiguracionControlador and the help option
	 * also read it.
	 */
	public final boolean EsLinux = UtilidadSistemaOperativo.esLinux();
	/**
	 * Set only when the Swing menu is built and null elsewhere; ConfiguracionControlador hands it
	 * to OpcionConfigurarLinux.
	 */
	JMenuItem laOpcionConfiguracionLinux;
	/**
	 * Holds only the labels of LAS_OPCIONES, so the help items cannot be enabled or disabled by
	 * name.
	 */
	private final Map<String, ItemDeMenu> lasOpciones = new HashMap<>();
	/**
	 * Holds only the Ayuda submenu, for enabling or disabling it as a whole.
	 */
	private final Map<String, ItemDeMenu> losMenus = new HashMap<>();
	/**
	 * These labels are the map keys and also the switch cases in EjecuteLaOpcion, so renaming one
	 * means changing both.
	 */
	private static final String[] LAS_OPCIONES = { "Consola", "Conectar", "Desconectar", "Configuración", "Mi Cuenta" };
	/**
	 * Ayuda has its own case in EjecuteLaOpcion; Acerca de has none and falls to the default
	 * branch.
	 */
	private static final String[] LAS_OPCIONES_DE_AYUDA = { "Ayuda", "Acerca de" };

	public static MenuDeBandeja Instancia() {
		if (laInstancia == null) {
			laInstancia = new MenuDeBandeja();
		}
		return laInstancia;
	}

	public static void main(String[] args) throws Exception {
		// The check runs before any window or icon exists, and a failure ends the process with
		// status 1.
		if (!new RequirementsValidator().checkEnvironment()) {
			JOptionPane.showMessageDialog(null, "No se puede ejecutar el Servicio de Firma Digital porque no se encontró la librería de PKCS#11.");
			System.exit(1);
		}
		// Inicia JavaFX desde AWT para que las ventanas y la consola puedan usar Platform.runLater.
		new JFXPanel();
		// Keeps the JavaFX runtime alive after its last window closes, so the tray can open more
		// windows later.
		Platform.setImplicitExit(false);
		MenuDeBandeja laBandeja = Instancia();
		// invokeAndWait builds the icon on the AWT thread and waits, so the menu maps are filled
		// before the login thread can call the view.
		EventQueue.invokeAndWait(laBandeja::AgregueElIcono);
		// Automatic only when the stored property parses as true; a missing file or key means
		// manual.
		boolean esAutomatico = new OpcionConfigurar().estaAutomaticoSeleccionado();
		AppState.getInstance().startMode = esAutomatico ? TipoDeInicio.Automatico : TipoDeInicio.Manual;
		if (esAutomatico) {
			// In automatic mode HiloDeConexion waits for a card reader before checking the
			// requirements.
			new HiloDeConexion(laBandeja).start();
		}
	}

	private void AgregueElIcono() {
		Image laImagen = Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("Recursos/Logo-Firma-Digital.png"));
		TrayIcon elIcono = new TrayIcon(laImagen, "Agente MIBEDEX");
		elIcono.setImageAutoSize(true);
		if (EsLinux) {
			AgregueElMenuLinux(elIcono);
		} else {
			AgregueElMenu(elIcono);
		}
		try {
			// Fails when the platform has no system tray, and then the agent shows a message and
			// exits with status 1.
			SystemTray.getSystemTray().add(elIcono);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "No es posible mostrar el Agente MIBEDEX en la bandeja del sistema.");
			System.exit(1);
		}
		// Starts disconnected: Conectar enabled, Desconectar and Mi Cuenta disabled.
		ActualiceLasOpciones(EstadoConexion.Desconectado);
	}

	private void AgregueElMenu(TrayIcon elIcono) {
		PopupMenu elMenu = new PopupMenu();
		for (String elNombre : LAS_OPCIONES) {
			MenuItem elItem = new MenuItem(elNombre);
			// The handler receives both the item's setter and the item itself, so a controller can
			// get the concrete AWT item.
			elItem.addActionListener(e -> EjecuteLaOpcion(elNombre, elItem::setEnabled, elItem));
			// ItemDeMenu has a single method, so the method reference serves as its
			// implementation.
			lasOpciones.put(elNombre, elItem::setEnabled);
			elMenu.add(elItem);
		}
		Menu laAyuda = new Menu("Ayuda");
		for (String elNombre : LAS_OPCIONES_DE_AYUDA) {
			MenuItem elItem = new MenuItem(elNombre);
			elItem.addActionListener(e -> EjecuteLaOpcion(elNombre, elItem::setEnabled, elItem));
			laAyuda.add(elItem);
		}
		losMenus.put("Ayuda", laAyuda::setEnabled);
		elMenu.add(laAyuda);
		elIcono.setPopupMenu(elMenu);
	}

	/**
	 * El ícono de la bandeja solo admite menús de AWT; el de Swing se muestra al hacer clic, sobre
	 * una ventana sin bordes que se oculta al cerrar el menú.
	 */
	private void AgregueElMenuLinux(TrayIcon elIcono) {
		// TrayIcon accepts only an AWT PopupMenu, so this Swing menu is shown by hand from the
		// mouse listener.
		JPopupMenu elMenu = new JPopupMenu();
		for (String elNombre : LAS_OPCIONES) {
			JMenuItem elItem = new JMenuItem(elNombre);
			elItem.addActionListener(e -> EjecuteLaOpcion(elNombre, elItem::setEnabled, elItem));
			lasOpciones.put(elNombre, elItem::setEnabled);
			elMenu.add(elItem);
			if (elNombre.equals("Configuración")) {
				laOpcionConfiguracionLinux = elItem;
			}
		}
		JMenu laAyuda = new JMenu("Ayuda");
		for (String elNombre : LAS_OPCIONES_DE_AYUDA) {
			JMenuItem elItem = new JMenuItem(elNombre);
			elItem.addActionListener(e -> EjecuteLaOpcion(elNombre, elItem::setEnabled, elItem));
			laAyuda.add(elItem);
		}
		losMenus.put("Ayuda", laAyuda::setEnabled);
		elMenu.add(laAyuda);

		// The undecorated dialog is the invoker the JPopupMenu needs; it is shown at the click
		// point and hidden when the menu closes.
		JDialog elAncla = new JDialog();
		elAncla.setUndecorated(true);
		elMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				elAncla.setVisible(false);
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				elAncla.setVisible(false);
			}
		});
		elIcono.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Moving the anchor to the pointer and showing the menu at 0,0 puts the menu's
				// corner where the user clicked.
				elAncla.setLocation(e.getXOnScreen(), e.getYOnScreen());
				elAncla.setVisible(true);
				elMenu.show(elAncla.getContentPane(), 0, 0);
			}
		});
	}

	/**
	 * laOpcion wraps the item's setEnabled; elItem is the raw item, used to pick the Swing or AWT
	 * constructor of the controllers.
	 */
	private void EjecuteLaOpcion(String elNombre, ItemDeMenu laOpcion, Object elItem) {
		switch (elNombre) {
		case "Consola":
			new OpcionConsola(laOpcion);
			break;
		case "Conectar":
			// Each click starts a new thread, so waiting for the card, PKCS#11 and network calls
			// stay off the UI thread.
			new HiloDeConexion(this).start();
			break;
		case "Desconectar":
			// Runs on its own thread and passes the current token, so closing the session also
			// clears that token and its expiry.
			new Thread(() -> new CoordinadorDeCierreDeSesion().cierreLaSesion(AppState.getInstance().token)).start();
			break;
		case "Configuración":
			new ConfiguracionControlador().MuestreElFormulario();
			break;
		case "Mi Cuenta":
			// The item is disabled before its controller opens, which keeps a second form from
			// opening.
			laOpcion.setEnabled(false);
			if (elItem instanceof JMenuItem) {
				new MiCuentaControlador((JMenuItem) elItem);
			} else {
				new MiCuentaControlador((MenuItem) elItem);
			}
			break;
		case "Ayuda":
			new AyudaControlador(EsLinux);
			break;
		// Only Acerca de reaches here, since every other registered label has a case.
		default:
			laOpcion.setEnabled(false);
			if (elItem instanceof JMenuItem) {
				new FormularioAcercaDeControlador((JMenuItem) elItem);
			} else {
				new FormularioAcercaDeControlador((MenuItem) elItem);
			}
		}
	}

	/**
	 * For example, Conectado turns Conectar off and Desconectar and Mi Cuenta on, and any other
	 * state does the reverse; Consola and Configuración are left alone.
	 */
	private void ActualiceLasOpciones(EstadoConexion elEstado) {
		boolean estaConectado = elEstado == EstadoConexion.Conectado;
		HabiliteOInhabilite(lasOpciones, "Conectar", !estaConectado);
		HabiliteOInhabilite(lasOpciones, "Desconectar", estaConectado);
		HabiliteOInhabilite(lasOpciones, "Mi Cuenta", estaConectado);
	}

	public void HabiliteLaOpcion(String elNombre) {
		HabiliteOInhabilite(lasOpciones, elNombre, true);
	}

	public void DeshabiliteLaOpcion(String elNombre) {
		HabiliteOInhabilite(lasOpciones, elNombre, false);
	}

	public void HabiliteElMenu(String elNombre) {
		HabiliteOInhabilite(losMenus, elNombre, true);
	}

	public void DeshabiliteElMenu(String elNombre) {
		HabiliteOInhabilite(losMenus, elNombre, false);
	}

	/**
	 * An unregistered name is ignored, such as a help item or any label before the menu is built.
	 */
	private void HabiliteOInhabilite(Map<String, ItemDeMenu> lasEntradas, String elNombre, boolean habilitado) {
		ItemDeMenu laEntrada = lasEntradas.get(elNombre);
		if (laEntrada != null) {
			laEntrada.setEnabled(habilitado);
		}
	}

	@Override
	public void onStart() {
		// Disabling Conectar before connecting keeps a second login from starting while this one
		// runs.
		DeshabiliteLaOpcion("Conectar");
	}

	@Override
	public void onReady() {
		AppState.getInstance().hubConnected = true;
	}

	@Override
	public void onStop() {
		AppState.getInstance().hubConnected = false;
	}

	/**
	 * Guarda el estado, actualiza el menú y la consola abierta, y avisa con un globo. Una sesión
	 * cerrada por el hub ofrece reconectarse.
	 */
	@Override
	public void onStateChanged(EstadoConexion elEstado, TipoDeDesconexion laDesconexion) {
		// The state is stored first, so the console check and other readers of AppState see the
		// new value.
		AppState.getInstance().connectionState = elEstado;
		ActualiceLasOpciones(elEstado);
		ConsolaControlador laConsola = ConsolaControlador.Instancia();
		// The console is refreshed on the JavaFX thread only when its stage exists.
		if (laConsola.stage != null) {
			Platform.runLater(laConsola::VerifiqueElEstadoDelAgente);
		}
		if (elEstado == EstadoConexion.Conectado) {
			Notificador.mostrar(Mensajes.mensajeSesionIniciada());
		} else if (elEstado == EstadoConexion.Desconectado) {
			// laDesconexion is read only for Desconectado, so it must be non-null in that case.
			int elTipo = laDesconexion.getTipoDeDesconexion();
			// Hub-side closes, by a new login elsewhere or by inactivity, offer reconnection; any
			// other disconnection only shows a message.
			if (elTipo == DisconnectionType.DESCONEXION_POR_NUEVO_INICIO.getValue() || elTipo == DisconnectionType.DESCONEXION_POR_INACTIVIDAD.getValue()) {
				new BalloonReconectarControlador(laDesconexion.getMensajeDesconexion(), this);
			} else {
				Notificador.mostrar(Mensajes.mensajeSesionCerrada());
			}
		}
	}

	@Override
	public void showSignRequest(Solicitud laSolicitud) {
		// The logo must be valid Base64, or the decoder throws to the caller; the
		// SignatureRequester constructor marks AppState as signing.
		new ConfirmacionDeFirmaControlador(laSolicitud, Base64.getDecoder().decode(laSolicitud.Logo), new SignatureRequester());
	}

	@Override
	public void showAuthRequest(Solicitud laSolicitud) {
		// Constructing SolicitanteDeAutenticacion marks AppState as authenticating.
		new ConfirmacionDeAutenticacionControlador(laSolicitud, Base64.getDecoder().decode(laSolicitud.Logo), new SolicitanteDeAutenticacion());
	}

	/**
	 * Cierra la ventana de firma o de autenticación de esa solicitud, si es la que está abierta.
	 */
	@Override
	public void closeSignWindows(int elIdSolicitud) {
		// Both confirmation controllers keep their open request and scene statically; the check
		// runs on the JavaFX thread and hides only the window whose request id matches.
		Platform.runLater(() -> {
			if (ConfirmacionDeFirmaControlador.laSolicitud != null && ConfirmacionDeFirmaControlador.laSolicitud.IdDeLaSolicitud == elIdSolicitud) {
				ConfirmacionDeFirmaControlador.scene.getWindow().hide();
			}
			if (ConfirmacionDeAutenticacionControlador.laSolicitud != null && ConfirmacionDeAutenticacionControlador.laSolicitud.IdDeLaSolicitud == elIdSolicitud) {
				ConfirmacionDeAutenticacionControlador.scene.getWindow().hide();
			}
		});
	}

	@Override
	public void onReconnecting() {
		Notificador.mostrar(Mensajes.mensajeReconectando());
	}

	@Override
	public void onDisconnected() {
		Notificador.mostrar(Mensajes.mensajeSinConfiguracion());
	}

	@Override
	public void onSessionTaken() {
		new BalloonReconectarControlador(getNewSessionMessage(), this);
	}

	@Override
	public void showRequirementErrors(ArrayList<ValidationResult> losResultadosDeLaValidacion) {
		StringBuilder losMensajes = new StringBuilder();
		for (ValidationResult elResultado : losResultadosDeLaValidacion) {
			if (!elResultado.passed) {
				// Only failed requirements are joined, one per line; two failures A and B give
				// "A\nB".
				losMensajes.append(losMensajes.length() > 0 ? "\n" : "").append(elResultado.message);
			}
		}
		// When every result passed, the text shown is empty.
		Notificador.mostrar(losMensajes.toString());
	}

	@Override
	public void onInactivityLogout() {
		new BalloonReconectarControlador(getInactivityMessage(), this);
	}

	@Override
	public void onSignNotCompleted() {
		Notificador.mostrar(Mensajes.mensajeFirmaNoRealizada());
	}

	@Override
	public String getNewSessionMessage() {
		return Mensajes.mensajeNuevaSesion();
	}

	@Override
	public String getInactivityMessage() {
		return Mensajes.mensajeInactividad();
	}

	@Override
	public void onSignTimeoutCheck() {
		Notificador.mostrar(Mensajes.mensajeFirmaNoRealizada());
	}
}
