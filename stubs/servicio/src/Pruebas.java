// Sustituto (stand-in) del hub y de la API REST del servicio de firma: un reemplazo simple para
// probar el agente en esta máquina; no es el servicio real.
//
// Interfaz de pruebas (HTTP simple, solo localhost): empuja mensajes del hub a un agente conectado y
// muestra lo que los agentes informaron. Si hay un solo agente conectado, "identificacion" es opcional.

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class Pruebas {

	static void atienda(HttpExchange ex, String laRuta) throws Exception {
		Map<String, String> q = Servicio.consulta(ex.getRequestURI().getRawQuery());
		String elMetodo = ex.getRequestMethod();
		Object laRespuesta;
		if (elMetodo.equals("GET")) {
			switch (laRuta) {
				case "/prueba/reportes":
					synchronized (Servicio.reportes) {
						laRespuesta = new ArrayList<>(Servicio.reportes);
					}
					break;
				case "/prueba/conexiones": {
					List<String> lasIdentificaciones = new ArrayList<>();
					for (Servicio.Suscriptor s : Hub.suscriptoresConectados()) {
						lasIdentificaciones.add(s.identificacion);
					}
					laRespuesta = lasIdentificaciones;
					break;
				}
				case "/prueba/solicitudes": {
					List<Map<String, Object>> lasSolicitudes = new ArrayList<>();
					for (Servicio.Pendiente p : Servicio.pendientes.values()) {
						lasSolicitudes.add(p.comoResumen());
					}
					laRespuesta = lasSolicitudes;
					break;
				}
				default:
					throw new Servicio.Problema(404, "No existe GET " + laRuta);
			}
		} else if (elMetodo.equals("POST")) {
			laRespuesta = atiendaUnPost(laRuta, q);
		} else {
			throw new Servicio.Problema(405, "Método no permitido: " + elMetodo);
		}
		Servicio.responda(ex, 200, "application/json; charset=utf-8", Servicio.GSON.toJson(laRespuesta));
	}

	static Object atiendaUnPost(String laRuta, Map<String, String> q) {
		if (laRuta.equals("/prueba/rechace-la-proxima-conexion")) {
			Hub.rechaceLaProxima.set(true);
			return Servicio.mapa("rechazaraLaProximaConexion", true);
		}
		Servicio.Suscriptor s = elegido(q.get("identificacion"));
		switch (laRuta) {
			case "/prueba/firme": {
				int elTipo = entero(q, "tipo", 1);
				if (elTipo < 1 || elTipo > 3) {
					throw new Servicio.Problema(400, "tipo debe ser 1, 2 o 3.");
				}
				String elTexto = "Documento de prueba para " + s.nombre + " (" + s.identificacion + "), " + Servicio.fechaYHora(new Date()) + ".";
				Servicio.Pendiente p = Servicio.creeYEnvie(s, elTipo, elTexto.getBytes(StandardCharsets.UTF_8),
						elTipo == 2 ? "Autenticación solicitada desde la interfaz de pruebas." : "Documento de prueba enviado desde la interfaz de pruebas.",
						"prueba", entero(q, "timeout", 0));
				JsonObject laSolicitud = Servicio.GSON.toJsonTree(p.laSolicitud).getAsJsonObject();
				laSolicitud.addProperty("CodigoCorrecto", p.codigoCorrecto);
				return laSolicitud;
			}
			case "/prueba/sesion-previa":
				return empujeYCierre(s, "DesconecteSesionPrevia");
			case "/prueba/inactividad":
				return empujeYCierre(s, "DesconecteLaSesionPorInactividad");
			case "/prueba/firma-no-realizada":
				return Servicio.mapa("identificacion", s.identificacion, "metodo", "MuestreElMensajeDeFirmaNoRealizada",
						"conexiones", Hub.envie(s, "MuestreElMensajeDeFirmaNoRealizada"));
			case "/prueba/cierre-movil": {
				int elId = entero(q, "id", 0);
				if (elId == 0) {
					throw new Servicio.Problema(400, "Falta id (la solicitud que se firmó en el móvil).");
				}
				// La solicitud, si existe y sigue en proceso, se da por firmada en el móvil.
				Servicio.Pendiente p = Servicio.pendientes.get(elId);
				String elEstado = "La solicitud " + elId + " no estaba en proceso para " + s.identificacion + ".";
				if (p != null && p.suscriptor == s && p.estado() == 0) {
					if (p.origen.equals("autenticacion") || p.origen.equals("configuracion")) {
						p.sesionEmitida = Servicio.nuevaSesion(s);
						p.termine(1, "Se autenticó en el dispositivo móvil.");
					} else {
						p.termine(2, "La solicitud se firmó en el dispositivo móvil.");
					}
					elEstado = p.motivo;
				}
				return Servicio.mapa("identificacion", s.identificacion, "metodo", "CierreLaFirmaPorqueSeFirmoEnElMovil",
						"conexiones", Hub.envie(s, "CierreLaFirmaPorqueSeFirmoEnElMovil", elId), "solicitud", elEstado);
			}
			default:
				throw new Servicio.Problema(404, "No existe POST " + laRuta);
		}
	}

	/** Empuja el aviso y revoca la sesión con que se conectó el agente. */
	static Object empujeYCierre(Servicio.Suscriptor s, String elMetodo) {
		for (Hub.Conexion c : Hub.conexiones.values()) {
			Servicio.Sesion laSesion = Servicio.sesiones.get(c.tokenDeSesion);
			if (c.suscriptor == s && c.activa() && laSesion != null) {
				laSesion.revocada = true;
			}
		}
		return Servicio.mapa("identificacion", s.identificacion, "metodo", elMetodo, "conexiones", Hub.envie(s, elMetodo));
	}

	static Servicio.Suscriptor elegido(String laIdentificacion) {
		List<Servicio.Suscriptor> losConectados = Hub.suscriptoresConectados();
		if (laIdentificacion == null || laIdentificacion.isBlank()) {
			if (losConectados.size() == 1) {
				return losConectados.get(0);
			}
			throw new Servicio.Problema(409, losConectados.isEmpty() ? "No hay agentes conectados."
					: "Hay " + losConectados.size() + " agentes conectados; indique identificacion.");
		}
		Servicio.Suscriptor s = Servicio.suscriptores.get(Servicio.clave(laIdentificacion));
		if (s == null || !losConectados.contains(s)) {
			throw new Servicio.Problema(404, "No hay un agente conectado con la identificación " + laIdentificacion + ".");
		}
		return s;
	}

	static int entero(Map<String, String> q, String elParametro, int porDefecto) {
		try {
			return q.containsKey(elParametro) ? Integer.parseInt(q.get(elParametro).trim()) : porDefecto;
		} catch (NumberFormatException laExcepcion) {
			throw new Servicio.Problema(400, elParametro + " debe ser un número.");
		}
	}
}
