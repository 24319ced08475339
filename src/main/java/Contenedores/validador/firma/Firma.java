/*
 * Groups one signature's verdicts. Each check has its own result object, alongside an overall
 * validity flag and an error flag with its detail text.
 */
package Contenedores.validador.firma;

/**
 * Detalle de la validación de una firma.
 */
public class Firma {
	public Firmante firmante;
	public boolean esValida;
	public boolean ocurrioUnError;
	public String detalleDelError;
	public boolean garantiaDeIntegridad;
	public GarantiaValidezEnElTiempo garantiaDeValidezEnElTiempo;
	public JerarquiaConfianza jerarquiaDeConfianza;
	public Integridad integridad;
	public Vigencia vigencia;
	public TipoCertificado tipoDeCertificado;
	public Revocacion revocacion;
	public FechaOficialFirma fechaOficial;
}
