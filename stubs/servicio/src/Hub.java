// Sustituto (stand-in) del hub y de la API REST del servicio de firma: un reemplazo simple para
// probar el agente en esta máquina; no es el servicio real.
//
// Hub "administradorDeClientes" con el protocolo JSON de ASP.NET SignalR 2 sobre server-sent events:
// /signalr/negotiate, connect, reconnect, start, ping, send y abort.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class Hub {

	static final String NOMBRE = "administradorDeClientes";
	static final int SEGUNDOS_ENTRE_LATIDOS = 10;
	static final long DESCONEXION_MS = 30_000;

	/** La interfaz de pruebas pide que la próxima negociación falle, como un hub que no atiende una vez. */
	static final AtomicBoolean rechaceLaProxima = new AtomicBoolean();

	/** Conexiones por connectionToken. */
	static final Map<String, Conexion> conexiones = new ConcurrentHashMap<>();

	static class Conexion {
		final String elId = UUID.randomUUID().toString();
		final String elToken = Servicio.aleatorio(24);
		final String tokenDeSesion;
		final Servicio.Suscriptor suscriptor;
		/** Mensajes ya numerados (el número es el "C" del protocolo); se guardan los últimos para las reconexiones. */
		final TreeMap<Integer, String> mensajes = new TreeMap<>();
		int ultimo;
		int generacion;
		boolean flujoAbierto, conectadaAlgunaVez, cerrada, reemplazada;
		long ultimaActividad = System.currentTimeMillis();

		Conexion(Servicio.Suscriptor elSuscriptor, String elTokenDeSesion) {
			suscriptor = elSuscriptor;
			tokenDeSesion = elTokenDeSesion;
		}

		/** Con flujo abierto, o perdido hace menos que el DisconnectTimeout. */
		synchronized boolean activa() {
			return !cerrada && !reemplazada && conectadaAlgunaVez
					&& (flujoAbierto || System.currentTimeMillis() - ultimaActividad < DESCONEXION_MS);
		}

		synchronized void agregue(String laInvocacion) {
			mensajes.put(++ultimo, laInvocacion);
			// This stub keeps only the last 50 messages for reconnects, while ASP.NET SignalR 2
			// keeps a per-connection buffer of 1000 messages by default. A client that reconnects
			// after more than 50 pushes therefore never gets the older ones here.
			while (mensajes.size() > 50) {
				mensajes.pollFirstEntry();
			}
			notifyAll();
		}

		synchronized void cierre() {
			cerrada = true;
			notifyAll();
		}
	}

	static void atienda(HttpExchange ex, String laOperacion) throws Exception {
		Map<String, String> q = Servicio.consulta(ex.getRequestURI().getRawQuery());
		String laAutorizacion = ex.getRequestHeaders().getFirst("Authorization");
		String elTokenDeSesion = laAutorizacion != null && laAutorizacion.startsWith("Bearer ") ? laAutorizacion.substring(7).trim() : null;

		if (laOperacion.equals("negotiate")) {
			if (rechaceLaProxima.getAndSet(false)) {
				throw new Servicio.Problema(503, "La interfaz de pruebas pidió rechazar esta conexión.");
			}
			Servicio.Sesion laSesion = Servicio.sesion(elTokenDeSesion);
			if (laSesion == null) {
				throw new Servicio.Problema(401, "Falta el token de una sesión vigente (Authorization: Bearer <token>).");
			}
			reviseLosHubs(q.get("connectionData"));
			Conexion c = new Conexion(laSesion.suscriptor, laSesion.token);
			conexiones.put(c.elToken, c);
			Servicio.registre("Negociada la conexión %s de %s", c.elId, laSesion.suscriptor.identificacion);
			json(ex, Servicio.mapa("Url", "/signalr", "ConnectionToken", c.elToken, "ConnectionId", c.elId,
					"KeepAliveTimeout", 20.0, "DisconnectTimeout", DESCONEXION_MS / 1000.0, "ConnectionTimeout", 110.0,
					"TryWebSockets", false, "ProtocolVersion", q.getOrDefault("clientProtocol", "1.3"),
					"TransportConnectTimeout", 5.0, "LongPollDelay", 0.0));
			return;
		}

		Conexion c = conexiones.get(q.getOrDefault("connectionToken", ""));
		if (c == null || c.cerrada) {
			throw new Servicio.Problema(404, "La conexión no existe o ya terminó.");
		}
		// Toda solicitud del hub trae el token; tiene que ser del mismo suscriptor (aunque ya haya vencido).
		Servicio.Sesion laSesion = elTokenDeSesion == null ? null : Servicio.sesiones.get(elTokenDeSesion);
		if (laSesion == null || laSesion.suscriptor != c.suscriptor) {
			throw new Servicio.Problema(403, "El token no corresponde a la conexión.");
		}
		switch (laOperacion) {
			case "connect":
			case "reconnect":
				// ASP.NET SignalR 2 also serves the webSockets, longPolling and foreverFrame
				// transports, but this stub accepts only serverSentEvents. Negotiation answers
				// TryWebSockets false to match.
				if (!q.getOrDefault("transport", "").equals("serverSentEvents")) {
					throw new Servicio.Problema(400, "Este hub solo admite el transporte serverSentEvents.");
				}
				atiendaElFlujo(ex, c, laOperacion.equals("reconnect"), q.get("messageId"));
				break;
			case "start":
				json(ex, Servicio.mapa("Response", "started"));
				break;
			case "ping":
				json(ex, Servicio.mapa("Response", "pong"));
				break;
			case "send":
				String elCuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				json(ex, invoque(c, Servicio.consulta(elCuerpo).get("data")));
				break;
			case "abort":
				c.cierre();
				conexiones.remove(c.elToken);
				Servicio.registre("Conexión %s de %s abortada por el cliente", c.elId, c.suscriptor.identificacion);
				Servicio.responda(ex, 200, "text/plain", "");
				break;
			default:
				throw new Servicio.Problema(404, "Operación desconocida: " + laOperacion);
		}
	}

	/** connectionData = [{"name":"administradordeclientes"}]; los nombres de hub no distinguen mayúsculas. */
	static void reviseLosHubs(String connectionData) {
		if (connectionData == null) {
			return;
		}
		for (JsonElement elHub : JsonParser.parseString(connectionData).getAsJsonArray()) {
			if (!NOMBRE.equalsIgnoreCase(Servicio.texto(elHub.getAsJsonObject(), "name"))) {
				throw new Servicio.Problema(400, "Hub desconocido: " + elHub);
			}
		}
	}

	/** La respuesta a /send: {"I":id} (con "E" si el método o el hub no existen). */
	static Map<String, Object> invoque(Conexion c, String data) {
		JsonObject laInvocacion = JsonParser.parseString(data).getAsJsonObject();
		String elHub = Servicio.texto(laInvocacion, "H"), elMetodo = Servicio.texto(laInvocacion, "M");
		JsonArray losArgumentos = laInvocacion.has("A") ? laInvocacion.getAsJsonArray("A") : new JsonArray();
		JsonElement elArgumento = losArgumentos.size() > 0 ? losArgumentos.get(0) : null;
		Map<String, Object> laRespuesta = Servicio.mapa("I", Servicio.texto(laInvocacion, "I"));
		if (!NOMBRE.equalsIgnoreCase(elHub)) {
			laRespuesta.put("E", "Hub desconocido: " + elHub);
		} else if ("FirmaRealizada".equalsIgnoreCase(elMetodo)) {
			Servicio.reporte("FirmaRealizada", c.suscriptor, elArgumento, Servicio.firmaRealizada(c.suscriptor, elArgumento));
		} else if ("ReporteDesconexion".equalsIgnoreCase(elMetodo)) {
			Servicio.reporte("ReporteDesconexion", c.suscriptor, elArgumento, "El agente se desconecta.");
		} else {
			laRespuesta.put("E", "'" + elMetodo + "' no es un método del hub " + NOMBRE + ".");
		}
		return laRespuesta;
	}

	/**
	 * El flujo text/event-stream: "data: initialized", el mensaje de inicio {"S":1} y luego cada mensaje
	 * como {"C":"<n>","M":[invocación]}; sin mensajes, un latido "data: {}" cada diez segundos.
	 */
	static void atiendaElFlujo(HttpExchange ex, Conexion c, boolean esReconexion, String elMessageId) {
		int miGeneracion, elUltimoEnviado;
		List<Conexion> lasAnteriores = new ArrayList<>();
		synchronized (c) {
			miGeneracion = ++c.generacion;
			elUltimoEnviado = 0;
			if (esReconexion) {
				try {
					// Here messageId is the plain number sent as "C", while SignalR 2 itself sends
					// opaque cursor strings. A value that does not parse counts as the latest
					// message, so buffered messages are not resent.
					elUltimoEnviado = Integer.parseInt(elMessageId);
				} catch (Exception laExcepcion) {
					elUltimoEnviado = c.ultimo;
				}
			}
			c.flujoAbierto = true;
			c.conectadaAlgunaVez = true;
		}
		if (!esReconexion) {
			// Una conexión con otra sesión del mismo suscriptor la reemplaza: la anterior recibe DesconecteSesionPrevia.
			for (Conexion otra : conexiones.values()) {
				if (otra != c && otra.suscriptor == c.suscriptor && !otra.tokenDeSesion.equals(c.tokenDeSesion) && otra.activa()) {
					lasAnteriores.add(otra);
				}
			}
		}
		Servicio.registre("%s la conexión %s de %s", esReconexion ? "Reconectada" : "Conectada", c.elId, c.suscriptor.identificacion);
		try (OutputStream os = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
			ex.getResponseHeaders().set("Cache-Control", "no-cache");
			ex.sendResponseHeaders(200, 0);
			escriba(os, "initialized");
			if (!esReconexion) {
				escriba(os, "{\"C\":\"" + elUltimoEnviado + "\",\"S\":1,\"M\":[]}");
			}
			for (Conexion otra : lasAnteriores) {
				enviele(otra, "DesconecteSesionPrevia");
				synchronized (otra) {
					otra.reemplazada = true;
				}
				Servicio.Sesion laAnterior = Servicio.sesiones.get(otra.tokenDeSesion);
				if (laAnterior != null) {
					laAnterior.revocada = true;
				}
			}
			while (true) {
				List<Map.Entry<Integer, String>> losNuevos;
				synchronized (c) {
					if (c.generacion == miGeneracion && !c.cerrada && c.ultimo == elUltimoEnviado) {
						c.wait(SEGUNDOS_ENTRE_LATIDOS * 1000L);
					}
					if (c.generacion != miGeneracion || c.cerrada) {
						break;
					}
					losNuevos = new ArrayList<>(c.mensajes.tailMap(elUltimoEnviado, false).entrySet());
					elUltimoEnviado = c.ultimo;
				}
				if (losNuevos.isEmpty()) {
					escriba(os, "{}");
				}
				for (Map.Entry<Integer, String> elMensaje : losNuevos) {
					escriba(os, "{\"C\":\"" + elMensaje.getKey() + "\",\"M\":[" + elMensaje.getValue() + "]}");
				}
			}
		} catch (IOException | InterruptedException laExcepcion) {
			// El cliente cerró el flujo.
		} finally {
			synchronized (c) {
				if (c.generacion == miGeneracion) {
					c.flujoAbierto = false;
					c.ultimaActividad = System.currentTimeMillis();
				}
			}
			ex.close();
			Servicio.registre("Terminó el flujo de la conexión %s de %s", c.elId, c.suscriptor.identificacion);
		}
	}

	static void escriba(OutputStream os, String losDatos) throws IOException {
		os.write(("data: " + losDatos + "\n\n").getBytes(StandardCharsets.UTF_8));
		os.flush();
	}

	/** Empuja una invocación a las conexiones activas del suscriptor; devuelve a cuántas. */
	static int envie(Servicio.Suscriptor s, String elMetodo, Object... losArgumentos) {
		int cuantas = 0;
		for (Conexion c : conexiones.values()) {
			if (c.suscriptor == s && c.activa()) {
				enviele(c, elMetodo, losArgumentos);
				cuantas++;
			}
		}
		return cuantas;
	}

	static void enviele(Conexion c, String elMetodo, Object... losArgumentos) {
		c.agregue(Servicio.GSON.toJson(Servicio.mapa("H", NOMBRE, "M", elMetodo, "A", losArgumentos)));
	}

	static int conectadas(Servicio.Suscriptor s) {
		int cuantas = 0;
		for (Conexion c : conexiones.values()) {
			if (c.suscriptor == s && c.activa()) {
				cuantas++;
			}
		}
		return cuantas;
	}

	static List<Servicio.Suscriptor> suscriptoresConectados() {
		List<Servicio.Suscriptor> losConectados = new ArrayList<>();
		for (Conexion c : conexiones.values()) {
			if (c.activa() && !losConectados.contains(c.suscriptor)) {
				losConectados.add(c.suscriptor);
			}
		}
		return losConectados;
	}

	/** Quita las conexiones cerradas o sin flujo desde hace más que el DisconnectTimeout. */
	static void limpie() {
		long ahora = System.currentTimeMillis();
		conexiones.values().removeIf(c -> {
			synchronized (c) {
				boolean quitar = c.cerrada || (!c.flujoAbierto && ahora - c.ultimaActividad > 2 * DESCONEXION_MS);
				if (quitar) {
					c.cierre();
				}
				return quitar;
			}
		});
	}

	static void json(HttpExchange ex, Object elObjeto) {
		Servicio.responda(ex, 200, "application/json; charset=utf-8", Servicio.GSON.toJson(elObjeto));
	}
}
