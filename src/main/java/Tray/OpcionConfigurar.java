/*
 * Reads and stores the automatic-start flag as the property inicioAutomatico in a Java properties
 * file at PathHandler's service configuration path. Saving rereads the file first, so other keys
 * already there are kept. Read and write errors are only logged.
 */
package Tray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import Contenedores.Configuracion;

import model.TipoDeInicio;

import org.apache.log4j.Logger;

import validation.PathHandler;

/**
 * Opción Configuración de la bandeja: lee y guarda el modo de inicio en el archivo de
 * configuración.
 */
public class OpcionConfigurar {

	static final Logger logger = Logger.getLogger(OpcionConfigurar.class);

	private static final String LA_PROPIEDAD = "inicioAutomatico";

	public boolean estaAutomaticoSeleccionado() {
		// A missing file, a missing key or any value other than true, ignoring case, gives false.
		return Boolean.parseBoolean(LeaLasPropiedades().getProperty(LA_PROPIEDAD));
	}

	public void guardarConfiguracion(Configuracion laConfiguracion) {
		Properties lasPropiedades = LeaLasPropiedades();
		// Only Automatico stores true; any other start mode stores false.
		lasPropiedades.setProperty(LA_PROPIEDAD, String.valueOf(laConfiguracion.Inicio == TipoDeInicio.Automatico));
		try (FileOutputStream elArchivo = new FileOutputStream(new PathHandler().getServiceConfigPath())) {
			lasPropiedades.store(elArchivo, null);
		} catch (Exception e) {
			logger.error("guardarConfiguracion: ", e);
		}
	}

	private Properties LeaLasPropiedades() {
		Properties lasPropiedades = new Properties();
		File elArchivo = new File(new PathHandler().getServiceConfigPath());
		// A missing file gives empty properties, so reading falls back to manual and saving
		// creates the file.
		if (elArchivo.exists()) {
			try (FileInputStream laEntrada = new FileInputStream(elArchivo)) {
				lasPropiedades.load(laEntrada);
			} catch (Exception e) {
				logger.error("LeaLasPropiedades: ", e);
			}
		}
		return lasPropiedades;
	}
}
