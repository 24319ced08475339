/*
 * Reads the urlDelServicio value from the properties file whose path PathHandler supplies, loading
 * the file again on every call. A missing key yields null, and a file that cannot be opened or
 * parsed passes its exception to the caller.
 */
package validation;

import java.io.FileInputStream;
import java.util.Properties;

public class ServiceUrlReader {
	
	
	public ServiceUrlReader(){
		
	}
	
	public String getServiceUrl() throws Exception{
		
		String laUrlDelServicio = readProperty("urlDelServicio");
		
		return laUrlDelServicio;
	}

	
	private String readProperty(String laPropiedad) throws Exception{
		PathHandler elManejadorDeRutas = new PathHandler();
		Properties lasPropiedades = new Properties();
		String laRutaDelArchivo = elManejadorDeRutas.getServiceConfigPath();
		
		try (FileInputStream elArchivo = new FileInputStream(laRutaDelArchivo)) {
			lasPropiedades.load(elArchivo);
		}

    	String elValorDeLaPropiedad = (String) lasPropiedades.get(laPropiedad);
    	
		return elValorDeLaPropiedad;
	}

	
}
