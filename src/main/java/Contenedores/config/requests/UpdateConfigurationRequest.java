/*
 * Holds a token and one boolean flag, with no logic.
 */
package Contenedores.config.requests;

public class UpdateConfigurationRequest {
	public String token;
	public boolean inicioAutomatico;
}
