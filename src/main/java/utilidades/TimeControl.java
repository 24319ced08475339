package utilidades;

/**
 * Cuenta regresiva de una ventana de confirmación: el tiempo de la solicitud y el de la
 * advertencia avanzan un segundo en cada llamada a avanceElReloj.
 */
public class TimeControl {

	private int losMinutos;
	private int losSegundos;
	private int losSegundosDeLaAdvertencia;

	public void establezcaMinutos(int losMinutos) {
		this.losMinutos = losMinutos;
	}

	public void establezcaSegundos(int losSegundos) {
		this.losSegundos = losSegundos;
	}

	public void establezcaSegundosDeLaAdvertencia(int losSegundos) {
		this.losSegundosDeLaAdvertencia = losSegundos;
	}

	/**
	 * Descuenta un segundo y devuelve el tiempo restante como mm:ss.
	 */
	public String avanceElReloj() {
		if (losSegundosDeLaAdvertencia > 0) {
			losSegundosDeLaAdvertencia--;
		}
		if (losSegundos == 0 && losMinutos > 0) {
			losMinutos--;
			losSegundos = 60;
		}
		if (!haExpirado()) {
			losSegundos--;
		}
		return String.format("%02d:%02d", losMinutos, losSegundos);
	}

	public boolean haExpirado() {
		return losMinutos <= 0 && losSegundos <= 0;
	}

	public boolean aunHayTiempoDeLaAdvertencia() {
		return losSegundosDeLaAdvertencia > 0;
	}
}
