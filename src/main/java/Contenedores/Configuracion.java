package Contenedores;

import model.TipoDeInicio;

/**
 * Configuración del agente que se guarda en el archivo de configuración.
 */
public class Configuracion {
	public TipoDeInicio Inicio;
}
