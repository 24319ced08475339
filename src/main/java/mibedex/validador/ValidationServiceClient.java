package mibedex.validador;

import Contenedores.SolicitudDocumento;
import Contenedores.validador.RespuestaValidacion;

import mibedex.RestServiceClient;

import org.apache.log4j.Logger;

/**
 * Cliente rest del área de validación de documentos de Mibedex ("wcfv2/Validador.Servicios/").
 * getMaximumSize (ObtengaElTamanoMaximo) viene de RestServiceClient.
 */
public class ValidationServiceClient extends RestServiceClient {

	static final Logger log = Logger.getLogger(ValidationServiceClient.class);

	/** Validar un documento grande con varias firmas puede tardar. */
	static final int TIEMPO_DE_LECTURA_DE_LA_VALIDACION = 3 * 60 * 1000;

	String validatePath = "ValideElDocumento";

	public ValidationServiceClient() {
		super("Validador.Servicios");
	}

	/**
	 * Envía el documento para validar sus firmas.
	 * @return la respuesta del servicio, o una respuesta no exitosa con un mensaje si ocurre un error.
	 */
	public RespuestaValidacion validateDocument(SolicitudDocumento losDatos) {
		RespuestaValidacion elResultado;
		try {
			elResultado = createGson().fromJson(post(validatePath, losDatos, TIEMPO_DE_LECTURA_DE_LA_VALIDACION), RespuestaValidacion.class);
			if (elResultado == null) {
				elResultado = new RespuestaValidacion(false, "El servicio no devolvi\u00f3 una respuesta.");
			}
		} catch (final Exception laExcepcion) {
			log.error("Ocurri\u00f3 un error al validar el documento en mibedex.", laExcepcion);
			elResultado = new RespuestaValidacion(false, "No fue posible validar el documento.");
		}
		return elResultado;
	}
}
