/*
 * Tests ConfigurationRepository against the config.properties in the public .mibedex folder. Each
 * test points user.home at a JUnit temporary directory and restores it afterward, so that folder
 * lands there. The tests check that edits to the public copy survive another
 * RequirementsValidator.checkEnvironment call, that repeated reads keep open descriptors low, and
 * that a file without urlDelHub makes getHubUrl throw UrlNotFoundException.
 */
package Configuracion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import validation.RequirementsValidator;

class ConfigurationRepositoryTest {

	@TempDir
	Path laCarpeta;
	private String elUsuario;

	@BeforeEach
	void apunteLaCarpetaPublicaAUnaTemporal() {
		// Saved so restaure can put the real home back for later tests in the same JVM.
		elUsuario = System.getProperty("user.home");
		System.setProperty("user.home", laCarpeta.toString());
	}

	@AfterEach
	void restaure() {
		System.setProperty("user.home", elUsuario);
	}

	@Test
	void leeLaCopiaPublicaQueCopiaElValidadorSinSobrescribirla() throws Exception {
		new RequirementsValidator().checkEnvironment();
		Path laCopia = laCarpeta.resolve(".mibedex/config.properties");
		assertEquals("https://localhost:8443/", new ConfigurationRepository().getHubUrl());
		Files.writeString(laCopia, "urlDelHub=https://otro/\nurlDelServicio=https://servicio/\n");
		// This second check must leave the edited copy in place, or the next assertions would see
		// the first url.
		new RequirementsValidator().checkEnvironment();
		assertEquals("https://otro/", new ConfigurationRepository().getHubUrl());
		assertEquals("https://servicio/", new ConfigurationRepository().getServiceUrl());
	}

	/** Cada lectura de la dirección del servicio cierra el archivo que abre. */
	@Test
	void leerLaDireccionDelServicioNoDejaArchivosAbiertos() throws Exception {
		new RequirementsValidator().checkEnvironment();
		// Counts open descriptors through /proc/self/fd, which exists only on Linux.
		int antes = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 500; i++) {
			new ConfigurationRepository().getServiceUrl();
		}
		assertTrue(new File("/proc/self/fd").list().length - antes < 100);
	}

	@Test
	void sinLaDireccionDelHubLanzaUrlNotFound() throws Exception {
		Files.createDirectories(laCarpeta.resolve(".mibedex"));
		Files.writeString(laCarpeta.resolve(".mibedex/config.properties"), "urlDelServicio=https://servicio/\n");
		assertThrows(UrlNotFoundException.class, () -> new ConfigurationRepository().getHubUrl());
	}
}
