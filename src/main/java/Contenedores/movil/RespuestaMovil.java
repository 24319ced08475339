package Contenedores.movil;

/**
 * Resultado de registrar un dispositivo móvil o de desbloquear su PIN.
 */
public class RespuestaMovil {
	public boolean fueExitoso;
	public String mensaje;

	public RespuestaMovil(boolean fueExitoso, String mensaje) {
		this.fueExitoso = fueExitoso;
		this.mensaje = mensaje;
	}
}
