package mibedex.config;

import Configuracion.ConfigurationRepository;

import Contenedores.config.requests.CompleteConfigAuthRequest;
import Contenedores.config.requests.ConfigAuthRequest;
import Contenedores.config.requests.GetConfigurationRequest;
import Contenedores.config.requests.PendingRequestsRequest;
import Contenedores.config.requests.UpdateConfigurationRequest;
import Contenedores.config.requests.responses.CompleteConfigAuthResponse;
import Contenedores.config.requests.responses.ConfigAuthResponse;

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

import mibedex.auth.RequestSerializer;

import org.apache.log4j.Logger;

/**
 * Esta clase representa el cliente rest para comunicarse con la api de configuracion
 * de Mibedex.
 * 
 */
public class ConfigServiceClient {

	static final Logger log = Logger.getLogger(ConfigServiceClient.class);

	/**
	 * Set only by the constructor and never refreshed, so a change in the configuration repository
	 * is seen only by a new client.
	 */
	String baseUrl = "";
	/**
	 * Each path is appended directly after baseUrl, which already ends with a slash, so a path
	 * must not start with one.
	 */
	String availabilityPath = "ElServicioEstaDisponible";
	String authenticatePath = "SoliciteLaAutenticacion";
	String completePath = "CompleteLaAutenticacion";
	String updateConfigPath = "ActualiceLaConfiguracion";
	String getConfigPath = "ObtengaLaConfiguracion";
	String pendingRequestsPath = "ConsulteYNotifiqueSolicitudEnProcesoAlAgenteMibedexPorAccesibilidad";

	/**
	 * The base url is resolved once here, and every call made through this instance reuses it.
	 */
	public ConfigServiceClient() {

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
				"wcfv2/Bccr.Firma.Fva.Configuraciones.Mibedex.Servicios/";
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
	 * Consulta en la api de Mibedex si el servicio de configuracion esta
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

			log.error("Ocurri\u00f3 un error al consultar si el servicio para configurar el agente mibedex est\u00E1 disponible en mibedex.",
					laExcepcion);
			elResultado = false;
		}

		return elResultado;
	}

	/**
	 * Solicita en Mibedex la autenticacion para poder configurar su agente por
	 * medio del servicio de la api.
	 * 
	 * @param losDatos
	 *            de la solicitud de autenticacion.
	 * @return la respuesta que la api nos da sobre el resultado de la
	 *         solicitud, o una respuesta no exitosa si ocurre un error.
	 */
	public ConfigAuthResponse requestConfigAuthentication(ConfigAuthRequest losDatos) {

		ConfigAuthResponse elResultado;

		try {

			// Serialized before the connection is opened so that Content-Length can be set from
			// the exact byte count.
			final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);

			final URL laUrlDelServicio = new URL(
					baseUrl + authenticatePath);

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
			elResultado = parseConfigAuthResponse(httpConnection);

			httpConnection.disconnect();

		} catch (final Exception laExcepcion) {

			log.error("Ocurri\u00f3 un error al intentar solicitar la autenticacion para configurar el agente en mibedex.",
					laExcepcion);
			// Every failure, local or remote, becomes a response built with false. The cause is
			// only logged.
			elResultado = new ConfigAuthResponse(false);
		}

		return elResultado;
	}

	/**
	 * Completa la autenticacion en Mibedex para poder configurar su agente por
	 * medio del servicio de la api.
	 * 
	 * @param losDatos
	 *            para completar la autenticacion.
	 * @return la respuesta que la api nos da sobre el resultado de completar
	 *         la autenticacion, o una respuesta no exitosa si ocurre un error.
	 */
	public CompleteConfigAuthResponse completeConfigAuthentication(CompleteConfigAuthRequest losDatos) {

		CompleteConfigAuthResponse elResultado;

		try {

			final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);

			final URL laUrlDelServicio = new URL(
					baseUrl + completePath);

			final HttpURLConnection httpConnection =
					(HttpURLConnection) laUrlDelServicio.openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setRequestProperty("Content-Length", Integer.toString(losDatosEnBytes.length));
			httpConnection.setDoOutput(true);

			httpConnection.getOutputStream().write(losDatosEnBytes, 0, losDatosEnBytes.length);

			// This is the only response in this client that is parsed with the date deserializer.
			elResultado = parseCompleteResponse(httpConnection);

			httpConnection.disconnect();

		} catch (final Exception laExcepcion) {

			log.error("Ocurri\u00f3 un error al intentar completar la autenticacion para configurar el agente en mibedex.",
					laExcepcion);
			elResultado = new CompleteConfigAuthResponse(false);
		}

		return elResultado;
	}

	/**
	 * Actualiza la configuracion del agente en Mibedex por medio del servicio
	 * de la api.
	 * 
	 * @param losDatos
	 *            de la configuracion que queremos modificar.
	 * @return true si la api indica que la modificacion fue exitosa; false si
	 *         no lo fue o si ocurre un error.
	 */
	public boolean updateConfiguration(UpdateConfigurationRequest losDatos) {

		boolean elResultado;

		try {

			final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);

			final URL laUrlDelServicio = new URL(
					baseUrl + updateConfigPath);

			final HttpURLConnection httpConnection =
					(HttpURLConnection) laUrlDelServicio.openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setRequestProperty("Content-Length", Integer.toString(losDatosEnBytes.length));
			httpConnection.setDoOutput(true);

			httpConnection.getOutputStream().write(losDatosEnBytes, 0, losDatosEnBytes.length);

			elResultado = parseUpdateResponse(httpConnection);

			httpConnection.disconnect();

		} catch (final Exception laExcepcion) {

			log.error("Ocurri\u00f3 un error al intentar modificar la configuraci\u00f3n en el agente en mibedex.",
					laExcepcion);
			// An empty body also ends here, because unboxing the null that Gson returns throws
			// NullPointerException.
			elResultado = false;
		}

		return elResultado;
	}

	/**
	 * Consulta la configuracion del agente en Mibedex por medio del servicio
	 * de la api.
	 * 
	 * @param losDatos
	 *            de la consulta de la configuracion.
	 * @return el valor booleano que responde la api; verdadero si ocurre un
	 *         error.
	 */
	public boolean getConfiguration(GetConfigurationRequest losDatos) {

		boolean elResultado;

		try {

			final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);

			final URL laUrlDelServicio = new URL(
					baseUrl + getConfigPath);

			final HttpURLConnection httpConnection =
					(HttpURLConnection) laUrlDelServicio.openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setRequestProperty("Content-Length", Integer.toString(losDatosEnBytes.length));
			httpConnection.setDoOutput(true);

			httpConnection.getOutputStream().write(losDatosEnBytes, 0, losDatosEnBytes.length);

			// The body must be a bare JSON boolean. No configuration object is read from it.
			elResultado = parseGetConfigResponse(httpConnection);

			httpConnection.disconnect();

		} catch (final Exception laExcepcion) {

			log.error("Ocurri\u00f3 un error al intentar consultar la configuraci\u00f3n en el agente en mibedex.",
					laExcepcion);
			// A failure yields true here, the opposite of isAvailable and updateConfiguration, as
			// the javadoc states. An empty body also lands here and so returns true.
			elResultado = true;
		}

		return elResultado;
	}

	/**
	 * Consulta las solicitudes en proceso y las notifica al agente Mibedex por
	 * medio del servicio de la api.
	 * 
	 * @param losDatos
	 *            de la consulta de solicitudes en proceso.
	 * @return el valor booleano que responde la api; verdadero si ocurre un
	 *         error.
	 */
	public boolean queryPendingRequests(PendingRequestsRequest losDatos) {

		boolean elResultado;

		try {

			final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);

			final URL laUrlDelServicio = new URL(
					baseUrl + pendingRequestsPath);

			final HttpURLConnection httpConnection =
					(HttpURLConnection) laUrlDelServicio.openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setRequestProperty("Content-Length", Integer.toString(losDatosEnBytes.length));
			httpConnection.setDoOutput(true);

			httpConnection.getOutputStream().write(losDatosEnBytes, 0, losDatosEnBytes.length);

			// This call parses with parseGetConfigResponse, which reads a bare JSON boolean
			// exactly like the other boolean parsers.
			elResultado = parseGetConfigResponse(httpConnection);

			httpConnection.disconnect();

		} catch (final Exception laExcepcion) {

			log.error("Ocurri\u00f3 un error al consultar solicitudes en proceso en mibedex.",
					laExcepcion);
			// As in getConfiguration, any failure, including an HTTP error status or an empty
			// body, yields true.
			elResultado = true;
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
			// NullPointerException, which the caller catches and turns into its failure value.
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
	 * del servicio de solicitud de autenticacion a un objeto
	 * ConfigAuthResponse.
	 * 
	 * @param httpConnection
	 *            que representa el canal de comunicacion usado para
	 *            conectarnos con el servicio y del que podemos obtener la
	 *            respuesta que la api nos responde desde su servidor.
	 * @return el objeto ConfigAuthResponse que es resultado deserializar
	 *         la respuesta recibida por la api.
	 * @throws Exception
	 *             si ocurre un error al intentar deserializar la respuesta.
	 */
	private ConfigAuthResponse parseConfigAuthResponse(final HttpURLConnection httpConnection) throws Exception {
		try {

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(httpConnection.getInputStream()));

			final StringBuilder response = new StringBuilder();
			String output;
			while ((output = reader.readLine()) != null) {
				response.append(output);
			}

			// No date deserializer is registered here, so any Date field in ConfigAuthResponse is
			// read with Gson's default handling.
			final Gson gson = new Gson();

			final ConfigAuthResponse elResultado =
					gson.fromJson(response.toString(), ConfigAuthResponse.class);

			return elResultado;

		} catch (final Exception laExcepcion) {
			throw laExcepcion;
		}
	}

	/**
	 * Este metodo se encarga de deserializar la respuesta recibida por parte
	 * del servicio de completar autenticacion a un objeto
	 * CompleteConfigAuthResponse.
	 * 
	 * @param httpConnection
	 *            que representa el canal de comunicacion usado para
	 *            conectarnos con el servicio y del que podemos obtener la
	 *            respuesta que la api nos responde desde su servidor.
	 * @return el objeto CompleteConfigAuthResponse que es resultado deserializar
	 *         la respuesta recibida por la api.
	 * @throws Exception
	 *             si ocurre un error al intentar deserializar la respuesta.
	 */
	private CompleteConfigAuthResponse parseCompleteResponse(final HttpURLConnection httpConnection) throws Exception {
		try {

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(httpConnection.getInputStream()));

			final StringBuilder response = new StringBuilder();
			String output;
			while ((output = reader.readLine()) != null) {
				response.append(output);
			}

			// The date deserializer applies only to Date fields of CompleteConfigAuthResponse.
			// Every other field uses Gson's default handling.
			final JsonDeserializer<Date> deserializer = createDateDeserializer();
			final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, deserializer).create();

			final CompleteConfigAuthResponse elResultado =
					gson.fromJson(response.toString(), CompleteConfigAuthResponse.class);

			return elResultado;

		} catch (final Exception laExcepcion) {
			throw laExcepcion;
		}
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
	private boolean parseUpdateResponse(final HttpURLConnection httpConnection) throws Exception {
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
	private boolean parseGetConfigResponse(final HttpURLConnection httpConnection) throws Exception {
		try {

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(httpConnection.getInputStream()));

			final StringBuilder response = new StringBuilder();
			String output;
			while ((output = reader.readLine()) != null) {
				response.append(output);
			}

			final Gson gson = new Gson();
			// Shared by getConfiguration and queryPendingRequests. Its exceptions become true in
			// both callers, not false.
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
				// NumberFormatException. Both escape fromJson and reach the catch of
				// completeConfigAuthentication.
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
