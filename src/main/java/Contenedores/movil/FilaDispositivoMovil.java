/*
 * Table row for one mobile device. Each value is wrapped in a JavaFX property so table columns can
 * observe and bind to it. The strings are stored exactly as received, dates included, with no
 * parsing or formatting.
 */
package Contenedores.movil;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Fila de la tabla de dispositivos móviles.
 */
public class FilaDispositivoMovil {
	private final StringProperty marca;
	private final StringProperty modelo;
	private final StringProperty nombre;
	private final StringProperty fechaPreregistro;
	private final StringProperty fechaVencimiento;
	/**
	 * Kept as ObjectProperty<Integer> rather than IntegerProperty, so the value is boxed. The
	 * constructor's int is autoboxed into it.
	 */
	private final ObjectProperty<Integer> idDispositivoMovil;

	public FilaDispositivoMovil(String marca, String modelo, String nombre, String fechaPreregistro, String fechaVencimiento, int idDispositivoMovil) {
		this.marca = new SimpleStringProperty(marca);
		this.modelo = new SimpleStringProperty(modelo);
		this.nombre = new SimpleStringProperty(nombre);
		this.fechaPreregistro = new SimpleStringProperty(fechaPreregistro);
		this.fechaVencimiento = new SimpleStringProperty(fechaVencimiento);
		this.idDispositivoMovil = new SimpleObjectProperty<>(idDispositivoMovil);
	}

	public StringProperty marca() {
		return marca;
	}

	public StringProperty modelo() {
		return modelo;
	}

	public StringProperty nombre() {
		return nombre;
	}

	public StringProperty fechaPreregistro() {
		return fechaPreregistro;
	}

	public StringProperty fechaVencimiento() {
		return fechaVencimiento;
	}

	public ObjectProperty<Integer> idDispositivoMovilProperty() {
		return idDispositivoMovil;
	}

	/**
	 * Unboxes the current property value. A row built by the constructor always starts with a
	 * non-null id.
	 */
	public int getIdDispositivoMovil() {
		return idDispositivoMovil.get();
	}
}
