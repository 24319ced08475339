/*
 * Plain holder for one device's fields. The dates are kept as unparsed strings.
 */
package Contenedores.movil;

/**
 * Dispositivo móvil del suscriptor.
 */
public class DispositivoMovilInfo {
	public int idDispositivoMovil;
	public String marca;
	public String modelo;
	public String nombre;
	public String fechaPreregistro;
	public String fechaPreregistroVencimiento;
}
