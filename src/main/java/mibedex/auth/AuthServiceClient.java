package mibedex.auth;

import Configuracion.ConfigurationRepository;

import Contenedores.auth.AuthCancelRequest;
import Contenedores.auth.AuthRequest;
import Contenedores.auth.AuthStatusRequest;
import Contenedores.auth.responses.AuthResponse;
import Contenedores.auth.responses.AuthStatusResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Esta clase representa el cliente rest para comunicarse con la api de autenticacion
 * de Mibedex.
 * 
 */
public class AuthServiceClient {

	static final Logger log = Logger.getLogger(AuthServiceClient.class);

	/**
	 * Set only by the constructor and never refreshed, so a later change in the configuration
	 * repository is seen only by a new client.
	 */
	String baseUrl = "";
	/**
	 * Each path is appended directly after baseUrl, which already ends with a slash, so a path
	 * must not start with one.
	 */
	String availabilityPath = "ElServicioEstaDisponible";
	String requestPath = "RecibaLaSolicitudDeAutenticacion";
	String statusPath = "ConsulteElEstadoDeLaSolicitudDeAutenticacion";
	String cancelPath = "CanceleLaSolicitudDeAutenticacionOFirmaDelSuscriptor";

	/**
	 * The base url is resolved once here, and every call made through this instance reuses it.
	 */
	public AuthServiceClient() {

		buildBaseUrl();
	}

	/**
	 * Arma la ruta base para la api, concatenando su dominio con la ruta
	 * del servicio.
	 */
	private void buildBaseUrl() {

		// The domain is joined without a separator, so it must end with a slash. If the lookup
		// failed it is empty and baseUrl stays relative. Every later new URL then throws
		// MalformedURLException, which each public method turns into its failure value.
		String elDominio = resolveServiceUrl();

		baseUrl = elDominio +
				"wcfv2/Bccr.Firma.Fva.Autenticacion.Mibedex.Servicios/";
	}

	/**
	 * Resuelve la ruta del dominio de la api consultando el repositorio de
	 * configuracion.
	 * 
	 * @return la url con el dominio para la api, o una cadena vacia si
	 *         ocurre un error.
	 */
	private String resolveServiceUrl() {

		// Empty is the fallback for any error, including a failure to create the repository
		// itself.
		String laUrl = "";

		try {
			final ConfigurationRepository elRepositorio = new ConfigurationRepository();
			laUrl = elRepositorio.getServiceUrl();
		} catch (final Exception laExcepcion) {
			log.error("Ocurri\u00f3 un error al intentar obtener la url del servicio api: ",
					laExcepcion);
		}

		return laUrl;
	}

	/**
	 * Consulta en la api de Mibedex si el servicio de autenticacion esta
	 * disponible.
	 * 
	 * @return true si el servicio esta disponible; false si no lo esta o si
	 *         ocurre un error.
	 */
	public boolean isAvailable() {

		boolean elResultado;

		try {

			final URL laUrlDelServicio = new URL(
					baseUrl + availabilityPath);

			final HttpURLConnection httpConnection =
					(HttpURLConnection) laUrlDelServicio.openConnection();

			// A GET with no body. The response body is read as a bare JSON boolean.
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("Accept", "application/json");

			// Reading the input stream is what sends the request. An HTTP error status makes
			// getInputStream throw IOException, so any non-success answer ends in the catch and
			// yields false.
			elResultado = parseBooleanResponse(httpConnection);

			httpConnection.disconnect();

		} catch (final Exception laExcepcion) {

			log.error("Ocurri\u00f3 un error al consultar si el servicio para autenticarse en mibedex est\u00E1 disponible.",
					laExcepcion);
			elResultado = false;
		}

		return elResultado;
	}

	/**
	 * Realiza una solicitud de autenticacion a Mibedex por medio del servicio de
	 * la api.
	 * 
	 * @param losDatos
	 *            de la solicitud de autenticacion.
	 * @return la respuesta que la api nos da sobre el resultado de la
	 *         solicitud, o una respuesta no exitosa si ocurre un error.
	 */
	public AuthResponse requestAuthentication(AuthRequest losDatos) {

		AuthResponse elResultado;

		try {

			// Serialized before the connection is opened so that Content-Length can be set from
			// the exact byte count.
			final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);

			final URL laUrlDelServicio = new URL(
					baseUrl + requestPath);

			final HttpURLConnection httpConnection =
					(HttpURLConnection) laUrlDelServicio.openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setRequestProperty("Content-Length", Integer.toString(losDatosEnBytes.length));
			// Must come before getOutputStream, which otherwise throws ProtocolException.
			httpConnection.setDoOutput(true);

			// The whole body is written before the response is read, and its length must equal the
			// Content-Length header.
			httpConnection.getOutputStream().write(losDatosEnBytes, 0, losDatosEnBytes.length);

			// A success status with an empty body makes Gson return null, and that null is
			// returned as is rather than replaced by the failure response.
			elResultado = parseAuthResponse(httpConnection);

			httpConnection.disconnect();

		} catch (final Exception laExcepcion) {

			log.error("Ocurri\u00f3 un error al solicitar la autenticacion en mibedex.",
					laExcepcion);
			// Every failure, local or remote, becomes a response built with false. The cause is
			// only logged.
			elResultado = new AuthResponse(false);
		}

		return elResultado;
	}

	/**
	 * Consulta el estado de una solicitud de autenticacion en Mibedex por medio
	 * del servicio de la api.
	 * 
	 * @param losDatos
	 *            de la solicitud que queremos consultar.
	 * @return la respuesta que la api nos da sobre el estado de la solicitud
	 *         de autenticacion, o una respuesta no exitosa si ocurre un error.
	 */
	public AuthStatusResponse queryAuthStatus(AuthStatusRequest losDatos) {

		AuthStatusResponse elResultado;

		try {

			final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);

			final URL laUrlDelServicio = new URL(
					baseUrl + statusPath);

			final HttpURLConnection httpConnection =
					(HttpURLConnection) laUrlDelServicio.openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setRequestProperty("Content-Length", Integer.toString(losDatosEnBytes.length));
			httpConnection.setDoOutput(true);

			httpConnection.getOutputStream().write(losDatosEnBytes, 0, losDatosEnBytes.length);

			elResultado = parseStatusResponse(httpConnection);

			httpConnection.disconnect();

		} catch (final Exception laExcepcion) {

			log.error("Ocurri\u00f3 un error al consultar el estado de la solicitud de autenticacion en mibedex.",
					laExcepcion);
			// As in requestAuthentication, the exception is only logged and the caller gets a
			// response built with false.
			elResultado = new AuthStatusResponse(false);
		}

		return elResultado;
	}


	/**
	 * Cancela una solicitud de autenticacion o firma del suscriptor en Mibedex
	 * por medio del servicio de la api.
	 * 
	 * @param losDatos
	 *            de la solicitud que queremos cancelar.
	 * @return true si la api indica que la cancelacion fue exitosa; false si
	 *         no lo fue o si ocurre un error.
	 */
	public boolean cancelAuthentication(AuthCancelRequest losDatos) {

		boolean elResultado;

		try {

			final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);

			final URL laUrlDelServicio = new URL(
					baseUrl + cancelPath);

			final HttpURLConnection httpConnection =
					(HttpURLConnection) laUrlDelServicio.openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setRequestProperty("Content-Length", Integer.toString(losDatosEnBytes.length));
			httpConnection.setDoOutput(true);

			httpConnection.getOutputStream().write(losDatosEnBytes, 0, losDatosEnBytes.length);

			elResultado = parseCancelResponse(httpConnection);

			httpConnection.disconnect();

		} catch (final Exception laExcepcion) {

			log.error("Ocurri\u00f3 un error al cancelar la solicitud de autenticacion en mibedex.",
					laExcepcion);
			elResultado = false;
		}

		return elResultado;
	}

	/**
	 * Este metodo se encarga de deserializar la respuesta recibida por parte
	 * del servicio a un campo booleano.
	 * 
	 * @param httpConnection
	 *            que representa el canal de comunicacion usado para
	 *            conectarnos con el servicio y del que podemos obtener la
	 *            respuesta que la api nos responde desde su servidor.
	 * @return el valor del campo booleano que es resultado deserializar
	 *         la respuesta recibida por la api.
	 * @throws Exception
	 *             si ocurre un error al intentar deserializar la respuesta.
	 */
	private boolean parseBooleanResponse(final HttpURLConnection httpConnection) throws Exception {
		try {

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(httpConnection.getInputStream()));

			// readLine drops line terminators, so a body spread over several lines is joined into
			// one string. JSON parsing is unaffected.
			final StringBuilder response = new StringBuilder();
			String output;
			while ((output = reader.readLine()) != null) {
				response.append(output);
			}

			final Gson gson = new Gson();
			// An empty body makes fromJson return null. Unboxing that null into boolean throws
			// NullPointerException, which the caller catches and turns into false.
			final boolean elResultado =
					gson.fromJson(response.toString(), boolean.class);

			return elResultado;

		} catch (final Exception laExcepcion) {
			// Rethrown unchanged so that the public caller logs it and picks the failure value.
			throw laExcepcion;
		}
	}

	/**
	 * Este metodo se encarga de deserializar la respuesta recibida por parte
	 * del servicio de solicitud de autenticacion a un objeto AuthResponse.
	 * 
	 * @param httpConnection
	 *            que representa el canal de comunicacion usado para
	 *            conectarnos con el servicio y del que podemos obtener la
	 *            respuesta que la api nos responde desde su servidor.
	 * @return el objeto AuthResponse que es resultado deserializar
	 *         la respuesta recibida por la api.
	 * @throws Exception
	 *             si ocurre un error al intentar deserializar la respuesta.
	 */
	private AuthResponse parseAuthResponse(final HttpURLConnection httpConnection) throws Exception {
		try {

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(httpConnection.getInputStream()));

			final StringBuilder response = new StringBuilder();
			String output;
			while ((output = reader.readLine()) != null) {
				response.append(output);
			}

			// The date deserializer applies only to Date fields of AuthResponse. Every other field
			// uses Gson's default handling.
			final JsonDeserializer<Date> deserializer = createDateDeserializer();
			final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, deserializer).create();

			final AuthResponse elResultado =
					gson.fromJson(response.toString(), AuthResponse.class);

			return elResultado;

		} catch (final Exception laExcepcion) {
			throw laExcepcion;
		}
	}

	/**
	 * Este metodo se encarga de deserializar la respuesta recibida por parte
	 * del servicio de consulta del estado de la solicitud de autenticacion a un
	 * objeto AuthStatusResponse.
	 * 
	 * @param httpConnection
	 *            que representa el canal de comunicacion usado para
	 *            conectarnos con el servicio y del que podemos obtener la
	 *            respuesta que la api nos responde desde su servidor.
	 * @return el objeto AuthStatusResponse que es resultado deserializar
	 *         la respuesta recibida por la api.
	 * @throws Exception
	 *             si ocurre un error al intentar deserializar la respuesta.
	 */
	private AuthStatusResponse parseStatusResponse(final HttpURLConnection httpConnection) throws Exception {
		try {

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(httpConnection.getInputStream()));

			final StringBuilder response = new StringBuilder();
			String output;
			while ((output = reader.readLine()) != null) {
				response.append(output);
			}

			// No date deserializer is registered here, so any Date field in AuthStatusResponse is
			// read with Gson's default handling.
			final Gson gson = new Gson();
			final AuthStatusResponse elResultado =
					gson.fromJson(response.toString(), AuthStatusResponse.class);

			return elResultado;

		} catch (final Exception laExcepcion) {
			throw laExcepcion;
		}
	}

	/**
	 * Este metodo se encarga de deserializar la respuesta recibida por parte
	 * del servicio de cancelacion de la solicitud de autenticacion a un campo
	 * booleano.
	 * 
	 * @param httpConnection
	 *            que representa el canal de comunicacion usado para
	 *            conectarnos con el servicio y del que podemos obtener la
	 *            respuesta que la api nos responde desde su servidor.
	 * @return el valor del campo booleano que es resultado deserializar
	 *         la respuesta recibida por la api.
	 * @throws Exception
	 *             si ocurre un error al intentar deserializar la respuesta.
	 */
	private boolean parseCancelResponse(final HttpURLConnection httpConnection) throws Exception {
		try {

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(httpConnection.getInputStream()));

			final StringBuilder response = new StringBuilder();
			String output;
			while ((output = reader.readLine()) != null) {
				response.append(output);
			}

			final Gson gson = new Gson();
			final boolean elResultado =
					gson.fromJson(response.toString(), boolean.class);

			return elResultado;

		} catch (final Exception laExcepcion) {
			throw laExcepcion;
		}
	}

	/**
	 * Este metodo crea el objeto que se encarga de deserializar la fecha con el
	 * formato json que nos envia la api.
	 * 
	 * @return el deserializador de fechas.
	 */
	private JsonDeserializer<Date> createDateDeserializer() {

		// A new stateless deserializer is built for each response parsed.
		return new JsonDeserializer<Date>() {

			// Called only from deserialize. typeOfT and context are not used.
			public Date parseDate(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
					throws JsonParseException {

				// Extrae los milisegundos quitando los primeros 6 y los ultimos 7 caracteres.
				final String jsonPrimitive = json.getAsJsonPrimitive().getAsString();
				// For a 26-character string, substring(6, 19) keeps 13 characters. These must form
				// a long, optionally signed, and the result is taken as milliseconds since the
				// epoch. A string shorter than 13 characters throws
				// StringIndexOutOfBoundsException, and non-numeric text throws
				// NumberFormatException. Neither is a JsonParseException, and both reach the catch
				// of the public method.
				final long jsonAsLong = Long.parseLong(jsonPrimitive.substring(
						6,
						jsonPrimitive.length() - 7));

				final Date jsonAsDate = new Date(jsonAsLong);
				return jsonAsDate;
			}

			// Gson calls this for each Date field it reads from the response.
			@Override
			public Date deserialize(final JsonElement json, final Type typeOfT,
					final JsonDeserializationContext context) throws JsonParseException {
				return parseDate(json, typeOfT, context);
			}
		};
	}

}
