package Tray.Opciones.ValidadorDocumentos.Paneles;

import Contenedores.validador.Resumenes.ResumenValidacion;

import java.io.InputStream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;

/**
 * Esta clase se encarga de mostrar el resumen de la validación de las firmas.
 *
 */
public class PanelResumen {

	/** Atributos **/

	@FXML
	private FlowPane flowPane;

	@FXML
	private ImageView boximageIntegridad;

	@FXML
	private Label lblIntegridad;

	@FXML
	private ImageView boximageValidezEnElTiempo;

	@FXML
	private Label lblValidezEnElTiempo;

	/**
	 * Permite crear el panel que muestra el resume de los resultados de validar las firmas.
	 * @param elResumen Resumen de los resultados de la validaciones.
	 * @return La instancia del panel que muestra el resumen de las firmas.
	 * @throws Exception Llega la excepción que ocurra al crear la vista.
	 */
	public FlowPane crearPanelResumen(ResumenValidacion elResumen) throws Exception {
		/* Carga la vista FXML */
		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(this.getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/Paneles/PanelResumenFx.fxml"));
		flowPane = loader.load();

		final String elEstiloDelTooltip = "-fx-background-color: #F4F4F4;-fx-text-fill: black;-fx-font-size: 14px;";

		/* Muestra el cuadro del panel */
		flowPane.setStyle("-fx-border-color: black;");

		/* Establece el check o error de la integridad */
		InputStream imagenUrlIntegridad = obtenerIcono(elResumen.integridadYAutenticidad);
		Image imageIntegridad = new Image(imagenUrlIntegridad);
		imagenUrlIntegridad.close();
		boximageIntegridad.setImage(imageIntegridad);
		lblIntegridad.setText("Garantía de integridad y autenticidad");
		final String elTextoDelTooltipIntegridad = "Garantía de integridad y autenticidad\nEl documento no ha sido modificado después de \nser firmado. Las firmas fueron realizadas con \ncertificados digitales de la jerarquía nacional";
		Tooltip tooltipIntegridad = new Tooltip(elTextoDelTooltipIntegridad);
		tooltipIntegridad.setStyle(elEstiloDelTooltip);
		lblIntegridad.setTooltip(tooltipIntegridad);

		/* Establece el check o error de la validez en el tiempo */
		InputStream imagenUrlValidezTiempo = obtenerIcono(elResumen.validezEnElTiempo);
		Image imageValidezTiempo= new Image(imagenUrlValidezTiempo);
		imagenUrlValidezTiempo.close();
		boximageValidezEnElTiempo.setImage(imageValidezTiempo);
		lblValidezEnElTiempo.setText("Garantía de validez en el tiempo");
		final String elTextoDelTooltipValidezEnElTiempo = "Garantía de validez en el tiempo\nEl documento contiene todos los elementos que \naseguran la validez de las firmas atravéz del \ndel tiempo";
		Tooltip tooltipValidezEnElTiempo = new Tooltip(elTextoDelTooltipValidezEnElTiempo);
		tooltipValidezEnElTiempo.setStyle(elEstiloDelTooltip);
		lblValidezEnElTiempo.setTooltip(tooltipValidezEnElTiempo);

		return flowPane;
	}

	/**
	 * Permite crear un icono en un stream seleccionando el check si el argumento es cierto o la cruz si es falso.
	 * @param esExitoso Determina si se devuelve un check o una cruz.
	 * @return Icono check o cruz, en función del argumento[esExitoso].
	 */
	private InputStream obtenerIcono(boolean esExitoso) {
		InputStream elIconoAMostrar;
		if(esExitoso){
			elIconoAMostrar = this.getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/exito.png");
		}else{
			elIconoAMostrar = this.getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/error.png");
		}

		return elIconoAMostrar;
	}
}
