package utilidades;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cálculos del tamaño de los documentos y formato de fechas para mostrar.
 */
public class CalculadoraDeTamano {

	private static final double BYTES_POR_MEGABYTE = 1024 * 1024;

	/**
	 * Tamaño en MB de un texto en base64 del largo dado.
	 */
	public double calcularTamano(int elLargoDelTexto) {
		return elLargoDelTexto / BYTES_POR_MEGABYTE;
	}

	public String formatearTamano(double elTamanoEnMegabytes) {
		return String.format(Locale.ROOT, "%.2f MB", elTamanoEnMegabytes);
	}

	public String formatearFecha(Date laFecha) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(laFecha);
	}
}
