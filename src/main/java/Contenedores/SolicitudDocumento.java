package Contenedores;

/**
 * Solicitud con un documento para el servicio: al cargarlo para firmar (CargueElDocumento) y al
 * validarlo (ValideElDocumento).
 */
public class SolicitudDocumento {
	public String token;
	public String nombre;
	/** Contenido del documento en base64. */
	public String documento;

	public SolicitudDocumento(String token, String nombre, String documento) {
		this.token = token;
		this.nombre = nombre;
		this.documento = documento;
	}
}
