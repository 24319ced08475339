/*
 * Declares a public class with no fields or methods.
 */
package Contenedores;

public class InformacionDelEquipo {
}
