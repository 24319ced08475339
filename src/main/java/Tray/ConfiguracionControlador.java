package Tray;

/**
 * Abre el formulario del modo de inicio con la opción de configuración de la bandeja.
 */
public class ConfiguracionControlador {

	public void MuestreElFormulario() {
		MenuDeBandeja laBandeja = MenuDeBandeja.Instancia();
		laBandeja.DeshabiliteLaOpcion("Configuración");
		if (laBandeja.EsLinux) {
			new FormularioDeConfiguracionLinuxControlador(new OpcionConfigurarLinux(laBandeja.laOpcionConfiguracionLinux));
		} else {
			new FormularioDeConfiguracionLinuxControlador(new OpcionConfigurar());
		}
	}
}
