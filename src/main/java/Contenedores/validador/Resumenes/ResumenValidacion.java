package Contenedores.validador.Resumenes;

/**
 * Resumen de la validación de todas las firmas del documento.
 */
public class ResumenValidacion {
	public boolean integridadYAutenticidad;
	public boolean validezEnElTiempo;
}
