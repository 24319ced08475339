/*
 * Holds a numeric result code and a message, with no logic.
 */
package Contenedores.validador.firma;

public class GarantiaValidezEnElTiempo {
	public int resultado;
	public String mensaje;
}
