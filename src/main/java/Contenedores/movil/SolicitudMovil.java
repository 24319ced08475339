package Contenedores.movil;

/**
 * Solicitud al servicio de dispositivos móviles: el token del suscriptor y, al registrar o
 * desbloquear, el dispositivo elegido (null al listar, y gson lo omite).
 */
public class SolicitudMovil {
	public String token;
	public Integer idDispositivoMovil;

	public SolicitudMovil(String token, Integer idDispositivoMovil) {
		this.token = token;
		this.idDispositivoMovil = idDispositivoMovil;
	}
}
