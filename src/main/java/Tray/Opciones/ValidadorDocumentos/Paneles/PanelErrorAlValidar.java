package Tray.Opciones.ValidadorDocumentos.Paneles;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

/**
 * Esta clase se encarga de mostrar un error ocurrido al validar las firmas.
 *
 */
public class PanelErrorAlValidar {

	/** Atributos **/

	@FXML
	private FlowPane flowPane;

	@FXML
	private Label lblError;

	/**
	 * Permite crear el panel que muestra un error al validar las firmas.
	 * @param elErrorAlValidar Error del sistema para mostrar.
	 * @return La instancia del panel que muestra el error.
	 * @throws Exception Llega la excepción que ocurra al crear la vista.
	 */
	public FlowPane crearPanelErrorAlValidar(String elErrorAlValidar) throws Exception {
		/* Carga la vista FXML */
		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(this.getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/Paneles/PanelErrorAlValidarFx.fxml"));
		flowPane = loader.load();

		/* Muestra el cuadro del panel */
		flowPane.setStyle("-fx-border-color: black;");

		/* Muestra el error por pantalla */
		lblError.setText(elErrorAlValidar);

		return flowPane;
	}
}
