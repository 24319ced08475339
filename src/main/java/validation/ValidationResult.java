package validation;

/**
 * Resultado de revisar un requisito: si se cumplió y el mensaje que se muestra cuando no.
 */
public class ValidationResult {
	public boolean passed;
	public String message;
}
