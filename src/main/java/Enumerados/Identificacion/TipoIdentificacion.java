/*
 * Four identification kinds, each with a fixed numeric code and display text. For example,
 * DIMEX.obtenerCodigo() returns 3, and Entidad's description is "Cédula jurídica".
 */
package Enumerados.Identificacion;

/**
 * Tipos de identificación de un firmante.
 */
public enum TipoIdentificacion {
	Nacional(1, "Cédula de identidad"), DIDI(2, "DIDI"), DIMEX(3, "DIMEX"), Entidad(4, "Cédula jurídica");

	private final int codigo;
	private final String descripcion;

	TipoIdentificacion(int codigo, String descripcion) {
		this.codigo = codigo;
		this.descripcion = descripcion;
	}

	public int obtenerCodigo() {
		return codigo;
	}

	public String obtenerDescripcion() {
		return descripcion;
	}
}
