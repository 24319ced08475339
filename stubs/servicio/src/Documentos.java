// Sustituto (stand-in) del hub y de la API REST del servicio de firma: un reemplazo simple para
// probar el agente en esta máquina; no es el servicio real.
//
// Documentos: carga, firma (el documento más un anexo por firma al final) y validación de esos anexos.
// Anexo = "\n%%FIRMA-AGENTE:" + base64(json {firma, certificado, largo}) + "\n", donde largo es la
// cantidad de bytes del inicio del documento que cubre la firma.

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Documentos {

	static final String MARCADOR = "\n%%FIRMA-AGENTE:";
	/** El código de extensión es la posición + 1. */
	static final String[] EXTENSIONES = {"pdf", "docx", "xlsx", "pptx", "odt", "ods", "odp"};
	static final String[] FORMATOS = {"Documento PDF", "Documento de Word", "Hoja de cálculo de Excel",
			"Presentación de PowerPoint", "Documento de texto OpenDocument", "Hoja de cálculo OpenDocument",
			"Presentación OpenDocument"};
	static final int VALIDO = 1, NO_VALIDO = 2, CON_ADVERTENCIA = 3;

	/** Fecha de las firmas que se hicieron por medio de este servicio (la firma en base64 es la llave). */
	static final Map<String, Date> FECHAS_DE_FIRMA = new ConcurrentHashMap<>();

	static int codigoDeExtension(String elNombre) {
		String laExtension = elNombre == null || elNombre.lastIndexOf('.') < 0 ? ""
				: elNombre.substring(elNombre.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return Arrays.asList(EXTENSIONES).indexOf(laExtension) + 1;
	}

	static String formato(String elNombre) {
		int elCodigo = codigoDeExtension(elNombre);
		return elCodigo == 0 ? "Formato no admitido" : FORMATOS[elCodigo - 1];
	}

	static String tamano(long losBytes) {
		if (losBytes < 1024) {
			return losBytes + " bytes";
		}
		return losBytes < 1024 * 1024 ? String.format(Locale.ROOT, "%.1f KB", losBytes / 1024.0)
				: String.format(Locale.ROOT, "%.1f MB", losBytes / (1024.0 * 1024.0));
	}

	/** El problema del documento, o null si se puede firmar o validar. */
	static String reviseElDocumento(String elNombre, byte[] losBytes) {
		if (codigoDeExtension(elNombre) == 0) {
			return "El formato del documento no se admite; se admiten: .pdf, .docx, .xlsx, .pptx, .odt, .ods y .odp.";
		}
		if (losBytes == null) {
			return "El documento no viene en base64.";
		}
		if (losBytes.length == 0) {
			return "El documento está vacío.";
		}
		if (losBytes.length > Servicio.TAMANO_MAXIMO_MB * 1024L * 1024L) {
			return "El documento mide " + tamano(losBytes.length) + " y el máximo es " + Servicio.TAMANO_MAXIMO_MB + " MB.";
		}
		return null;
	}

	static byte[] bytes(JsonObject o) {
		try {
			String elDocumento = Servicio.texto(o, "documento");
			return elDocumento == null ? new byte[0] : Base64.getMimeDecoder().decode(elDocumento);
		} catch (IllegalArgumentException laExcepcion) {
			return null;
		}
	}

	// ---------------------------------------------------------------- carga y firma

	static Object cargue(Servicio.Sesion laSesion, JsonObject o) {
		String elNombre = Servicio.texto(o, "nombre");
		byte[] losBytes = bytes(o);
		int laExtension = codigoDeExtension(elNombre);
		String elError = laSesion == null ? "La sesión no es válida o ya venció." : reviseElDocumento(elNombre, losBytes);
		return Servicio.mapa("formato", formato(elNombre), "tamano", tamano(losBytes == null ? 0 : losBytes.length),
				"tipoDeFirma", laExtension == 1 ? 3 : 1, "extension", laExtension, "esValido", elError == null,
				"esPdf", laExtension == 1, "mensajeDeError", elError);
	}

	/** Empuja Firme al agente y espera su FirmaRealizada; devuelve el documento con el anexo de la firma. */
	static Object firme(Servicio.Sesion laSesion, JsonObject o) throws InterruptedException {
		if (laSesion == null) {
			return fallo("La sesión no es válida o ya venció.");
		}
		String elNombre = Servicio.texto(o, "nombre");
		byte[] losBytes = bytes(o);
		String elError = reviseElDocumento(elNombre, losBytes);
		if (elError != null) {
			return fallo(elError);
		}
		if (Hub.conectadas(laSesion.suscriptor) == 0) {
			return fallo("No hay un agente conectado para " + laSesion.suscriptor.identificacion + ".");
		}
		int elTipo = Servicio.entero(o, "tipoDeFirma");
		if (elTipo != 1 && elTipo != 3) {
			elTipo = codigoDeExtension(elNombre) == 1 ? 3 : 1;
		}
		String laRazon = Servicio.texto(o, "razon");
		String elResumen = "Documento: " + elNombre + " (" + tamano(losBytes.length) + "). Razón: "
				+ (laRazon == null || laRazon.isBlank() ? "sin indicar" : laRazon) + ".";
		Servicio.Pendiente p = Servicio.creeYEnvie(laSesion.suscriptor, elTipo, losBytes, elResumen, "documento", null);
		if (p.espere() != 1) {
			return fallo("No se firmó el documento: " + p.motivo);
		}
		FECHAS_DE_FIRMA.put(p.laFirma, p.fechaDeFirma);
		String elAnexo = MARCADOR + Base64.getEncoder().encodeToString(Servicio.GSON.toJson(Servicio.mapa(
				"firma", p.laFirma, "certificado", p.elCertificado, "largo", losBytes.length)).getBytes(StandardCharsets.UTF_8)) + "\n";
		byte[] elAnexoEnBytes = elAnexo.getBytes(StandardCharsets.ISO_8859_1);
		byte[] elFirmado = Arrays.copyOf(losBytes, losBytes.length + elAnexoEnBytes.length);
		System.arraycopy(elAnexoEnBytes, 0, elFirmado, losBytes.length, elAnexoEnBytes.length);
		return Servicio.mapa("fueExitoso", true, "documentoFirmado", Base64.getEncoder().encodeToString(elFirmado));
	}

	static Map<String, Object> fallo(String elMensaje) {
		Servicio.registre("FirmeElDocumento: %s", elMensaje);
		return Servicio.mapa("fueExitoso", false, "mensajeDeError", elMensaje);
	}

	/** Revisión de una FirmaRealizada: null si la firma es de los datos, del certificado y del suscriptor. */
	static String reviseLaFirma(byte[] losDatos, String laFirma, String elCertificado, Servicio.Suscriptor s) {
		X509Certificate elCert;
		try {
			elCert = Servicio.certificado(elCertificado);
		} catch (Exception laExcepcion) {
			return "El certificado enviado no se puede leer.";
		}
		if (!verifique(losDatos, losDatos.length, laFirma, elCert)) {
			return "La firma no corresponde a los datos enviados y al certificado.";
		}
		String laSerie = Servicio.atributo(elCert, "SERIALNUMBER");
		if (laSerie != null && !Servicio.clave(laSerie).equals(s.clave)) {
			return "El certificado es de " + laSerie + ", no de " + s.identificacion + ".";
		}
		try {
			elCert.checkValidity();
		} catch (Exception laExcepcion) {
			return "El certificado no está vigente.";
		}
		return null;
	}

	/** SHA256withRSA (o SHA256withECDSA con llave EC) sobre los primeros largo bytes. */
	static boolean verifique(byte[] losDatos, int elLargo, String laFirma, X509Certificate elCert) {
		try {
			String elAlgoritmo = elCert.getPublicKey().getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
			Signature elVerificador = Signature.getInstance(elAlgoritmo);
			elVerificador.initVerify(elCert.getPublicKey());
			elVerificador.update(losDatos, 0, elLargo);
			return elVerificador.verify(Base64.getMimeDecoder().decode(laFirma));
		} catch (Exception laExcepcion) {
			return false;
		}
	}

	// ---------------------------------------------------------------- validación

	static class Anexo {
		int inicio, fin;
		boolean sinCambiosPosteriores;
		JsonObject contenido;
	}

	static Object valide(Servicio.Sesion laSesion, JsonObject o) {
		String elNombre = Servicio.texto(o, "nombre");
		byte[] losBytes = bytes(o);
		Map<String, Object> laRespuesta = Servicio.mapa("fueExitoso", false, "nombre", elNombre, "formato", formato(elNombre),
				"tamano", tamano(losBytes == null ? 0 : losBytes.length));
		String elError = laSesion == null ? "La sesión no es válida o ya venció." : reviseElDocumento(elNombre, losBytes);
		if (elError != null) {
			laRespuesta.put("mensajeDeError", elError);
			return laRespuesta;
		}

		List<Anexo> losAnexos = busqueLosAnexos(losBytes);
		List<Map<String, Object>> lasFirmas = new ArrayList<>(), losResumenes = new ArrayList<>();
		boolean todasIntegras = !losAnexos.isEmpty(), todasVigentes = !losAnexos.isEmpty();
		for (Anexo elAnexo : losAnexos) {
			Map<String, Object> laFirma = new LinkedHashMap<>();
			Map<String, Object> elResumen = valideLaFirma(losBytes, elAnexo, laFirma);
			lasFirmas.add(laFirma);
			losResumenes.add(elResumen);
			todasIntegras &= (Boolean) elResumen.get("integridadYAutenticidad");
			todasVigentes &= (Boolean) elResumen.get("validezEnElTiempo");
		}
		laRespuesta.put("fueExitoso", true);
		if (losAnexos.isEmpty()) {
			laRespuesta.put("advertencia", "El documento no contiene firmas digitales.");
		} else if (!todasIntegras) {
			laRespuesta.put("advertencia", "Al menos una firma no garantiza la integridad del documento.");
		} else if (!todasVigentes) {
			laRespuesta.put("advertencia", "Al menos una firma no tiene validez en el tiempo.");
		}
		laRespuesta.put("resumen", Servicio.mapa("integridadYAutenticidad", todasIntegras, "validezEnElTiempo", todasVigentes));
		laRespuesta.put("resumenDeFirmas", losResumenes);
		laRespuesta.put("firmas", lasFirmas);
		return laRespuesta;
	}

	/** Los anexos en orden; cada uno sabe si después de él solo vienen otros anexos. */
	static List<Anexo> busqueLosAnexos(byte[] losBytes) {
		String elTexto = new String(losBytes, StandardCharsets.ISO_8859_1);
		List<Anexo> losAnexos = new ArrayList<>();
		for (int i = elTexto.indexOf(MARCADOR); i >= 0; i = elTexto.indexOf(MARCADOR, i + 1)) {
			Anexo elAnexo = new Anexo();
			elAnexo.inicio = i;
			int elFinal = elTexto.indexOf('\n', i + MARCADOR.length());
			elAnexo.fin = elFinal < 0 ? elTexto.length() : elFinal + 1;
			try {
				String elBase64 = elTexto.substring(i + MARCADOR.length(), elFinal < 0 ? elTexto.length() : elFinal).trim();
				elAnexo.contenido = JsonParser.parseString(new String(Base64.getDecoder().decode(elBase64), StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (Exception laExcepcion) {
				elAnexo.contenido = null;
			}
			losAnexos.add(elAnexo);
		}
		int elSiguiente = losBytes.length;
		boolean sinCambios = true;
		for (int i = losAnexos.size() - 1; i >= 0; i--) {
			Anexo elAnexo = losAnexos.get(i);
			sinCambios &= elAnexo.fin == elSiguiente;
			elAnexo.sinCambiosPosteriores = sinCambios;
			elSiguiente = elAnexo.inicio;
		}
		return losAnexos;
	}

	/** Llena laFirma (Contenedores.validador.firma.Firma) y devuelve el FirmaResumen. */
	static Map<String, Object> valideLaFirma(byte[] losBytes, Anexo elAnexo, Map<String, Object> laFirma) {
		X509Certificate elCert = null;
		String elError = null;
		int elLargo = 0;
		try {
			elLargo = elAnexo.contenido.get("largo").getAsInt();
			elCert = Servicio.certificado(Servicio.texto(elAnexo.contenido, "certificado"));
		} catch (Exception laExcepcion) {
			elError = "No se pudo leer la firma: el anexo está dañado.";
		}
		if (elError != null) {
			Map<String, Object> noValido = Servicio.mapa("resultado", NO_VALIDO, "detalle", elError);
			laFirma.putAll(Servicio.mapa("firmante", Servicio.mapa("nombre", "Desconocido", "identificacion", ""),
					"esValida", false, "ocurrioUnError", true, "detalleDelError", elError, "garantiaDeIntegridad", false,
					"garantiaDeValidezEnElTiempo", Servicio.mapa("resultado", NO_VALIDO, "mensaje", elError),
					"jerarquiaDeConfianza", noValido, "integridad", Servicio.mapa("esValida", false, "detalle", elError),
					"vigencia", noValido, "tipoDeCertificado", noValido, "revocacion", noValido, "fechaOficial", noValido));
			return Servicio.mapa("nombreFirmante", "Desconocido", "identificacion", "", "tipoDeIdentificacion", 1,
					"tieneFechaOficial", false, "integridadYAutenticidad", false, "validezEnElTiempo", false);
		}
		String laFirmaEnBase64 = Servicio.texto(elAnexo.contenido, "firma");
		String elNombre = Servicio.atributo(elCert, "CN"), laIdentificacion = Servicio.atributo(elCert, "SERIALNUMBER");

		// Integridad: la firma cubre exactamente lo que precede a su anexo y después solo hay otros anexos.
		boolean laFirmaVerifica = elLargo == elAnexo.inicio && verifique(losBytes, elLargo, laFirmaEnBase64, elCert);
		boolean esIntegra = laFirmaVerifica && elAnexo.sinCambiosPosteriores;
		String elDetalleDeIntegridad = esIntegra ? "El documento no se modificó después de firmarse."
				: laFirmaVerifica ? "El documento se modificó después de esta firma."
				: "La firma no corresponde al contenido del documento: se modificó o la firma está dañada.";

		Date ahora = new Date();
		int laVigencia = ahora.before(elCert.getNotBefore()) || ahora.after(elCert.getNotAfter()) ? NO_VALIDO : VALIDO;
		String elDetalleDeVigencia = laVigencia == VALIDO
				? "El certificado es válido del " + Servicio.fecha(elCert.getNotBefore()) + " al " + Servicio.fecha(elCert.getNotAfter()) + "."
				: "El certificado no está vigente (válido del " + Servicio.fecha(elCert.getNotBefore()) + " al " + Servicio.fecha(elCert.getNotAfter()) + ").";
		boolean esValidaEnElTiempo = esIntegra && laVigencia == VALIDO;

		boolean esAutofirmado = elCert.getSubjectX500Principal().equals(elCert.getIssuerX500Principal());
		String elEmisor = Servicio.atributo(elCert.getIssuerX500Principal(), "CN");
		elEmisor = elEmisor != null ? elEmisor : elCert.getIssuerX500Principal().getName();
		Map<String, Object> laJerarquia = esAutofirmado
				? Servicio.mapa("resultado", CON_ADVERTENCIA, "detalle", "El certificado es autofirmado; no tiene una jerarquía de confianza.")
				: Servicio.mapa("resultado", CON_ADVERTENCIA, "detalle", "Emitido por " + elEmisor + "; este servicio no verifica la cadena de confianza.");
		boolean[] losUsos = elCert.getKeyUsage();
		Map<String, Object> elTipo = losUsos != null && losUsos.length > 1 && losUsos[1]
				? Servicio.mapa("resultado", VALIDO, "detalle", "Certificado de firma (no repudio).")
				: Servicio.mapa("resultado", CON_ADVERTENCIA, "detalle", "El certificado no es de firma: no tiene el uso de no repudio.");

		Date laFechaDeFirma = laFirmaEnBase64 == null ? null : FECHAS_DE_FIRMA.get(laFirmaEnBase64);
		Map<String, Object> laFechaOficial = laFechaDeFirma != null
				? Servicio.mapa("resultado", VALIDO, "detalle", "Firmado el " + Servicio.fechaYHora(laFechaDeFirma) + " según este servicio.", "fechaEstampa", laFechaDeFirma)
				: Servicio.mapa("resultado", CON_ADVERTENCIA, "detalle", "La firma no tiene fecha oficial (estampa de tiempo).");
		Map<String, Object> laGarantia = !esValidaEnElTiempo
				? Servicio.mapa("resultado", NO_VALIDO, "mensaje", esIntegra ? elDetalleDeVigencia : elDetalleDeIntegridad)
				: laFechaDeFirma != null
				? Servicio.mapa("resultado", VALIDO, "mensaje", "La firma es válida en el tiempo.")
				: Servicio.mapa("resultado", CON_ADVERTENCIA, "mensaje", "La firma es válida hoy, pero no tiene fecha oficial.");

		laFirma.putAll(Servicio.mapa("firmante", Servicio.mapa("nombre", elNombre, "identificacion", laIdentificacion),
				"esValida", esIntegra && laVigencia == VALIDO, "ocurrioUnError", false, "garantiaDeIntegridad", esIntegra,
				"garantiaDeValidezEnElTiempo", laGarantia, "jerarquiaDeConfianza", laJerarquia,
				"integridad", Servicio.mapa("esValida", esIntegra, "detalle", elDetalleDeIntegridad),
				"vigencia", Servicio.mapa("resultado", laVigencia, "detalle", elDetalleDeVigencia),
				"tipoDeCertificado", elTipo,
				"revocacion", Servicio.mapa("resultado", CON_ADVERTENCIA, "detalle", "Este servicio no consulta el estado de revocación."),
				"fechaOficial", laFechaOficial));
		return Servicio.mapa("nombreFirmante", elNombre, "identificacion", laIdentificacion, "tipoDeIdentificacion", 1,
				"tieneFechaOficial", laFechaDeFirma != null, "fechaOficial", laFechaDeFirma,
				"integridadYAutenticidad", esIntegra, "validezEnElTiempo", esValidaEnElTiempo);
	}
}
