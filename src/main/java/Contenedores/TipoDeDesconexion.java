package Contenedores;

/**
 * Motivo y mensaje de la última desconexión ordenada por el hub.
 */
public class TipoDeDesconexion {
	private int tipoDeDesconexion;
	private String mensajeDesconexion;

	public int getTipoDeDesconexion() {
		return tipoDeDesconexion;
	}

	public void setTipoDeDesconexion(int tipoDeDesconexion) {
		this.tipoDeDesconexion = tipoDeDesconexion;
	}

	public String getMensajeDesconexion() {
		return mensajeDesconexion;
	}

	public void setMensajeDesconexion(String mensajeDesconexion) {
		this.mensajeDesconexion = mensajeDesconexion;
	}
}
