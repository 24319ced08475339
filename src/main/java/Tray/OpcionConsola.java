package Tray;

/**
 * Opción Consola de la bandeja: deshabilita su ítem mientras la consola está abierta.
 */
public class OpcionConsola {

	public final MenuDeBandeja.ItemDeMenu elItemDeMenu;

	public OpcionConsola(MenuDeBandeja.ItemDeMenu elItemDeMenu) {
		this.elItemDeMenu = elItemDeMenu;
		elItemDeMenu.setEnabled(false);
		new ConsolaControlador(this);
	}
}
