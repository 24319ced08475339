/*
 * Static methods that each return one fixed Spanish message for the user. There is no state and no
 * parameters, and every call returns the same literal.
 */
package Notificaciones;

/**
 * Textos que el agente muestra al usuario.
 */
public class Mensajes {

	/**
	 * Asks for the card PIN so surplus certificates can be deleted before login continues. It is
	 * worded for the case where cuenteLosCertificadosSobrantes found some.
	 */
	public static String mensajeInicial() {
		return "Su tarjeta contiene certificados que no se utilizan. Digite el PIN de la tarjeta para borrarlos y continuar con el inicio de sesión.";
	}

	public static String mensajeNoControlada() {
		return "Ocurrió un error inesperado. Intente de nuevo.";
	}

	public static String mensajeSesionIniciada() {
		return "Se inició la sesión en el Agente MIBEDEX.";
	}

	public static String mensajeSesionCerrada() {
		return "Se cerró la sesión en el Agente MIBEDEX.";
	}

	public static String mensajeNuevaSesion() {
		return "Se cerró la sesión porque se inició sesión con su tarjeta en otro equipo.";
	}

	public static String mensajeInactividad() {
		return "Se cerró la sesión por inactividad.";
	}

	public static String mensajeFirmaNoRealizada() {
		return "La firma no se realizó. Intente de nuevo.";
	}

	public static String mensajeErrorAlFirmar() {
		return "Ocurrió un problema al firmar con la tarjeta.";
	}

	/**
	 * Matches the case where the configuration has no usable service address.
	 */
	public static String mensajeSinConfiguracion() {
		return "No se encontró la dirección del Servicio de Firma Digital en la configuración.";
	}

	public static String mensajeSinTarjeta() {
		return "No se pudo leer el certificado de la tarjeta.";
	}

	public static String mensajeInicioDeSesionFallido() {
		return "No fue posible iniciar la sesión en el Servicio de Firma Digital.";
	}

	public static String mensajeReconectando() {
		return "Reconectando con el Servicio de Firma Digital.";
	}
}
