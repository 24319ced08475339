/*
 * Holds a numeric result code and its detail text, with no logic.
 */
package Contenedores.validador.firma;

public class Revocacion {
	public int resultado;
	public String detalle;
}
