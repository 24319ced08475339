/*
 * The constructor sets the success flag. The token is assigned afterwards.
 */
package Contenedores.sesion;

public class RespuestaDeInicioDeSesion {
	public boolean fueExitoso;
	public String token;

	public RespuestaDeInicioDeSesion(boolean fueExitoso) {
		this.fueExitoso = fueExitoso;
	}
}
