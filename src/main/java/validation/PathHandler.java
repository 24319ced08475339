package validation;

import java.io.File;

import utilidades.UtilidadSistemaOperativo;

/**
 * Rutas de los archivos que el agente lee de la carpeta pública.
 */
public class PathHandler {

	public String getServiceConfigPath() {
		return UtilidadSistemaOperativo.getPublicDirectory() + File.separator + "config.properties";
	}

	/** Certificado del servicio, en formato X.509. */
	public String getServiceCertificatePath() {
		return UtilidadSistemaOperativo.getPublicDirectory() + File.separator + "servicio.cer";
	}
}
