package model.operation;

/**
 * Opción elegida antes de un ingreso.
 */
public enum OperationType {
	FIRMA, VALIDACION
}
