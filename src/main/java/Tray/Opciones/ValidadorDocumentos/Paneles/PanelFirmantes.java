package Tray.Opciones.ValidadorDocumentos.Paneles;

import Contenedores.validador.FilaFirmante;
import Contenedores.validador.Resumenes.FirmaResumen;
import utilidades.CalculadoraDeTamano;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class PanelFirmantes{

	/* Atributos */
	@FXML
	private FlowPane flowPane;
	
	@FXML
	private TableView tableFirmantes;
	
	/**
	 * Permite crear el panel que muestra los datos de varias firmas, contenidas en el parámetro "elResumenDeFirmas".
	 * @param elResumenDeFirmas Lista con todas las firmas para mostrar por pantalla.
	 * @return La instancia del panel que muestra el resumen de las firmas.
	 * @throws Exception Llega la excepción que ocurra al crear la vista.
	 */
	public FlowPane crearPanelFirmantes(List<FirmaResumen> elResumenDeFirmas) throws Exception{
		/* Carga la vista FXML */
		FXMLLoader loader = new FXMLLoader();
		loader.setController(this);
		loader.setLocation(this.getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/Paneles/PanelFirmantesFx.fxml"));
		flowPane = loader.load();
		
		/* Muestra el cuadro con las firmas */
		flowPane.setStyle("-fx-border-color: black;");
		final String elEstiloDelTooltip = "-fx-background-color: #F4F4F4;-fx-text-fill: black;-fx-font-size: 14px;";
		final String elEstiloDelLabel = "-fx-background-color: #F4F4F4;-fx-text-fill: #274063;-fx-font-size: 16px;";
		
		/* Columna del Firmante */
		TableColumn<FilaFirmante, String> columnaFirmante = new TableColumn<>("");
		columnaFirmante.setPrefWidth(273);
		columnaFirmante.setCellValueFactory(cellData -> cellData.getValue().firmanteProperty());
		final String elTextoDelTooltipFirmante = "Persona física o jurídica que realizó la firma digital.";
		Tooltip tooltipFirmante = new Tooltip(elTextoDelTooltipFirmante);
		tooltipFirmante.setStyle(elEstiloDelTooltip);
		Label lblFirmante = new Label("Firmante");
		lblFirmante.setStyle(elEstiloDelLabel);
		lblFirmante.setTooltip(tooltipFirmante);
		columnaFirmante.setGraphic(lblFirmante);
		
		/* La tabla de Firmantes permite ajustar el texto a varias líneas */
        columnaFirmante.setCellFactory(param -> {
            TableCell<FilaFirmante, String> cell = new TableCell<>();
            Text text = new Text();
            cell.setGraphic(text);
            cell.setPrefHeight(Control.USE_COMPUTED_SIZE);
            text.setFill(Color.rgb(39, 64, 99));
            text.wrappingWidthProperty().bind(columnaFirmante.widthProperty());
            text.textProperty().bind(cell.itemProperty());
            return cell;
        });
		
		/* Columna de la fecha */
		TableColumn<FilaFirmante, String> columnaFecha = new TableColumn<>("");
		columnaFecha.setPrefWidth(215);
		columnaFecha.setCellValueFactory(cellData -> cellData.getValue().fechaProperty());
		columnaFecha.setStyle("-fx-alignment: CENTER-LEFT;");
		final String elTextoDelTooltipFecha = "Fecha en que una autoridad competente ubica la firma en el tiempo.";
		Tooltip tooltipFecha = new Tooltip(elTextoDelTooltipFecha);
		tooltipFecha.setStyle(elEstiloDelTooltip);
		Label lblFecha = new Label("Fecha oficial de la firma");
		lblFecha.setStyle(elEstiloDelLabel);
		lblFecha.setTooltip(tooltipFecha);
		columnaFecha.setGraphic(lblFecha);
		
		/* Columna de la integridad y autenticidad */
		TableColumn<FilaFirmante, ImageView> columnaIntegridad = new TableColumn<>("");
		columnaIntegridad.setPrefWidth(140);
		columnaIntegridad.setCellValueFactory(cellData -> cellData.getValue().integridadProperty());
		columnaIntegridad.setStyle("-fx-alignment: CENTER;");
		final String elTextoDelTooltipIntegridad = "El documento no ha sido modificado después de ser firmado.\nLas firmas fueron realizadas con certificados digitales de la jerarquía nacional.";
		Tooltip tooltipIntegridad = new Tooltip(elTextoDelTooltipIntegridad);
		tooltipIntegridad.setStyle(elEstiloDelTooltip);
		Label lblIntegridad = new Label("Garantía de \nintegridad y \nautenticidad");
		lblIntegridad.setStyle(elEstiloDelLabel);
		lblIntegridad.setTooltip(tooltipIntegridad);
		columnaIntegridad.setGraphic(lblIntegridad);
		
		/* Columna de la validez en el tiempo */
		TableColumn<FilaFirmante, ImageView> columnaValidezEnElTiempo = new TableColumn<>("");
		columnaValidezEnElTiempo.setPrefWidth(140);
		columnaValidezEnElTiempo.setCellValueFactory(cellData -> cellData.getValue().validezEnElTiempoProperty());
		columnaValidezEnElTiempo.setStyle("-fx-alignment: CENTER;");
		final String elTextoDelTooltipValidezEnElTiempo = "El documento contiene todos los elementos\nque aseguran la validez de las firmas a través del tiempo.";
		Tooltip tooltipValidezEnElTiempo = new Tooltip(elTextoDelTooltipValidezEnElTiempo);
		tooltipValidezEnElTiempo.setStyle(elEstiloDelTooltip);
		Label lblValidezEnElTiempo = new Label("Garantía de \nvalidez en \nel tiempo");
		lblValidezEnElTiempo.setStyle(elEstiloDelLabel);
		lblValidezEnElTiempo.setTooltip(tooltipValidezEnElTiempo);
		columnaValidezEnElTiempo.setGraphic(lblValidezEnElTiempo);
		
		/* Agrega las columnas a la tabla de firmas */
		tableFirmantes.getColumns().add(columnaFirmante);
		tableFirmantes.getColumns().add(columnaFecha);
		tableFirmantes.getColumns().add(columnaIntegridad);
		tableFirmantes.getColumns().add(columnaValidezEnElTiempo);
		
		/* Agrega los valores a cada columna */
		for(FirmaResumen elResumenDeFirma: elResumenDeFirmas){
			String elFirmanteAMostrar = obtenerTextoFirmante(elResumenDeFirma);
			String laFechaOficialDeLaFirmaAMostrar = obtenerFechaOficial(elResumenDeFirma);
			ImageView laGarantiaDeIntegridadYAutenticidadAMostrar = crearIcono(elResumenDeFirma.integridadYAutenticidad);
			ImageView laGarantiaDeValidezEnElTiempoAMostrar = crearIcono(elResumenDeFirma.validezEnElTiempo);
			tableFirmantes.getItems().add(new FilaFirmante(elFirmanteAMostrar, laFechaOficialDeLaFirmaAMostrar, laGarantiaDeIntegridadYAutenticidadAMostrar, laGarantiaDeValidezEnElTiempoAMostrar));
			
			/* Acomoda el alto de la tabla en función del largo de los nombres de firmantes */
			double elTamanoDeLaTabla = 0;
			if("".equals(elResumenDeFirma.identificacion)){
				elTamanoDeLaTabla = tableFirmantes.getPrefHeight() + 32;
			}else{
				if(elResumenDeFirma.nombreFirmante.length() > 60){
					elTamanoDeLaTabla = tableFirmantes.getPrefHeight() + 83;
				}else{
					if(elResumenDeFirma.nombreFirmante.length() > 30){
						elTamanoDeLaTabla = tableFirmantes.getPrefHeight() + 63;
					}else{
						elTamanoDeLaTabla = tableFirmantes.getPrefHeight() + 46;
					}
				}
			}
			tableFirmantes.setPrefHeight(elTamanoDeLaTabla);	
		}
		
		/* Acumula el tamaño de todos los firmantes del panel */
		double elTamanoAAgregar = (1.5) * (elResumenDeFirmas.size() - 1);
		double elTamanoDelPanel = tableFirmantes.getPrefHeight() + elTamanoAAgregar;
		tableFirmantes.setPrefHeight(elTamanoDelPanel);
		
		/* Se ajusta el tamaño del panel para el contenido que posea */
		flowPane.setPrefHeight(elTamanoDelPanel + 70);
		
		return flowPane;
	}
	
	/**
	 * Permite obtener el texto a mostrar del firmante: el nombre completo, o el nombre completo junto con el tipo y número de identificación.
	 * @param elResumenDeFirma Firma para saber el firmante y transformarlo a texto.
	 * @return Texto del firmante a mostrar.
	 */
	private String obtenerTextoFirmante(FirmaResumen elResumenDeFirma){
		String elTextoAMostrar;
		if(!"".equals(elResumenDeFirma.identificacion)){
			String elTipoDeIdentificacion = obtenerDescripcionTipoIdentificacion(elResumenDeFirma.tipoDeIdentificacion);
			elTextoAMostrar = elResumenDeFirma.nombreFirmante + "\n" + elTipoDeIdentificacion + ": " + elResumenDeFirma.identificacion;
		}else{
			elTextoAMostrar = elResumenDeFirma.nombreFirmante;
		}
		
		return elTextoAMostrar;
	}
	
	/**
	 * Permite obtener la descripción de un tipo de identificación, según el tipo recibido por parámetro.
	 * @param elEnumerado Código del tipo de identificación.
	 * @return Texto del tipo de identificación.
	 */
	private String obtenerDescripcionTipoIdentificacion(int elEnumerado){
		String laDescripcion = "";
		
		if(elEnumerado == Enumerados.Identificacion.TipoIdentificacion.Nacional.obtenerCodigo()){
			laDescripcion = Enumerados.Identificacion.TipoIdentificacion.Nacional.obtenerDescripcion();
		}else{
			if(elEnumerado == Enumerados.Identificacion.TipoIdentificacion.DIDI.obtenerCodigo()){
				laDescripcion = Enumerados.Identificacion.TipoIdentificacion.DIDI.obtenerDescripcion();
			}else{
				if(elEnumerado == Enumerados.Identificacion.TipoIdentificacion.DIMEX.obtenerCodigo()){
					laDescripcion = Enumerados.Identificacion.TipoIdentificacion.DIMEX.obtenerDescripcion();
				}else{
					if(elEnumerado == Enumerados.Identificacion.TipoIdentificacion.Entidad.obtenerCodigo()){
						laDescripcion = Enumerados.Identificacion.TipoIdentificacion.Entidad.obtenerDescripcion();
					}
				}
			}
		}
		
		return laDescripcion;
	}
	
	/**
	 * Permite obtener la fecha oficial de la firma como texto.
	 * @param elResumenDeFirma Firma para obtener la fecha oficial.
	 * @return Texto con fecha oficial.
	 */
	private String obtenerFechaOficial(FirmaResumen elResumenDeFirma){
		String elTextoAMostrar;
		if(elResumenDeFirma.tieneFechaOficial == true){
			CalculadoraDeTamano losCalculos = new CalculadoraDeTamano();
			elTextoAMostrar = losCalculos.formatearFecha(elResumenDeFirma.fechaOficial);
		}else{
			elTextoAMostrar = "Sin fecha";
		}
		return elTextoAMostrar;
	}
	
	/**
	 * Permite crear un icono seleccionando el check si el argumento es cierto o la cruz si es falso.
	 * @param esExitoso Determina si se devuelve un check o una cruz.
	 * @return Icono [Check o Cruz] en un ImageView.
	 */
	private ImageView crearIcono(boolean esExitoso) throws IOException{
		InputStream elIcono;
		if(esExitoso){
			elIcono = this.getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/exito.png");
		}else{
			elIcono = this.getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/error.png");
		}
		Image elIconoEnImage = new Image(elIcono); 
		elIcono.close();
		ImageView elIconoAMostrar = new ImageView(elIconoEnImage);
		elIconoAMostrar.setFitHeight(24);
		elIconoAMostrar.setFitWidth(24);
		
		return elIconoAMostrar;
	}
	
}
