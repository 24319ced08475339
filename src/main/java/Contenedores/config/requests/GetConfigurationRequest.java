/*
 * Holds a single token string, with no logic.
 */
package Contenedores.config.requests;

public class GetConfigurationRequest {
	public String token;
}
