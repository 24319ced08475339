/*
 * Asks dpkg-query for the installed version of the idprotectclient package and returns it in a
 * VersionResult.
 */
package validation;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Consulta al gestor de paquetes de Linux la versión instalada del componente de firma.
 */
public class IdProtectVersionChecker {

	private static final String PAQUETE_DEL_COMPONENTE = "idprotectclient";

	public VersionResult checkVersion() {
		VersionResult elResultado = new VersionResult();
		try {
			Process elProceso = new ProcessBuilder("dpkg-query", "-W", "-f=${Version}", PAQUETE_DEL_COMPONENTE).start();
			try (BufferedReader laSalida = new BufferedReader(new InputStreamReader(elProceso.getInputStream()))) {
				elResultado.version = laSalida.readLine();
			}
			// Success needs exit code zero and a first output line; version can still hold text
			// when success is false.
			elResultado.success = elProceso.waitFor() == 0 && elResultado.version != null;
		} catch (Exception e) {
			elResultado.success = false;
		}
		return elResultado;
	}
}
