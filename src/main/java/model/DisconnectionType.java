package model;

/**
 * Motivo por el que el hub cerró la sesión.
 */
public enum DisconnectionType {
	DESCONEXION_POR_NUEVO_INICIO(1), DESCONEXION_POR_INACTIVIDAD(2);

	private final int value;

	DisconnectionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
