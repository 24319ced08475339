/*
 * Holds a name and an identification string, with no logic.
 */
package Contenedores.validador.firma;

public class Firmante {
	public String nombre;
	public String identificacion;
}
