package mibedex.sesion;

import Configuracion.ConfigurationRepository;

import Contenedores.sesion.RespuestaDeInicioDeSesion;
import Contenedores.sesion.SolicitudDeInicioDeSesion;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mibedex.auth.RequestSerializer;

import org.apache.log4j.Logger;

/**
 * Cliente rest del servicio con que el agente inicia la sesión del suscriptor.
 */
public class SessionServiceClient {

	static final Logger log = Logger.getLogger(SessionServiceClient.class);

	String loginPath = "wcfv2/Sesion.Servicios/InicieLaSesion";

	/**
	 * Inicia la sesión con el certificado de autenticación de la tarjeta.
	 * @return la respuesta de la api, o una respuesta no exitosa si ocurre un error.
	 */
	public RespuestaDeInicioDeSesion inicieLaSesion(SolicitudDeInicioDeSesion losDatos) {
		RespuestaDeInicioDeSesion elResultado;
		try {
			final byte[] losDatosEnBytes = RequestSerializer.serialize(losDatos);
			final URL laUrlDelServicio = new URL(new ConfigurationRepository().getServiceUrl() + loginPath);
			final HttpURLConnection httpConnection = (HttpURLConnection) laUrlDelServicio.openConnection();
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "application/json");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setDoOutput(true);
			httpConnection.getOutputStream().write(losDatosEnBytes, 0, losDatosEnBytes.length);
			try (InputStreamReader laRespuesta = new InputStreamReader(httpConnection.getInputStream(), StandardCharsets.UTF_8)) {
				elResultado = new Gson().fromJson(laRespuesta, RespuestaDeInicioDeSesion.class);
			}
			httpConnection.disconnect();
		} catch (final Exception laExcepcion) {
			log.error("Ocurri\u00f3 un error al iniciar la sesi\u00f3n.", laExcepcion);
			elResultado = new RespuestaDeInicioDeSesion(false);
		}
		return elResultado;
	}
}
