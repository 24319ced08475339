package mibedex.firma;

import Contenedores.SolicitudDocumento;
import Contenedores.firma.SolicitudFirmaDocumento;
import Contenedores.firma.respuesta.RespuestaFirma;
import Contenedores.firma.respuesta.RespuestaFirmaDocumento;

import mibedex.RestServiceClient;

import org.apache.log4j.Logger;

/**
 * Cliente rest del área de firma de documentos de Mibedex ("wcfv2/Firma.Servicios/").
 * getMaximumSize (ObtengaElTamanoMaximo) viene de RestServiceClient.
 */
public class SigningServiceClient extends RestServiceClient {

	static final Logger log = Logger.getLogger(SigningServiceClient.class);

	/**
	 * FirmeElDocumento responde hasta que el suscriptor confirma la firma con su tarjeta (o la
	 * solicitud vence en el servicio), así que su espera es larga.
	 */
	static final int TIEMPO_DE_LECTURA_DE_LA_FIRMA = 10 * 60 * 1000;

	String uploadPath = "CargueElDocumento";
	String signPath = "FirmeElDocumento";

	public SigningServiceClient() {
		super("Firma.Servicios");
	}

	/**
	 * Envía el documento para que el servicio revise su formato y devuelva sus datos.
	 * @return los datos del documento, o null si la llamada falla (RespuestaFirma no tiene un
	 *         campo de éxito; un documento que el servicio rechaza llega con esValido false y su
	 *         mensajeDeError).
	 */
	public RespuestaFirma uploadDocument(SolicitudDocumento losDatos) {
		RespuestaFirma elResultado;
		try {
			elResultado = createGson().fromJson(post(uploadPath, losDatos, TIEMPO_DE_LECTURA), RespuestaFirma.class);
		} catch (final Exception laExcepcion) {
			log.error("Ocurri\u00f3 un error al cargar el documento para firmar en mibedex.", laExcepcion);
			elResultado = null;
		}
		return elResultado;
	}

	/**
	 * Solicita la firma del documento y espera hasta que el servicio responda.
	 * @return la respuesta del servicio, o una respuesta no exitosa si ocurre un error.
	 */
	public RespuestaFirmaDocumento signDocument(SolicitudFirmaDocumento losDatos) {
		RespuestaFirmaDocumento elResultado;
		try {
			elResultado = createGson().fromJson(post(signPath, losDatos, TIEMPO_DE_LECTURA_DE_LA_FIRMA), RespuestaFirmaDocumento.class);
			if (elResultado == null) {
				elResultado = new RespuestaFirmaDocumento(false, "El servicio no devolvi\u00f3 una respuesta.");
			}
		} catch (final Exception laExcepcion) {
			log.error("Ocurri\u00f3 un error al firmar el documento en mibedex.", laExcepcion);
			elResultado = new RespuestaFirmaDocumento(false, "No fue posible firmar el documento.");
		}
		return elResultado;
	}
}
