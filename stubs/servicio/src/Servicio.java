// Sustituto (stand-in) del hub y de la API REST del servicio de firma: un reemplazo simple para
// probar el agente en esta máquina; no es el servicio real.
//
// Estado en memoria: suscriptores (por identificación), tokens con vencimiento, solicitudes de firma
// pendientes, dispositivos móviles, configuración y la bitácora de lo que informan los agentes.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

public class Servicio {

	/** Fechas al estilo .NET: "/Date(<milisegundos>-0600)/". Los nulos no se escriben. */
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (laFecha, elTipo, elContexto) ->
					new JsonPrimitive("/Date(" + laFecha.getTime() + "-0600)/"))
			.create();
	static final SecureRandom AZAR = new SecureRandom();
	static final AtomicInteger CONTADOR = new AtomicInteger(1000);
	static final String[] CODIGOS_DE_ERROR = {"SinError", "PinIncorrecto", "PinBloqueado", "ProblemasAlFirmar",
			"RechazoDelSuscriptor", "TimeOutDeFirma"};

	static final int TAMANO_MAXIMO_MB = entero("TAMANO_MAXIMO_MB", 5);
	static final int VIGENCIA_EN_SEGUNDOS = entero("VIGENCIA_TOKEN_SEGUNDOS", 3600);
	/** Segundos que se dan al suscriptor para firmar si la solicitud no pide otros. */
	static final int TIMEOUT_POR_DEFECTO = 120;
	static String elLogo;

	static final Map<String, Suscriptor> suscriptores = new ConcurrentHashMap<>();
	static final Map<String, Sesion> sesiones = new ConcurrentHashMap<>();
	static final Map<Integer, Pendiente> pendientes = new ConcurrentHashMap<>();
	static final List<Map<String, Object>> reportes = Collections.synchronizedList(new ArrayList<>());

	// ---------------------------------------------------------------- estado

	static class Suscriptor {
		final String clave;
		final String identificacion;
		volatile String nombre;
		volatile X509Certificate certificado;
		volatile boolean inicioAutomatico = true;
		final List<Dispositivo> dispositivos = new ArrayList<>();

		Suscriptor(String laIdentificacion) {
			identificacion = laIdentificacion;
			clave = clave(laIdentificacion);
			// Cada suscriptor nuevo trae dispositivos: dos preregistrados por registrar, dos registrados
			// con el PIN bloqueado y uno registrado sin bloqueo.
			long ahora = System.currentTimeMillis(), dia = TimeUnit.DAYS.toMillis(1);
			dispositivos.add(new Dispositivo("Samsung", "Galaxy A54", "Teléfono personal", ahora - 2 * dia, ahora + 5 * dia, false, false));
			dispositivos.add(new Dispositivo("Apple", "iPhone 13", "Teléfono del trabajo", ahora - dia, ahora + 6 * dia, false, false));
			dispositivos.add(new Dispositivo("Motorola", "Moto G84", "Teléfono anterior", ahora - 90 * dia, ahora - 83 * dia, true, true));
			dispositivos.add(new Dispositivo("Xiaomi", "Redmi Pad SE", "Tableta", ahora - 40 * dia, ahora - 33 * dia, true, true));
			dispositivos.add(new Dispositivo("Huawei", "P30", "Teléfono de respaldo", ahora - 20 * dia, ahora - 13 * dia, true, false));
		}
	}

	static class Sesion {
		final String token = aleatorio(24);
		final Suscriptor suscriptor;
		final long expira = System.currentTimeMillis() + VIGENCIA_EN_SEGUNDOS * 1000L;
		volatile boolean revocada;

		Sesion(Suscriptor elSuscriptor) {
			suscriptor = elSuscriptor;
		}

		boolean vigente() {
			return !revocada && System.currentTimeMillis() < expira;
		}
	}

	static class Dispositivo {
		final int idDispositivoMovil = CONTADOR.incrementAndGet();
		final String marca, modelo, nombre;
		final Date preregistro, vencimiento;
		boolean registrado, pinBloqueado;

		Dispositivo(String laMarca, String elModelo, String elNombre, long elPreregistro, long elVencimiento,
				boolean estaRegistrado, boolean tienePinBloqueado) {
			marca = laMarca;
			modelo = elModelo;
			nombre = elNombre;
			preregistro = new Date(elPreregistro);
			vencimiento = new Date(elVencimiento);
			registrado = estaRegistrado;
			pinBloqueado = tienePinBloqueado;
		}

		Map<String, Object> comoInfo() {
			return mapa("idDispositivoMovil", idDispositivoMovil, "marca", marca, "modelo", modelo, "nombre", nombre,
					"fechaPreregistro", fecha(preregistro), "fechaPreregistroVencimiento", fecha(vencimiento));
		}
	}

	/** Lo que viaja en Firme; los nombres son los de Contenedores.Solicitud. */
	static class Solicitud {
		int IdDeLaSolicitud;
		int TipoDeFirma;
		String RazonSocial;
		String IdentidadDeMarca;
		String Codigo1;
		String Codigo2;
		String Codigo3;
		int TimeoutEnSegundos;
		boolean DebeInformarVencimiento;
		String TextoVencimiento;
		String ResumenDelDocumento;
		String DatosAFirmar;
		String Logo;
	}

	/** Una solicitud enviada a un agente y lo que se sabe de ella: 0 en proceso, 1 completada, 2 no completada. */
	static class Pendiente {
		final Solicitud laSolicitud;
		final Suscriptor suscriptor;
		final String codigoCorrecto;
		final String origen;
		final byte[] losDatos;
		final long expira;
		int estado = 0;
		String motivo = "En proceso";
		String laFirma, elCertificado;
		Date fechaDeFirma;
		Sesion sesionEmitida;

		Pendiente(Solicitud solicitud, Suscriptor elSuscriptor, String elCodigo, String elOrigen, byte[] datos) {
			laSolicitud = solicitud;
			suscriptor = elSuscriptor;
			codigoCorrecto = elCodigo;
			origen = elOrigen;
			losDatos = datos;
			// Unos segundos de gracia para que llegue el aviso de tiempo vencido del agente.
			expira = System.currentTimeMillis() + (solicitud.TimeoutEnSegundos + 10) * 1000L;
		}

		synchronized int estado() {
			if (estado == 0 && System.currentTimeMillis() > expira) {
				termine(2, "Se agotó el tiempo para firmar.");
			}
			return estado;
		}

		synchronized void termine(int elEstado, String elMotivo) {
			if (estado == 0) {
				estado = elEstado;
				motivo = elMotivo;
				notifyAll();
			}
		}

		synchronized int espere() throws InterruptedException {
			while (estado() == 0) {
				wait(Math.max(1, expira - System.currentTimeMillis()));
			}
			return estado;
		}

		Map<String, Object> comoResumen() {
			return mapa("idDeLaSolicitud", laSolicitud.IdDeLaSolicitud, "tipoDeFirma", laSolicitud.TipoDeFirma,
					"origen", origen, "identificacion", suscriptor.identificacion, "codigoCorrecto", codigoCorrecto,
					"estado", estado(), "motivo", motivo);
		}
	}

	/** Error que se contesta con un código HTTP y un mensaje. */
	static class Problema extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int codigo;

		Problema(int elCodigo, String elMensaje) {
			super(elMensaje);
			codigo = elCodigo;
		}
	}

	// ---------------------------------------------------------------- arranque

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int puertoHttps = entero("PUERTO_HTTPS", 8443);
		int puertoPruebas = entero("PUERTO_PRUEBAS", 8081);
		String elAlmacen = System.getenv("ALMACEN_DE_LLAVES");
		char[] laClave = System.getenv().getOrDefault("CLAVE_DEL_ALMACEN", "changeit").toCharArray();
		if (elAlmacen == null) {
			throw new IllegalStateException("Falta ALMACEN_DE_LLAVES (PKCS12 con la llave y el certificado de localhost).");
		}
		elLogo = creeElLogo();

		KeyStore lasLlaves = KeyStore.getInstance("PKCS12");
		try (FileInputStream elArchivo = new FileInputStream(elAlmacen)) {
			lasLlaves.load(elArchivo, laClave);
		}
		KeyManagerFactory elAdministrador = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		elAdministrador.init(lasLlaves, laClave);
		SSLContext elContexto = SSLContext.getInstance("TLS");
		elContexto.init(elAdministrador.getKeyManagers(), null, null);

		InetAddress local = InetAddress.getLoopbackAddress();
		HttpsServer elServicio = HttpsServer.create(new InetSocketAddress(local, puertoHttps), 50);
		elServicio.setHttpsConfigurator(new HttpsConfigurator(elContexto));
		elServicio.createContext("/", laSolicitud -> atienda(laSolicitud, false));
		elServicio.setExecutor(Executors.newCachedThreadPool());
		elServicio.start();

		HttpServer lasPruebas = HttpServer.create(new InetSocketAddress(local, puertoPruebas), 20);
		lasPruebas.createContext("/", laSolicitud -> atienda(laSolicitud, true));
		lasPruebas.setExecutor(Executors.newCachedThreadPool());
		lasPruebas.start();

		Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(Hub::limpie, 10, 10, TimeUnit.SECONDS);
		registre("Servicio sustituto escuchando: https://localhost:%d/ (hub y API REST), http://localhost:%d/prueba/ (pruebas)",
				puertoHttps, puertoPruebas);
	}

	static void atienda(HttpExchange elIntercambio, boolean esDePruebas) {
		String laRuta = elIntercambio.getRequestURI().getPath();
		try {
			if (esDePruebas) {
				Pruebas.atienda(elIntercambio, laRuta);
			} else if (laRuta.startsWith("/signalr/")) {
				Hub.atienda(elIntercambio, laRuta.substring("/signalr/".length()));
			} else if (laRuta.equals("/")) {
				responda(elIntercambio, 403, "text/plain; charset=utf-8", "Prohibido: esta es la dirección del hub.");
			} else {
				Object laRespuesta = atiendaLaApi(elIntercambio.getRequestMethod(), laRuta, elIntercambio);
				responda(elIntercambio, 200, "application/json; charset=utf-8", GSON.toJson(laRespuesta));
			}
		} catch (Problema elProblema) {
			registre("%s %s -> %d %s", elIntercambio.getRequestMethod(), laRuta, elProblema.codigo, elProblema.getMessage());
			responda(elIntercambio, elProblema.codigo, "application/json; charset=utf-8",
					GSON.toJson(mapa("error", elProblema.getMessage())));
		} catch (Exception laExcepcion) {
			registre("%s %s -> 500 %s", elIntercambio.getRequestMethod(), laRuta, laExcepcion);
			laExcepcion.printStackTrace();
			responda(elIntercambio, 500, "application/json; charset=utf-8",
					GSON.toJson(mapa("error", String.valueOf(laExcepcion))));
		}
	}

	// ---------------------------------------------------------------- API REST

	static Object atiendaLaApi(String elMetodo, String laRuta, HttpExchange elIntercambio) throws Exception {
		String[] lasPartes = laRuta.split("/");
		if (lasPartes.length != 4 || !lasPartes[1].equals("wcfv2")) {
			throw new Problema(404, "No existe " + laRuta);
		}
		String laOperacion = lasPartes[2] + "/" + lasPartes[3];
		if (elMetodo.equals("GET")) {
			if (lasPartes[3].equals("ElServicioEstaDisponible")) {
				return true;
			}
			if (laOperacion.equals("Firma.Servicios/ObtengaElTamanoMaximo")
					|| laOperacion.equals("Validador.Servicios/ObtengaElTamanoMaximo")) {
				return TAMANO_MAXIMO_MB;
			}
			throw new Problema(404, "No existe GET " + laRuta);
		}
		if (!elMetodo.equals("POST")) {
			throw new Problema(405, "Método no permitido: " + elMetodo);
		}
		String elCuerpo = new String(elIntercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject o = elCuerpo.isBlank() ? new JsonObject() : JsonParser.parseString(elCuerpo).getAsJsonObject();
		registre("POST %s", laOperacion);
		switch (laOperacion) {
			case "Sesion.Servicios/InicieLaSesion":
				return inicieLaSesion(o);
			case "Bccr.Firma.Fva.Autenticacion.Mibedex.Servicios/RecibaLaSolicitudDeAutenticacion": {
				Pendiente p = soliciteAutenticacion(texto(o, "identificacion"), "autenticacion");
				return p == null ? mapa("fueExitoso", false)
						: mapa("fueExitoso", true, "idDeLaSolicitud", p.laSolicitud.IdDeLaSolicitud,
								"fechaDeExpiracion", new Date(p.expira));
			}
			case "Bccr.Firma.Fva.Autenticacion.Mibedex.Servicios/ConsulteElEstadoDeLaSolicitudDeAutenticacion": {
				Pendiente p = pendientes.get(entero(o, "idDeLaSolicitud"));
				if (p == null) {
					return mapa("fueExitoso", false);
				}
				Map<String, Object> laRespuesta = mapa("fueExitoso", true, "estado", p.estado());
				if (p.estado() == 1 && p.sesionEmitida != null) {
					laRespuesta.put("token", p.sesionEmitida.token);
					laRespuesta.put("vigenciaEnSegundos", VIGENCIA_EN_SEGUNDOS);
				}
				return laRespuesta;
			}
			case "Bccr.Firma.Fva.Autenticacion.Mibedex.Servicios/CanceleLaSolicitudDeAutenticacionOFirmaDelSuscriptor": {
				Pendiente p = pendientes.get(entero(o, "idDeLaSolicitud"));
				if (p == null || p.estado() != 0) {
					return false;
				}
				p.termine(2, "La solicitud se canceló.");
				return true;
			}
			case "Bccr.Firma.Fva.Configuraciones.Mibedex.Servicios/SoliciteLaAutenticacion": {
				Pendiente p = soliciteAutenticacion(texto(o, "identificacion"), "configuracion");
				return p == null ? mapa("fueExitoso", false)
						: mapa("fueExitoso", true, "idDeLaSolicitud", p.laSolicitud.IdDeLaSolicitud);
			}
			case "Bccr.Firma.Fva.Configuraciones.Mibedex.Servicios/CompleteLaAutenticacion": {
				// Espera a que el agente conteste (o a que venza la solicitud).
				Pendiente p = pendientes.get(entero(o, "idDeLaSolicitud"));
				if (p == null || !p.origen.equals("configuracion") || p.espere() != 1) {
					return mapa("fueExitoso", false);
				}
				return mapa("fueExitoso", true, "token", p.sesionEmitida.token, "fechaDeExpiracion", new Date(p.sesionEmitida.expira));
			}
			case "Bccr.Firma.Fva.Configuraciones.Mibedex.Servicios/ObtengaLaConfiguracion":
				return sesionValida(texto(o, "token")).suscriptor.inicioAutomatico;
			case "Bccr.Firma.Fva.Configuraciones.Mibedex.Servicios/ActualiceLaConfiguracion": {
				Sesion laSesion = sesion(texto(o, "token"));
				if (laSesion == null) {
					return false;
				}
				laSesion.suscriptor.inicioAutomatico = o.has("inicioAutomatico") && o.get("inicioAutomatico").getAsBoolean();
				return true;
			}
			case "Bccr.Firma.Fva.Configuraciones.Mibedex.Servicios/ConsulteYNotifiqueSolicitudEnProcesoAlAgenteMibedexPorAccesibilidad": {
				// Si hay solicitudes en proceso se le vuelven a enviar al agente.
				Suscriptor s = suscriptores.get(clave(texto(o, "identificacion")));
				boolean hayPendientes = false;
				for (Pendiente p : pendientes.values()) {
					if (p.suscriptor == s && p.estado() == 0) {
						hayPendientes = true;
						Hub.envie(s, "Firme", p.laSolicitud);
					}
				}
				return hayPendientes;
			}
			case "Firma.Servicios/CargueElDocumento":
				return Documentos.cargue(sesion(texto(o, "token")), o);
			case "Firma.Servicios/FirmeElDocumento":
				return Documentos.firme(sesion(texto(o, "token")), o);
			case "Validador.Servicios/ValideElDocumento":
				return Documentos.valide(sesion(texto(o, "token")), o);
			case "Movil.Servicios/ListeLosDispositivosParaRegistrar":
				return listeDispositivos(sesion(texto(o, "token")), false);
			case "Movil.Servicios/ListeLosDispositivosParaDesbloquear":
				return listeDispositivos(sesion(texto(o, "token")), true);
			case "Movil.Servicios/RegistreElDispositivo":
				return cambieDispositivo(sesion(texto(o, "token")), entero(o, "idDispositivoMovil"), false);
			case "Movil.Servicios/DesbloqueeElPin":
				return cambieDispositivo(sesion(texto(o, "token")), entero(o, "idDispositivoMovil"), true);
			default:
				throw new Problema(404, "No existe POST " + laRuta);
		}
	}

	/** El certificado manda: la identificación viene en SERIALNUMBER y el nombre en CN. */
	static Object inicieLaSesion(JsonObject o) {
		X509Certificate elCertificado;
		try {
			elCertificado = certificado(texto(o, "certificado"));
			elCertificado.checkValidity();
		} catch (Exception laExcepcion) {
			registre("InicieLaSesion rechazada: certificado inválido o vencido (%s)", laExcepcion.getMessage());
			return mapa("fueExitoso", false);
		}
		String laSerie = atributo(elCertificado, "SERIALNUMBER");
		String laIdentificacion = texto(o, "identificacion");
		if (laIdentificacion == null || laIdentificacion.isBlank()) {
			laIdentificacion = laSerie;
		}
		if (laIdentificacion == null || (laSerie != null && !clave(laSerie).equals(clave(laIdentificacion)))) {
			registre("InicieLaSesion rechazada: la identificación %s no es la del certificado (%s)", laIdentificacion, laSerie);
			return mapa("fueExitoso", false);
		}
		String laIdentificacionFinal = laIdentificacion;
		Suscriptor s = suscriptores.computeIfAbsent(clave(laIdentificacion), k -> new Suscriptor(laIdentificacionFinal));
		String elNombre = texto(o, "nombre");
		s.nombre = elNombre != null && !elNombre.isBlank() ? elNombre : atributo(elCertificado, "CN");
		s.certificado = elCertificado;
		Sesion laSesion = nuevaSesion(s);
		registre("Sesión iniciada para %s (%s)", s.identificacion, s.nombre);
		return mapa("fueExitoso", true, "token", laSesion.token, "vigenciaEnSegundos", VIGENCIA_EN_SEGUNDOS);
	}

	static Pendiente soliciteAutenticacion(String laIdentificacion, String elOrigen) {
		Suscriptor s = laIdentificacion == null ? null : suscriptores.get(clave(laIdentificacion));
		if (s == null || Hub.conectadas(s) == 0) {
			registre("No hay un agente conectado para %s", laIdentificacion);
			return null;
		}
		String elReto = laIdentificacion + "|" + new Date() + "|" + aleatorio(32);
		return creeYEnvie(s, 2, elReto.getBytes(StandardCharsets.UTF_8),
				"Solicitud de autenticación de " + s.nombre + " recibida el " + fechaYHora(new Date()) + ".", elOrigen, null);
	}

	static Object listeDispositivos(Sesion laSesion, boolean paraDesbloquear) {
		if (laSesion == null) {
			return mapa("fueExitoso", false, "dispositivos", List.of());
		}
		List<Map<String, Object>> losDispositivos = new ArrayList<>();
		synchronized (laSesion.suscriptor.dispositivos) {
			for (Dispositivo d : laSesion.suscriptor.dispositivos) {
				if (paraDesbloquear ? d.registrado && d.pinBloqueado : porRegistrar(d)) {
					losDispositivos.add(d.comoInfo());
				}
			}
		}
		return mapa("fueExitoso", true, "dispositivos", losDispositivos);
	}

	static Object cambieDispositivo(Sesion laSesion, int elId, boolean desbloquear) {
		if (laSesion == null) {
			return mapa("fueExitoso", false, "mensaje", "La sesión no es válida o ya venció.");
		}
		synchronized (laSesion.suscriptor.dispositivos) {
			for (Dispositivo d : laSesion.suscriptor.dispositivos) {
				if (d.idDispositivoMovil != elId) {
					continue;
				}
				if (desbloquear && d.registrado && d.pinBloqueado) {
					d.pinBloqueado = false;
					return mapa("fueExitoso", true, "mensaje", "Se desbloqueó el PIN del dispositivo " + d.nombre + ".");
				}
				if (!desbloquear && porRegistrar(d)) {
					d.registrado = true;
					return mapa("fueExitoso", true, "mensaje", "El dispositivo " + d.nombre + " quedó registrado.");
				}
				return mapa("fueExitoso", false, "mensaje", desbloquear
						? "El dispositivo " + d.nombre + " no tiene el PIN bloqueado."
						: "El dispositivo " + d.nombre + " no está pendiente de registro.");
			}
		}
		return mapa("fueExitoso", false, "mensaje", "El dispositivo " + elId + " no pertenece al suscriptor.");
	}

	static boolean porRegistrar(Dispositivo d) {
		return !d.registrado && d.vencimiento.after(new Date());
	}

	// ---------------------------------------------------------------- solicitudes de firma

	/** Arma la solicitud (tres códigos distintos, uno correcto), la guarda y la empuja al agente. */
	static Pendiente creeYEnvie(Suscriptor s, int elTipo, byte[] losDatos, String elResumen, String elOrigen, Integer elTimeout) {
		Solicitud laSolicitud = new Solicitud();
		laSolicitud.IdDeLaSolicitud = CONTADOR.incrementAndGet();
		laSolicitud.TipoDeFirma = elTipo;
		laSolicitud.RazonSocial = elTipo == 2 ? "Entidad Autenticadora de Pruebas S.A." : "Servicio de Firma de Documentos de Pruebas";
		laSolicitud.IdentidadDeMarca = elTipo == 2 ? "Autenticación de Pruebas" : "Firma de Pruebas";
		List<String> losCodigos = new ArrayList<>();
		while (losCodigos.size() < 3) {
			String elCodigo = String.format("%06d", AZAR.nextInt(1_000_000));
			if (!losCodigos.contains(elCodigo)) {
				losCodigos.add(elCodigo);
			}
		}
		laSolicitud.Codigo1 = losCodigos.get(0);
		laSolicitud.Codigo2 = losCodigos.get(1);
		laSolicitud.Codigo3 = losCodigos.get(2);
		laSolicitud.TimeoutEnSegundos = elTimeout != null && elTimeout > 0 ? elTimeout : TIMEOUT_POR_DEFECTO;
		X509Certificate elCertificado = s.certificado;
		if (elCertificado != null && elCertificado.getNotAfter().getTime() - System.currentTimeMillis() < TimeUnit.DAYS.toMillis(30)) {
			laSolicitud.DebeInformarVencimiento = true;
			laSolicitud.TextoVencimiento = "Su certificado de firma digital vence el " + fecha(elCertificado.getNotAfter()) + ".";
		}
		laSolicitud.ResumenDelDocumento = elResumen;
		laSolicitud.DatosAFirmar = Base64.getEncoder().encodeToString(losDatos);
		laSolicitud.Logo = elLogo;
		Pendiente p = new Pendiente(laSolicitud, s, losCodigos.get(AZAR.nextInt(3)), elOrigen, losDatos);
		pendientes.put(laSolicitud.IdDeLaSolicitud, p);
		int lasConexiones = Hub.envie(s, "Firme", laSolicitud);
		registre("Firme %d (tipo %d, %s) para %s: código correcto %s, enviada a %d conexión(es)", laSolicitud.IdDeLaSolicitud,
				elTipo, elOrigen, s.identificacion, p.codigoCorrecto, lasConexiones);
		return p;
	}

	/** FirmaRealizada: revisa el código de verificación y la firma; devuelve el resultado en palabras. */
	static String firmaRealizada(Suscriptor s, JsonElement elArgumento) {
		JsonObject r = elArgumento != null && elArgumento.isJsonObject() ? elArgumento.getAsJsonObject() : new JsonObject();
		int elId = entero(r, "IdDelaSolicitud");
		Pendiente p = pendientes.get(elId);
		if (p == null) {
			return "La solicitud " + elId + " no existe.";
		}
		if (p.suscriptor != s) {
			return "La solicitud " + elId + " no es de " + s.identificacion + ".";
		}
		synchronized (p) {
			if (p.estado() != 0) {
				return "La solicitud " + elId + " ya había terminado: " + p.motivo;
			}
			int elCodigo = entero(r, "CodigoDeError");
			if (elCodigo == 1) {
				return "PIN incorrecto; la solicitud " + elId + " sigue en proceso.";
			}
			if (elCodigo != 0) {
				p.termine(2, "El agente informó " + (elCodigo < CODIGOS_DE_ERROR.length ? CODIGOS_DE_ERROR[elCodigo] : "el código " + elCodigo) + ".");
				return p.motivo;
			}
			if (!p.codigoCorrecto.equals(texto(r, "CodigoDeVerificacion"))) {
				p.termine(2, "El código de verificación " + texto(r, "CodigoDeVerificacion") + " no es el correcto.");
				return p.motivo;
			}
			String elProblema = Documentos.reviseLaFirma(p.losDatos, texto(r, "Firma"), texto(r, "Certificado"), s);
			if (elProblema != null) {
				p.termine(2, elProblema);
				return p.motivo;
			}
			p.laFirma = texto(r, "Firma");
			p.elCertificado = texto(r, "Certificado");
			p.fechaDeFirma = new Date();
			if (!p.origen.equals("documento") && !p.origen.equals("prueba")) {
				p.sesionEmitida = nuevaSesion(s);
			}
			p.termine(1, "La firma es correcta.");
			return "Solicitud " + elId + ": " + p.motivo;
		}
	}

	static void reporte(String elMetodo, Suscriptor s, JsonElement elArgumento, String elResultado) {
		registre("%s de %s: %s", elMetodo, s.identificacion, elResultado);
		reportes.add(mapa("metodo", elMetodo, "identificacion", s.identificacion, "argumento", elArgumento,
				"resultado", elResultado, "fecha", fechaYHora(new Date())));
	}

	// ---------------------------------------------------------------- sesiones

	static Sesion nuevaSesion(Suscriptor s) {
		Sesion laSesion = new Sesion(s);
		sesiones.put(laSesion.token, laSesion);
		return laSesion;
	}

	static Sesion sesion(String elToken) {
		Sesion laSesion = elToken == null ? null : sesiones.get(elToken);
		return laSesion != null && laSesion.vigente() ? laSesion : null;
	}

	static Sesion sesionValida(String elToken) {
		Sesion laSesion = sesion(elToken);
		if (laSesion == null) {
			throw new Problema(401, "La sesión no es válida o ya venció.");
		}
		return laSesion;
	}

	// ---------------------------------------------------------------- utilidades

	/** Clave de un suscriptor: los dígitos de la identificación (así "CPF-01-0234-0567" y "0102340567" son el mismo). */
	static String clave(String laIdentificacion) {
		if (laIdentificacion == null) {
			return "";
		}
		String losDigitos = laIdentificacion.replaceAll("\\D", "");
		return losDigitos.isEmpty() ? laIdentificacion.trim().toLowerCase() : losDigitos;
	}

	static X509Certificate certificado(String elBase64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(elBase64)));
	}

	/** Un atributo del sujeto del certificado (CN, SERIALNUMBER...), o null. */
	static String atributo(X509Certificate elCertificado, String elTipo) {
		return atributo(elCertificado.getSubjectX500Principal(), elTipo);
	}

	static String atributo(X500Principal elNombre, String elTipo) {
		try {
			String elSujeto = elNombre.getName(X500Principal.RFC2253, Map.of("2.5.4.5", "SERIALNUMBER"));
			for (Rdn elRdn : new LdapName(elSujeto).getRdns()) {
				if (elRdn.getType().equalsIgnoreCase(elTipo)) {
					return String.valueOf(elRdn.getValue());
				}
			}
		} catch (Exception laExcepcion) {
			// Sin el atributo.
		}
		return null;
	}

	static String creeElLogo() throws IOException {
		BufferedImage laImagen = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = laImagen.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0x27, 0x40, 0x63));
		g.fillRoundRect(0, 0, 64, 64, 16, 16);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString("FD", 12, 42);
		g.dispose();
		ByteArrayOutputStream losBytes = new ByteArrayOutputStream();
		ImageIO.write(laImagen, "png", losBytes);
		return Base64.getEncoder().encodeToString(losBytes.toByteArray());
	}

	static Map<String, Object> mapa(Object... losPares) {
		Map<String, Object> elMapa = new LinkedHashMap<>();
		for (int i = 0; i < losPares.length; i += 2) {
			elMapa.put((String) losPares[i], losPares[i + 1]);
		}
		return elMapa;
	}

	static String texto(JsonObject o, String elCampo) {
		JsonElement e = o.get(elCampo);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static int entero(JsonObject o, String elCampo) {
		JsonElement e = o.get(elCampo);
		try {
			return e == null || e.isJsonNull() ? 0 : e.getAsInt();
		} catch (Exception laExcepcion) {
			return 0;
		}
	}

	static int entero(String laVariable, int porDefecto) {
		String elValor = System.getenv(laVariable);
		return elValor == null || elValor.isBlank() ? porDefecto : Integer.parseInt(elValor.trim());
	}

	static Map<String, String> consulta(String laConsulta) {
		Map<String, String> losParametros = new LinkedHashMap<>();
		if (laConsulta != null) {
			for (String elPar : laConsulta.split("&")) {
				int i = elPar.indexOf('=');
				if (i > 0) {
					losParametros.put(URLDecoder.decode(elPar.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(elPar.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return losParametros;
	}

	static String aleatorio(int losBytes) {
		byte[] b = new byte[losBytes];
		AZAR.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static String fecha(Date laFecha) {
		return new SimpleDateFormat("dd/MM/yyyy").format(laFecha);
	}

	static String fechaYHora(Date laFecha) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(laFecha);
	}

	static void responda(HttpExchange elIntercambio, int elCodigo, String elTipo, String elCuerpo) {
		try {
			byte[] losBytes = elCuerpo.getBytes(StandardCharsets.UTF_8);
			elIntercambio.getResponseHeaders().set("Content-Type", elTipo);
			elIntercambio.sendResponseHeaders(elCodigo, losBytes.length == 0 ? -1 : losBytes.length);
			if (losBytes.length > 0) {
				elIntercambio.getResponseBody().write(losBytes);
			}
		} catch (IOException laExcepcion) {
			registre("No se pudo responder: %s", laExcepcion.getMessage());
		} finally {
			elIntercambio.close();
		}
	}

	static void registre(String elFormato, Object... losArgumentos) {
		System.out.println(fechaYHora(new Date()) + " " + String.format(elFormato, losArgumentos));
	}
}
