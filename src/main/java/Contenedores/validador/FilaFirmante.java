/*
 * Table row for one signer. The name and date are string properties, and the two checks are
 * carried as ImageView properties.
 */
package Contenedores.validador;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.ImageView;

/**
 * Fila de la tabla de firmantes.
 */
public class FilaFirmante {
	private final StringProperty firmante;
	private final StringProperty fecha;
	/**
	 * Holds an ImageView node rather than a boolean, so a table cell can show the icon as given.
	 * The caller picks the image for each result.
	 */
	private final ObjectProperty<ImageView> integridad;
	private final ObjectProperty<ImageView> validezEnElTiempo;

	public FilaFirmante(String firmante, String fecha, ImageView integridad, ImageView validezEnElTiempo) {
		this.firmante = new SimpleStringProperty(firmante);
		this.fecha = new SimpleStringProperty(fecha);
		this.integridad = new SimpleObjectProperty<>(integridad);
		this.validezEnElTiempo = new SimpleObjectProperty<>(validezEnElTiempo);
	}

	public StringProperty firmanteProperty() {
		return firmante;
	}

	public StringProperty fechaProperty() {
		return fecha;
	}

	public ObjectProperty<ImageView> integridadProperty() {
		return integridad;
	}

	public ObjectProperty<ImageView> validezEnElTiempoProperty() {
		return validezEnElTiempo;
	}
}
