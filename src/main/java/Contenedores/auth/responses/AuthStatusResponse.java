package Contenedores.auth.responses;

/**
 * Estado de una solicitud de autenticación: en proceso, completada o terminada sin éxito.
 */
public class AuthStatusResponse {
	public static final int EN_PROCESO = 0;
	public static final int COMPLETADA = 1;
	public static final int NO_COMPLETADA = 2;

	public boolean fueExitoso;
	public int estado;
	public String token;
	public int vigenciaEnSegundos;

	public AuthStatusResponse(boolean fueExitoso) {
		this.fueExitoso = fueExitoso;
	}
}
