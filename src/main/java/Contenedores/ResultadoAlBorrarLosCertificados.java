/*
 * Immutable outcome of deleting surplus certificates: an error code, the PIN attempts left and
 * whether any deletion happened. All three are set once in the constructor and then only read.
 */
package Contenedores;

/**
 * Resultado de borrar los certificados sobrantes de la tarjeta.
 */
public class ResultadoAlBorrarLosCertificados {

	public enum CodigoDeError {
		SinError, PinIncorrecto, PinBloqueado, NoControlada
	}

	private CodigoDeError codigoDeError;
	/**
	 * Boxed, so it may be null. Unbox it only after checking.
	 */
	private Integer cantidadDeIntentosRestantes;
	private boolean certificadosBorrados;

	public ResultadoAlBorrarLosCertificados(CodigoDeError codigoDeError, Integer cantidadDeIntentosRestantes, boolean certificadosBorrados) {
		this.codigoDeError = codigoDeError;
		this.cantidadDeIntentosRestantes = cantidadDeIntentosRestantes;
		this.certificadosBorrados = certificadosBorrados;
	}

	public CodigoDeError getCodigoDeError() {
		return codigoDeError;
	}

	public Integer getCantidadDeIntentosRestantes() {
		return cantidadDeIntentosRestantes;
	}

	public boolean CertificadosBorrados() {
		return certificadosBorrados;
	}
}
