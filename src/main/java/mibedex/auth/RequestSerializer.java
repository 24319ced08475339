package mibedex.auth;

import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

/**
 * Convierte los datos de una solicitud a los bytes JSON que se envían a la api.
 */
public class RequestSerializer {

	public static byte[] serialize(Object losDatos) {
		return new Gson().toJson(losDatos).getBytes(StandardCharsets.UTF_8);
	}
}
