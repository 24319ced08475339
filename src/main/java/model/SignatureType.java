package model;

/**
 * Tipo de firma de una solicitud del hub.
 */
public enum SignatureType {
	XADES(1), XADESAUTENTICACION(2), PADES(3);

	private final int value;

	SignatureType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
