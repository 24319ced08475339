package model;

/**
 * Estados de la conexión con el hub.
 */
public enum EstadoConexion {
	Desconectado(0), Conectando(1), Conectado(2), Reconectando(3);

	private final int valor;

	EstadoConexion(int valor) {
		this.valor = valor;
	}

	public int getValor() {
		return valor;
	}
}
