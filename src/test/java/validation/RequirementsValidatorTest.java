package validation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class RequirementsValidatorTest {

	/**
	 * El token se enlaza en la ruta de la arquitectura de esta máquina; con la otra arquitectura
	 * la ruta revisada no tiene librería, como en un equipo sin la tarjeta instalada.
	 */
	@Test
	void elLectorYElDriverSeCumplenConLaTarjetaYFallanSinElla() {
		ArrayList<ValidationResult> losResultados = new RequirementsValidator().collectRequirements();
		assertTrue(losResultados.get(0).passed, "lector");
		assertTrue(losResultados.get(2).passed, "driver");

		String laArquitectura = System.getProperty("os.arch");
		System.setProperty("os.arch", "amd64".equals(laArquitectura) ? "x86" : "amd64");
		try {
			losResultados = new RequirementsValidator().collectRequirements();
			assertFalse(losResultados.get(0).passed, "lector");
			assertFalse(losResultados.get(2).passed, "driver");
		} finally {
			System.setProperty("os.arch", laArquitectura);
		}
	}
}
