package Tray.Opciones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Contenedores.firma.SolicitudFirmaDocumento;
import Contenedores.firma.respuesta.RespuestaFirmaDocumento;

import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeDatosControlador;
import Tray.Opciones.FirmarDocumentos.FormularioDeCarga.FormularioFirmaCargaDeParametroControlador;
import Tray.Opciones.ValidadorDocumentos.FormularioDeCarga.FormularioCargaDeValidacionControlador;
import Tray.VentanasFx;
import Tray.Opciones.Autenticacion.AgenteDePrueba;

import hubclient.AppState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;

import mibedex.firma.SigningServiceClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Firma y validación de documentos con el agente en la bandeja, conectado al servicio de
 * sustitución: el documento se firma con la tarjeta por el hub y se valida en el formulario.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DocumentosConElServicioTest {

	private static final String EL_RESULTADO = "Agente MIBEDEX Resultado de la validaci\u00f3n";
	private static final byte[] EL_PDF = ("%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n")
			.getBytes(StandardCharsets.US_ASCII);

	private static Path laCarpeta;
	private static byte[] elFirmado;

	@BeforeAll
	static void conecte() throws Exception {
		AgenteDePrueba.conecte();
		laCarpeta = Files.createTempDirectory("agente-documentos");
	}

	@AfterAll
	static void desconecte() throws Exception {
		AgenteDePrueba.desconecte();
	}

	@AfterEach
	void cierreLasVentanas() throws Exception {
		VentanasFx.cierreTodo();
	}

	@Test
	@Order(1)
	void elFormularioDeFirmaAbreConElTamanoDelServicioYLosDatosDelPdf() throws Exception {
		new FormularioFirmaCargaDeParametroControlador(true);
		Stage elFormulario = FormulariosDeDocumentosFx.espereLaVentana("Agente MIBEDEX Firma de documentos", "btnSeleccionar", n -> true);
		assertFalse(VentanasFx.<Node>nodo(elFormulario, "btnSeleccionar").isDisabled());
		VentanasFx.cierreTodo();

		Path elDocumento = laCarpeta.resolve("contrato.pdf");
		Files.write(elDocumento, EL_PDF);
		new FormularioFirmaCargaDeDatosControlador(elDocumento.toString(), "contrato.pdf", 5);
		elFormulario = FormulariosDeDocumentosFx.espereLaVentana("Agente MIBEDEX Firma de documentos", "btnSiguiente", Node::isVisible);
		assertTrue(VentanasFx.<Node>nodo(elFormulario, "cmbRazon").isVisible());
	}

	/**
	 * Lo que hace el formulario de firma: el servicio pide la firma por el hub, el usuario la
	 * confirma con la tarjeta y el documento vuelve firmado; el validador lo muestra válido.
	 */
	@Test
	@Order(2)
	void unDocumentoFirmadoConLaTarjetaSeValidaEnElFormulario() throws Exception {
		String elToken = AppState.getInstance().token;
		FutureTask<RespuestaFirmaDocumento> laFirma = new FutureTask<>(() -> new SigningServiceClient().signDocument(
				new SolicitudFirmaDocumento(elToken, "contrato.pdf", Base64.getEncoder().encodeToString(EL_PDF), 3, 1, "Soy el autor de este documento")));
		new Thread(laFirma).start();
		AgenteDePrueba.confirmeLaPendiente();
		RespuestaFirmaDocumento laRespuesta = laFirma.get(30, TimeUnit.SECONDS);
		assertTrue(laRespuesta.fueExitoso, laRespuesta.mensajeDeError);
		elFirmado = Base64.getDecoder().decode(laRespuesta.documentoFirmado);

		Stage elResultado = valide("contrato-firmado.pdf", elFirmado);
		// Datos del documento, resumen, firmantes y, de la firma, autoría, resultado, resumen y detalle.
		assertTrue(VentanasFx.<VBox>nodo(elResultado, "contenedorDePaneles").getChildren().size() >= 8);
		assertTrue(elTextoDelResultado(elResultado).contains("La firma es v\u00e1lida hoy"));
	}

	/** Un documento alterado después de firmarse y uno sin firmas muestran cada uno su resultado. */
	@Test
	@Order(3)
	void elAlteradoYElSinFirmaMuestranSuResultado() throws Exception {
		byte[] elAlterado = elFirmado.clone();
		elAlterado[10] ^= 0x01;
		assertTrue(elTextoDelResultado(valide("alterado.pdf", elAlterado)).contains("La firma no es v\u00e1lida hoy"));
		VentanasFx.cierreTodo();
		Stage elSinFirma = valide("sinfirma.pdf", EL_PDF);
		assertEquals(1, VentanasFx.<VBox>nodo(elSinFirma, "contenedorDePaneles").getChildren().size());
	}

	/** Valida el documento desde el formulario de carga y espera la ventana del resultado. */
	private static Stage valide(String elNombre, byte[] elDocumento) throws Exception {
		Path laRuta = laCarpeta.resolve(elNombre);
		Files.write(laRuta, elDocumento);
		new FormularioCargaDeValidacionControlador(laRuta.toString(), elNombre, 5);
		return FormulariosDeDocumentosFx.espereLaVentana(EL_RESULTADO, "contenedorDePaneles", n -> true);
	}

	/** El texto de los editores HTML del resultado, donde cada firma dice si es válida. */
	private static String elTextoDelResultado(Stage elResultado) throws Exception {
		return VentanasFx.enFx(() -> {
			StringBuilder elTexto = new StringBuilder();
			for (Node elEditor : elResultado.getScene().getRoot().lookupAll(".html-editor")) {
				elTexto.append(((HTMLEditor) elEditor).getHtmlText());
			}
			return elTexto.toString();
		});
	}
}
