/*
 * Builds the official-date detail row for a signature that carries a timestamp. An FXML layout is
 * loaded with this object as controller, and a status icon is chosen from the result code. A
 * read-only HTML editor then shows the date's detail followed by a bullet with the formatted
 * timestamp date. It matches the official-date row of PanelDetalleFirmaDetalleValidacion but adds
 * that bullet.
 */
package Tray.Opciones.ValidadorDocumentos.detalle.validacion;

import Contenedores.validador.firma.FechaOficialFirma;
import Enumeraciones.validacion.ResultadoValidacion;
import utilidades.CalculadoraDeTamano;

import java.io.InputStream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.HTMLEditor;

public class PanelDetalleFirmaDetalleValidacionConEstampa
{
    @FXML
    private FlowPane flowPane;

    @FXML
    private ImageView boximage;

    @FXML
    private HTMLEditor resultado;

    public FlowPane crearPanel(FechaOficialFirma laFechaOficialDeLaFirma) throws Exception
    {
        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/Paneles/Detalle/Validacion/PanelDetalleFirmaDetalleValidacionConEstampaFx.fxml"));

        this.flowPane = loader.load();

        // The stream is closed once the Image has read it; getResourceAsStream returns null if the
        // icon is missing.
        InputStream imagenUrl = obtenerIcono(laFechaOficialDeLaFirma.resultado);
        Image image = new Image(imagenUrl);
        imagenUrl.close();

        boximage.setImage(image);

        CalculadoraDeTamano losCalculos = new CalculadoraDeTamano();
        // fechaEstampa goes through CalculadoraDeTamano.formatearFecha, the same helper the result
        // panel uses for the current date, so both dates use one format.
        String laFechaAMostrar = losCalculos.formatearFecha(laFechaOficialDeLaFirma.fechaEstampa);

        // The detail and the formatted date are inserted without escaping; the zero margin on the
        // list removes the default space above and below the bullet.
        String elTexto = "" +
                "<html>" +
                "<head></head>" +
                "<body style=" +
                "\"font-family:Arial;" +
                "font-size:13.2pt;" +
                "border-color: transparent;" +
                "color: #274063;" +
                "margin: 0px;\"" +
                " contentEditable=\"false\"><b>" +
                "Fecha oficial de la firma: " +
                "</b>" +
                laFechaOficialDeLaFirma.detalle +
                "<br>" +
                "<ul style=" +
                "\"margin:0px;\">" +
                "<li>" +
                "<b>" +
                "Fecha de la estampa de tiempo: " +
                "</b>" +
                laFechaAMostrar +
                "</li>" +
                "</ul>" +
                "</body>" +
                "</html>";

        // Both toolbars are hidden and unmanaged so they take no space, and the editor is disabled
        // so the text cannot be changed.
        resultado.lookup(".top-toolbar").setManaged(false);
        resultado.lookup(".top-toolbar").setVisible(false);
        resultado.lookup(".bottom-toolbar").setManaged(false);
        resultado.lookup(".bottom-toolbar").setVisible(false);
        resultado.setDisable(true);
        resultado.setPadding(new Insets(0, 0, 0, 0));
        resultado.setHtmlText(elTexto);

        return this.flowPane;
    }

    private InputStream obtenerIcono(int elResultado) {
        InputStream elIconoAMostrar;

        // Valido maps to the success icon, NoValido to the error icon and any other code to the
        // alert icon.
        if (elResultado == ResultadoValidacion.Valido.obtenerCodigo()) {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/exito.png");
        } else if (elResultado == ResultadoValidacion.NoValido.obtenerCodigo()) {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/error.png");
        } else {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/alert.png");
        }

        return elIconoAMostrar;
    }
}
