package Contenedores.firma;

import Contenedores.SolicitudDocumento;

/**
 * Solicitud para firmar un documento (FirmeElDocumento). El tipo de firma y la extensión son los
 * que devolvió el servicio al cargar el documento; la razón solo aplica a los PDF.
 */
public class SolicitudFirmaDocumento extends SolicitudDocumento {
	public int tipoDeFirma;
	public int extension;
	public String razon;

	public SolicitudFirmaDocumento(String token, String nombre, String documento, int tipoDeFirma, int extension, String razon) {
		super(token, nombre, documento);
		this.tipoDeFirma = tipoDeFirma;
		this.extension = extension;
		this.razon = razon;
	}
}
