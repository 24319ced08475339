package mibedex;

import Configuracion.ConfigurationRepository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import mibedex.auth.RequestSerializer;

import org.apache.log4j.Logger;

/**
 * Base de los clientes rest de documentos (firma y validación): arma la ruta base de su área igual
 * que AuthServiceClient, hace las llamadas GET y POST con JSON y deserializa con gson, incluidas
 * las fechas con formato "/Date(milisegundos-0600)/".
 */
public abstract class RestServiceClient {

	static final Logger log = Logger.getLogger(RestServiceClient.class);

	/** Milisegundos para abrir la conexión con el servicio. */
	protected static final int TIEMPO_DE_CONEXION = 15000;
	/** Milisegundos de espera de la respuesta en las llamadas cortas. */
	protected static final int TIEMPO_DE_LECTURA = 60000;

	String maximumSizePath = "ObtengaElTamanoMaximo";

	/** Termina con "/"; si no se pudo leer la url del servicio queda relativa y cada llamada falla. */
	protected final String baseUrl;

	/**
	 * @param elArea nombre del área del servicio, por ejemplo "Firma.Servicios".
	 */
	protected RestServiceClient(String elArea) {
		baseUrl = resolveServiceUrl() + "wcfv2/" + elArea + "/";
	}

	/**
	 * Resuelve el dominio de la api en el repositorio de configuración.
	 * @return la url del servicio (termina con "/"), o una cadena vacía si ocurre un error.
	 */
	private String resolveServiceUrl() {
		String laUrl = "";
		try {
			laUrl = new ConfigurationRepository().getServiceUrl();
		} catch (final Exception laExcepcion) {
			log.error("Ocurri\u00f3 un error al intentar obtener la url del servicio api: ", laExcepcion);
		}
		return laUrl;
	}

	/**
	 * Consulta el tamaño máximo en MB de los documentos que acepta el área.
	 * @return el tamaño máximo, o 0 si ocurre un error.
	 */
	public int getMaximumSize() {
		int elResultado;
		try {
			Integer elTamano = createGson().fromJson(get(maximumSizePath), Integer.class);
			elResultado = elTamano == null ? 0 : elTamano;
		} catch (final Exception laExcepcion) {
			log.error("Ocurri\u00f3 un error al consultar el tama\u00f1o m\u00e1ximo del documento en " + baseUrl, laExcepcion);
			elResultado = 0;
		}
		return elResultado;
	}

	/**
	 * Hace un GET a la ruta dada.
	 * @return el cuerpo de la respuesta.
	 * @throws Exception si la llamada falla o el servicio responde con un estado de error.
	 */
	protected String get(String laRuta) throws Exception {
		final HttpURLConnection httpConnection = (HttpURLConnection) new URL(baseUrl + laRuta).openConnection();
		try {
			httpConnection.setConnectTimeout(TIEMPO_DE_CONEXION);
			httpConnection.setReadTimeout(TIEMPO_DE_LECTURA);
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("Accept", "application/json");
			return readResponse(httpConnection);
		} finally {
			httpConnection.disconnect();
		}
	}

	/**
	 * Hace un POST con los datos serializados como JSON.
	 * @param elTiempoDeLectura milisegundos de espera de la respuesta.
	 * @return el cuerpo de la respuesta.
	 * @throws Exception si la llamada falla o el servicio responde con un estado de error.
	 */
	protected String post(String laRuta, Object losDatos, int elTiempoDeLectura) throws Exception {
		final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);
		final HttpURLConnection httpConnection = (HttpURLConnection) new URL(baseUrl + laRuta).openConnection();
		try {
			httpConnection.setConnectTimeout(TIEMPO_DE_CONEXION);
			httpConnection.setReadTimeout(elTiempoDeLectura);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setFixedLengthStreamingMode(losDatosEnBytes.length);
			httpConnection.setDoOutput(true);
			httpConnection.getOutputStream().write(losDatosEnBytes, 0, losDatosEnBytes.length);
			return readResponse(httpConnection);
		} finally {
			httpConnection.disconnect();
		}
	}

	/**
	 * Lee el cuerpo completo como UTF-8; un estado de error hace que getInputStream lance IOException.
	 */
	private String readResponse(HttpURLConnection httpConnection) throws Exception {
		try (InputStream laRespuesta = httpConnection.getInputStream()) {
			return new String(laRespuesta.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Gson que lee las fechas del servicio quitando los primeros 6 y los últimos 7 caracteres
	 * ("/Date(" y "-0600)/") y tomando el resto como milisegundos.
	 */
	protected static Gson createGson() {
		final JsonDeserializer<Date> elDeserializadorDeFechas = (json, typeOfT, context) -> {
			final String laFecha = json.getAsJsonPrimitive().getAsString();
			return new Date(Long.parseLong(laFecha.substring(6, laFecha.length() - 7)));
		};
		return new GsonBuilder().registerTypeAdapter(Date.class, elDeserializadorDeFechas).create();
	}
}
