package utilidades;

import java.io.File;

import hubclient.AppState;

/**
 * Datos del sistema operativo y de las carpetas que usa el agente.
 */
public class UtilidadSistemaOperativo {

	public static String nombre() {
		return System.getProperty("os.name");
	}

	public static boolean esWindows() {
		return nombre().toLowerCase().contains("windows");
	}

	public static boolean esMac() {
		return nombre().toLowerCase().contains("os x");
	}

	public static boolean esLinux() {
		return nombre().toLowerCase().contains("linux");
	}

	/** Windows muestra los textos de las ventanas con la fuente mediana. */
	public static boolean requiereFuenteMediana() {
		return esWindows();
	}

	/** Mac OS muestra los textos de las ventanas con la fuente grande. */
	public static boolean requiereFuenteGrande() {
		return esMac();
	}

	/** Linux muestra los textos de las ventanas con la fuente pequeña. */
	public static boolean requiereFuentePequena() {
		return esLinux();
	}

	public static String getArchitecture() {
		return System.getProperty("os.arch");
	}

	/**
	 * Carpeta pública del agente, bajo la carpeta del usuario; se crea si no existe.
	 */
	public static String getPublicDirectory() {
		File laCarpeta = new File(System.getProperty("user.home"), ".mibedex");
		laCarpeta.mkdirs();
		return laCarpeta.getPath();
	}

	/**
	 * Carpeta desde donde se ejecuta el agente, que contiene el config.properties de la instalación.
	 */
	public static String getInstallDirectory() {
		return AppState.getInstance().executionPath;
	}

	public static String getSystemDirectory() {
		return System.getenv("SystemRoot") + File.separator + "System32";
	}
}
