package validation;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Lee del archivo de configuración la versión mínima del componente de firma.
 */
public class ServiceVersionReader {

	public String getRequiredVersion() throws Exception {
		Properties lasPropiedades = new Properties();
		try (FileInputStream elArchivo = new FileInputStream(new PathHandler().getServiceConfigPath())) {
			lasPropiedades.load(elArchivo);
		}
		return lasPropiedades.getProperty("versionMinimaDelComponente");
	}
}
