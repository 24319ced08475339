/*
 * Declares two signature outcomes, Correcto and Fallido, with no attached values.
 */
package model;

public enum SignatureStatus {
	Correcto, Fallido
}
