/*
 * Holds the agent version as a compile-time string constant.
 */
package Contenedores;

public class InformacionDeVersion {
	public static final String VERSION = "1.0";
}
