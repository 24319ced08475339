/*
 * Unit tests for four helpers: the size calculator and its text form, the countdown clock with its
 * warning window, numeric version comparison, and the token check that reads the expiry date from
 * the shared AppState singleton.
 */
package utilidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import hubclient.AppState;
import validation.VersionRules;

class UtilidadesTest {

	@Test
	void elTamanoSeMideEnMegabytesDelTextoEnBase64() {
		CalculadoraDeTamano laCalculadora = new CalculadoraDeTamano();
		// The assertions fix 4,194,304 at 4.0 and 1,572,864 at 1.5, so the size is the count
		// divided by 1,048,576 and is printed with two decimals.
		assertEquals(4.0, laCalculadora.calcularTamano(4_194_304));
		assertEquals("4.00 MB", laCalculadora.formatearTamano(4.0));
		assertEquals("1.50 MB", laCalculadora.formatearTamano(laCalculadora.calcularTamano(1_572_864)));
	}

	@Test
	void elRelojCambiaDeMinutoYExpiraEnCero() {
		TimeControl elReloj = new TimeControl();
		elReloj.establezcaMinutos(1);
		elReloj.establezcaSegundos(1);
		elReloj.establezcaSegundosDeLaAdvertencia(2);
		assertEquals("01:00", elReloj.avanceElReloj());
		assertTrue(elReloj.aunHayTiempoDeLaAdvertencia());
		assertEquals("00:59", elReloj.avanceElReloj());
		assertFalse(elReloj.aunHayTiempoDeLaAdvertencia());
		// Starting from 00:59, these 58 ticks reach 00:01, so the clock expires only on the tick
		// that shows 00:00 and stays at 00:00 after that.
		for (int i = 0; i < 58; i++) {
			elReloj.avanceElReloj();
		}
		assertFalse(elReloj.haExpirado());
		assertEquals("00:00", elReloj.avanceElReloj());
		assertTrue(elReloj.haExpirado());
		assertEquals("00:00", elReloj.avanceElReloj());
	}

	@Test
	void lasVersionesSeComparanPorPartesNumericas() {
		VersionRules lasReglas = new VersionRules();
		// Parts compare as numbers, so 2 < 10 makes 7.2.9 older than 7.10, and a missing part
		// counts as zero: 7.2 equals 7.2.0, while 7 is older than 7.0.1.
		assertTrue(lasReglas.isOutdated("7.2.9", "7.10"));
		assertFalse(lasReglas.isOutdated("7.10", "7.2.9"));
		assertFalse(lasReglas.isOutdated("7.2", "7.2.0"));
		assertTrue(lasReglas.isOutdated("7", "7.0.1"));
	}

	@Test
	void elTokenSoloEstaActivoHastaQueVence() {
		// AppState is one shared instance, so the fields set here are cleared at the end so that
		// other tests do not see them.
		AppState elEstado = AppState.getInstance();
		elEstado.token = "abc";
		elEstado.fechaDeExpiracionDelToken = new Date(System.currentTimeMillis() + 60_000);
		assertTrue(new ValidadorDeToken().estaActivo());
		elEstado.fechaDeExpiracionDelToken = new Date(System.currentTimeMillis() - 1);
		assertFalse(new ValidadorDeToken().estaActivo());
		elEstado.token = null;
		elEstado.fechaDeExpiracionDelToken = null;
	}
}
