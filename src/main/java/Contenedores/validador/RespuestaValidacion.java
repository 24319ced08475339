package Contenedores.validador;

import Contenedores.validador.Resumenes.FirmaResumen;
import Contenedores.validador.Resumenes.ResumenValidacion;
import Contenedores.validador.firma.Firma;

import java.util.List;

/**
 * Respuesta del servicio al validar un documento: los datos del documento, el resumen general,
 * el resumen de cada firma y el detalle de cada firma.
 */
public class RespuestaValidacion {
	/** Falso cuando el servicio no pudo validar el documento o la llamada falló. */
	public boolean fueExitoso;
	/** Error que reporta el servicio; nulo o vacío cuando no hay. */
	public String mensajeDeError;
	public String nombre;
	public String formato;
	public String tamano;
	/** Advertencia sobre el documento (por ejemplo, que no tiene firmas); nula cuando no hay. */
	public String advertencia;
	public ResumenValidacion resumen;
	public List<FirmaResumen> resumenDeFirmas;
	public List<Firma> firmas;

	public RespuestaValidacion() {
	}

	public RespuestaValidacion(boolean fueExitoso, String mensajeDeError) {
		this.fueExitoso = fueExitoso;
		this.mensajeDeError = mensajeDeError;
	}
}
