package Contenedores.validador.Resumenes;

import java.util.Date;

/**
 * Resumen de una firma del documento validado.
 */
public class FirmaResumen {
	public String nombreFirmante;
	public String identificacion;
	public int tipoDeIdentificacion;
	public boolean tieneFechaOficial;
	public Date fechaOficial;
	public boolean integridadYAutenticidad;
	public boolean validezEnElTiempo;
}
