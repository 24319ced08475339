package Contenedores.firma.respuesta;

/**
 * Respuesta del servicio al firmar un documento.
 */
public class RespuestaFirmaDocumento {
	public boolean fueExitoso;
	/** Documento firmado en base64. */
	public String documentoFirmado;
	public String mensajeDeError;

	public RespuestaFirmaDocumento() {
	}

	public RespuestaFirmaDocumento(boolean fueExitoso, String mensajeDeError) {
		this.fueExitoso = fueExitoso;
		this.mensajeDeError = mensajeDeError;
	}
}
