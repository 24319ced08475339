/*
 * Holds a single identification string, with no logic.
 */
package Contenedores.config.requests;

public class ConfigAuthRequest {
	public String identificacion;
}
