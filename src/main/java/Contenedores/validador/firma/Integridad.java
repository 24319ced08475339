/*
 * Holds a validity flag and its detail text, with no logic.
 */
package Contenedores.validador.firma;

public class Integridad {
	public boolean esValida;
	public String detalle;
}
