/*
 * Reads the hub address from the properties file at the path given by PathHandler, and hands the
 * service address to ServiceUrlReader. A missing, unreadable or blank hub entry always ends in
 * UrlNotFoundException.
 */
package Configuracion;

import java.io.FileInputStream;
import java.util.Properties;

import validation.PathHandler;
import validation.ServiceUrlReader;

/**
 * Lee las direcciones del hub y del servicio de la copia pública de config.properties.
 */
public class ConfigurationRepository {

	public String getHubUrl() throws UrlNotFoundException {
		Properties lasPropiedades = new Properties();
		try (FileInputStream elArchivo = new FileInputStream(new PathHandler().getServiceConfigPath())) {
			lasPropiedades.load(elArchivo);
		} catch (Exception e) {
			// Any read failure, a missing file included, is rethrown with only its message kept.
			// The original exception is not attached as the cause.
			throw new UrlNotFoundException("No se pudo leer el archivo de configuración: " + e.getMessage());
		}
		String laUrl = lasPropiedades.getProperty("urlDelHub");
		if (laUrl == null || laUrl.trim().isEmpty()) {
			throw new UrlNotFoundException("El archivo de configuración no tiene urlDelHub.");
		}
		// Surrounding spaces are stripped. A value made only of spaces was already rejected above.
		return laUrl.trim();
	}

	public String getServiceUrl() throws Exception {
		return new ServiceUrlReader().getServiceUrl();
	}
}
