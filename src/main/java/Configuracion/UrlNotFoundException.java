package Configuracion;

/**
 * El archivo de configuración no tiene la dirección pedida.
 */
public class UrlNotFoundException extends Exception {
	public UrlNotFoundException(String mensaje) {
		super(mensaje);
	}
}
