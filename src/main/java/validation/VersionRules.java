package validation;

/**
 * Compara versiones numéricas separadas por puntos, como 7.2.10 y 7.10.
 */
public class VersionRules {

	/**
	 * True cuando la versión instalada es menor que la mínima; las partes que faltan valen cero.
	 */
	public boolean isOutdated(String laVersionInstalada, String laVersionMinima) {
		String[] lasPartesInstaladas = laVersionInstalada.split("\\.");
		String[] lasPartesMinimas = laVersionMinima.split("\\.");
		for (int i = 0; i < Math.max(lasPartesInstaladas.length, lasPartesMinimas.length); i++) {
			int laInstalada = i < lasPartesInstaladas.length ? Integer.parseInt(lasPartesInstaladas[i].trim()) : 0;
			int laMinima = i < lasPartesMinimas.length ? Integer.parseInt(lasPartesMinimas[i].trim()) : 0;
			if (laInstalada != laMinima) {
				return laInstalada < laMinima;
			}
		}
		return false;
	}
}
