/*
 * Fixes the running operating system once, when the class loads.
 */
package util;

import utilidades.UtilidadSistemaOperativo;

/**
 * Sistema operativo en que corre el agente.
 */
public class SystemInfo {

	public enum SistemaOperativo {
		windows, linux, mac
	}

	/**
	 * Windows is checked first, then Mac; any other name becomes linux.
	 */
	public static final SistemaOperativo operatingSystem = UtilidadSistemaOperativo.esWindows() ? SistemaOperativo.windows
			: UtilidadSistemaOperativo.esMac() ? SistemaOperativo.mac : SistemaOperativo.linux;
}
