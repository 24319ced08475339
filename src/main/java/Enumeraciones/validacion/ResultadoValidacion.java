package Enumeraciones.validacion;

/**
 * Resultado de cada verificación de una firma.
 */
public enum ResultadoValidacion {
	Valido(1), NoValido(2), ValidoConAdvertencia(3);

	private final int codigo;

	ResultadoValidacion(int codigo) {
		this.codigo = codigo;
	}

	public int obtenerCodigo() {
		return codigo;
	}
}
