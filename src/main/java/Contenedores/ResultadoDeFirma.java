package Contenedores;

/**
 * Resultado de una solicitud de firma o autenticación que se envía al hub.
 */
public class ResultadoDeFirma {
	public int CodigoDeError;
	public String CodigoDeVerificacion;
	public int IdDelaSolicitud;
	/** Firma en base64. */
	public String Firma;
	/** Certificado con que se firmó, en base64. */
	public String Certificado;
}
