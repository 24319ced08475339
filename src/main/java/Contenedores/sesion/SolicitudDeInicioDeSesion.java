package Contenedores.sesion;

public class SolicitudDeInicioDeSesion {
	public String identificacion;
	public String nombre;
	/** Certificado de autenticación de la tarjeta, en base64. */
	public String certificado;
}
