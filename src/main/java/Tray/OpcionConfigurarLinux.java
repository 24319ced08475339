package Tray;

import javax.swing.JMenuItem;

/**
 * Opción Configuración del menú de Linux; el formulario rehabilita su ítem al cancelar.
 */
public class OpcionConfigurarLinux extends OpcionConfigurar {

	public final JMenuItem menuItem;

	public OpcionConfigurarLinux(JMenuItem menuItem) {
		this.menuItem = menuItem;
	}
}
