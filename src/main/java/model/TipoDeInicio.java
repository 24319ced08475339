package model;

/**
 * Modo en que el agente inicia la sesión.
 */
public enum TipoDeInicio {
	Automatico(1), Manual(2);

	private final int valor;

	TipoDeInicio(int valor) {
		this.valor = valor;
	}

	public int getValor() {
		return valor;
	}
}
