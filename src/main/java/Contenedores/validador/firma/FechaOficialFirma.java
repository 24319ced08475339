package Contenedores.validador.firma;

import java.util.Date;

public class FechaOficialFirma {
	public int resultado;
	public String detalle;
	/** Fecha de la estampa de tiempo; nula cuando la firma no tiene estampa. */
	public Date fechaEstampa;
}
