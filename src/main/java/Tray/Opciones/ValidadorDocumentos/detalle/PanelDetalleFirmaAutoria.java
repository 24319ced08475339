/*
 * Builds a bordered JavaFX panel with a signer's name and identification from a Firma, loading an
 * FXML layout with this object as its controller and then filling its labels.
 */
package Tray.Opciones.ValidadorDocumentos.detalle;

import Contenedores.validador.firma.Firma;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

public class PanelDetalleFirmaAutoria
{
    @FXML
    private FlowPane flowPane;

    @FXML
    private Label lblNombre;

    @FXML
    private Label lblIdentificacion;

    public FlowPane crearPanel(Firma laFirma) throws Exception
    {
        FXMLLoader loader = new FXMLLoader();
        // The controller must be set before load so the FXML's fx:id nodes are injected into the
        // @FXML fields; the labels stay null until load returns.
        loader.setController(this);
        loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/Paneles/Detalle/PanelDetalleFirmaAutoriaFx.fxml"));

        this.flowPane = loader.load();

        flowPane.setStyle("-fx-border-color: black;");
        lblNombre.setText(laFirma.firmante.nombre);
        lblIdentificacion.setText(laFirma.firmante.identificacion);

        return this.flowPane;
    }
}
