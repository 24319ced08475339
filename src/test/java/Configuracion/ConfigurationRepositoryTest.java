package Configuracion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
		new RequirementsValidator().checkEnvironment();
		assertEquals("https://otro/", new ConfigurationRepository().getHubUrl());
		assertEquals("https://servicio/", new ConfigurationRepository().getServiceUrl());
	}

	@Test
	void sinLaDireccionDelHubLanzaUrlNotFound() throws Exception {
		Files.createDirectories(laCarpeta.resolve(".mibedex"));
		Files.writeString(laCarpeta.resolve(".mibedex/config.properties"), "urlDelServicio=https://servicio/\n");
		assertThrows(UrlNotFoundException.class, () -> new ConfigurationRepository().getHubUrl());
	}
}
