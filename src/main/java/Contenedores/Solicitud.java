package Contenedores;

/**
 * Solicitud de firma o autenticación que envía el hub.
 */
public class Solicitud {
	public int IdDeLaSolicitud;
	public int TipoDeFirma;
	public String RazonSocial;
	public String IdentidadDeMarca;
	public String Codigo1;
	public String Codigo2;
	public String Codigo3;
	public int TimeoutEnSegundos;
	public boolean DebeInformarVencimiento;
	public String TextoVencimiento;
	public String ResumenDelDocumento;
	/** Datos a firmar en base64. */
	public String DatosAFirmar;
	/** Logo de la entidad en base64. */
	public String Logo;
}
