package model;

/**
 * Códigos de resultado que se envían al hub. Se envía el ordinal: el lugar de cada constante,
 * y en especial el de TimeOutDeFirma, no debe cambiar.
 */
public enum SigningFailureCode {
	SinError, PinIncorrecto, PinBloqueado, ProblemasAlFirmar, RechazoDelSuscriptor, TimeOutDeFirma;

	public int getCode() {
		return ordinal();
	}
}
