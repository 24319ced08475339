package Contenedores.firma.respuesta;

/**
 * Datos del documento que devuelve el servicio al cargarlo para firmar.
 */
public class RespuestaFirma {
	/** Vacío cuando no hay error; el formulario de firma lo compara con "". */
	public String mensajeDeError = "";
	public String formato;
	public String tamano;
	public int tipoDeFirma;
	public int extension;
	public boolean esValido;
	public boolean esPdf;
}
