package Contenedores.movil;

import java.util.List;

/**
 * Respuesta del servicio al listar los dispositivos móviles del suscriptor.
 */
public class RespuestaListarDispositivos {
	public boolean fueExitoso;
	public List<DispositivoMovilInfo> dispositivos;

	public RespuestaListarDispositivos(boolean fueExitoso) {
		this.fueExitoso = fueExitoso;
	}
}
