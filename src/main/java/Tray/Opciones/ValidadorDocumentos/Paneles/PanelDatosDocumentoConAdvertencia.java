package Tray.Opciones.ValidadorDocumentos.Paneles;

import java.io.InputStream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.HTMLEditor;

public class PanelDatosDocumentoConAdvertencia {

	/* Atributos */
	@FXML
	private FlowPane flowPane;
	
	@FXML
	private HTMLEditor nombreDocumento;
	
	@FXML
	private Label lblFormato;
	
	@FXML
	private Label lblTamano;
	
	@FXML
	private ImageView boximageBanner;

	@FXML
	private Label lblAdvertencia;
	
	/**
	 * Permite crear el panel que muestra los datos de un documento para el resumen de las firmas.
	 * Los datos son: Nombre, Formato, Tamaño y advertencias.
	 * @param elNombre Nombre del documento a mostrar.
	 * @param elFormato Formato del documento a mostrar.
	 * @param elTamano Tamaño del documento a mostrar.
	 * @param laAdvertencia Advertencia a mostrar.
	 * @return La instancia del panel que muestra los datos del documento.
	 * @throws Exception Llega la excepción que ocurra al crear la vista.
	 */
	public FlowPane crearPanelDatosConAdvertencia(String elNombre, String elFormato, String elTamano, String laAdvertencia) throws Exception{
		/* Carga la vista FXML */
		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(this.getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/Paneles/PanelDatosDocumentoConAdvertenciaFx.fxml"));
		flowPane = loader.load();
		
		/* Muestra el cuadro y el Nombre del Documento */
		flowPane.setStyle("-fx-border-color: black;");
		/* Escapa el nombre para que no se interprete como HTML */
		String elNombreEscapado = String.valueOf(elNombre).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String elTexto = "<html><head></head><body style=\"font-family:Arial;font-size:16.2pt;border-color: transparent;color: #274063;margin: 0px;\" contentEditable=\"false\"><b>" + elNombreEscapado + "</b></body></html>";
		nombreDocumento.lookup(".top-toolbar").setManaged(false);
		nombreDocumento.lookup(".top-toolbar").setVisible(false);
		nombreDocumento.lookup(".bottom-toolbar").setManaged(false);
		nombreDocumento.lookup(".bottom-toolbar").setVisible(false);
		nombreDocumento.setDisable(true);
		nombreDocumento.setPadding(new Insets(0, 0, 0, 0));
		nombreDocumento.setHtmlText(elTexto);
		
		/* Coloca el formato y el tamaño del documento */
		lblFormato.setText(elFormato);
		lblTamano.setText(elTamano);
		
		/* Coloca el icono de advertencia */
		InputStream imagenUrl = this.getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/alert.png");
		Image image = new Image(imagenUrl);
		imagenUrl.close();
		boximageBanner.setImage(image);
		
		/* Coloca la advertencia */
		lblAdvertencia.setText(laAdvertencia);
		
		return flowPane;
	}
}
