/*
 * Builds the bordered summary panel for one signature, with two icon-and-label rows: integrity and
 * authenticity, and validity over time. An FXML layout is loaded with this object as controller,
 * then each row gets its icon and text from the Firma. The integrity row is pass or fail from a
 * boolean, while the validity row uses a three-way result code, so it can also show a warning.
 */
package Tray.Opciones.ValidadorDocumentos.detalle;

import Contenedores.validador.firma.Firma;
import Contenedores.validador.firma.GarantiaValidezEnElTiempo;
import Enumeraciones.validacion.ResultadoValidacion;

import java.io.InputStream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;

public class PanelDetalleFirmaResumen
{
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

    public FlowPane crearPanel(Firma laFirma) throws Exception
    {
        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/Paneles/Detalle/PanelDetalleFirmaResumenFx.fxml"));

        this.flowPane = loader.load();

        flowPane.setStyle("-fx-border-color: black;");

        // Each stream is closed right after the Image has read it; a missing icon resource would
        // make getResourceAsStream return null.
        InputStream imagenIntegridad = obtenerIcono(laFirma.garantiaDeIntegridad);
        Image imageIntegridad = new Image(imagenIntegridad);
        imagenIntegridad.close();
        boximageIntegridad.setImage(imageIntegridad);
        lblIntegridad.setText("Garantía de integridad y autenticidad");

        // garantiaDeValidezEnElTiempo must not be null, since both its result code and its message
        // are read from it.
        InputStream imagenValidezEnElTiempo = obtenerIconoPorResultado(laFirma.garantiaDeValidezEnElTiempo.resultado);
        Image imageValidezEnElTiempo = new Image(imagenValidezEnElTiempo);
        imagenValidezEnElTiempo.close();
        boximageValidezEnElTiempo.setImage(imageValidezEnElTiempo);

        String elTextoAMostrar = obtenerTextoValidezEnElTiempo(laFirma.garantiaDeValidezEnElTiempo);
        lblValidezEnElTiempo.setText(elTextoAMostrar);

        return this.flowPane;
    }

    private InputStream obtenerIcono(boolean esExitoso) {
        InputStream elIconoAMostrar;

        if (esExitoso) {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/exito.png");
        } else {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/error.png");
        }

        return elIconoAMostrar;
    }

    /**
     * Valido maps to the success icon, NoValido to the error icon, and any other code, such as
     * ValidoConAdvertencia, to the alert icon.
     */
    private InputStream obtenerIconoPorResultado(int elResultado) {
        InputStream elIconoAMostrar;

        if (elResultado == ResultadoValidacion.Valido.obtenerCodigo()) {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/exito.png");
        } else if (elResultado == ResultadoValidacion.NoValido.obtenerCodigo()) {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/error.png");
        } else {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/alert.png");
        }

        return elIconoAMostrar;
    }

    /**
     * Only a ValidoConAdvertencia result shows the guarantee's own message, so the reason for the
     * warning replaces the title; every other result shows the fixed title.
     */
    private String obtenerTextoValidezEnElTiempo(GarantiaValidezEnElTiempo laGarantiaDeValidezEnElTiempo) {
        String elTextoAMostrar;

        if (laGarantiaDeValidezEnElTiempo.resultado == ResultadoValidacion.ValidoConAdvertencia.obtenerCodigo()) {
            elTextoAMostrar = laGarantiaDeValidezEnElTiempo.mensaje;
        } else {
            elTextoAMostrar = "Garantía de validez en el tiempo";
        }

        return elTextoAMostrar;
    }
}
