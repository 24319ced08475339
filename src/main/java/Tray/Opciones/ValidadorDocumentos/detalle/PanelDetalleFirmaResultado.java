/*
 * Builds the bordered result panel for one signature: an FXML layout is loaded with this object as
 * controller, then a numbered title, a status icon and a read-only HTML message are filled in from
 * the Firma. obtenerIcono and construirTexto test the same cases in the same order (valid, then
 * error, then not valid), so the icon and the message always agree. The current date passed in is
 * appended to every message.
 */
package Tray.Opciones.ValidadorDocumentos.detalle;

import Contenedores.validador.firma.Firma;
import utilidades.CalculadoraDeTamano;

import java.io.InputStream;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.HTMLEditor;

public class PanelDetalleFirmaResultado
{
    @FXML
    private FlowPane flowPane;

    @FXML
    private Label lblNumeroFirma;

    @FXML
    private ImageView boximage;

    @FXML
    private HTMLEditor resultado;

    public FlowPane crearPanel(Firma laFirma, int elNumeroDeFirma, Date laFechaActual) throws Exception
    {
        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/Paneles/Detalle/PanelDetalleFirmaResultadoFx.fxml"));

        this.flowPane = loader.load();

        flowPane.setStyle("-fx-border-color: black;");
        // %s on an int prints it in decimal, so signature 2 reads "Firma Digital #2".
        lblNumeroFirma.setText(String.format("Firma Digital #%s", elNumeroDeFirma));

        // Image reads the stream in its constructor, so the stream can be closed as soon as the
        // Image exists; getResourceAsStream returns null if the icon resource is missing.
        InputStream imagenUrl = obtenerIcono(laFirma.esValida, laFirma.ocurrioUnError);
        Image image = new Image(imagenUrl);
        imagenUrl.close();

        boximage.setImage(image);

        String elTextoAMostrar = construirTexto(laFirma.esValida, laFirma.ocurrioUnError, laFirma.detalleDelError, laFechaActual);

        // The message goes inside the bold tags as raw HTML, so any markup in an error detail is
        // rendered rather than shown as text.
        String elTexto = "" +
                "<html>" +
                "<head></head>" +
                "<body style=" +
                "\"font-family:Arial;" +
                "font-size:14.2pt;" +
                "border-color: transparent;" +
                "color: #274063;\"" +
                " contentEditable=\"false\"><b>" +
                elTextoAMostrar +
                "</b>" +
                "</body>" +
                "</html>";

        // Both toolbars are hidden and unmanaged so they neither show nor take layout space, and
        // disabling the editor stops the user from changing the message.
        resultado.lookup(".top-toolbar").setManaged(false);
        resultado.lookup(".top-toolbar").setVisible(false);
        resultado.lookup(".bottom-toolbar").setManaged(false);
        resultado.lookup(".bottom-toolbar").setVisible(false);
        resultado.setDisable(true);
        resultado.setPadding(new Insets(0, 0, 0, 0));
        resultado.setHtmlText(elTexto);

        return this.flowPane;
    }

    private InputStream obtenerIcono(boolean esExitoso, boolean ocurrioUnError) {
        InputStream elIconoAMostrar;

        // A valid signature wins even when ocurrioUnError is also set; the alert icon appears only
        // for an error on a signature that is not valid.
        if (esExitoso) {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/exito.png");
        } else if (ocurrioUnError) {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/alert.png");
        } else {
            elIconoAMostrar = getClass().getClassLoader().getResourceAsStream("Recursos/ResultadoValidacion/error.png");
        }

        return elIconoAMostrar;
    }

    private String construirTexto(boolean esValidaLaFirma, boolean ocurrioUnError, String elDetalleDelError, Date laFechaActual) {
        CalculadoraDeTamano losCalculos = new CalculadoraDeTamano();
        String laFechaActualFormateada = losCalculos.formatearFecha(laFechaActual);
        String elTextoAMostrar;

        // On the error branch the detail must hold at least one character, because substring(0,
        // length - 1) throws on an empty string; for example "Certificado revocado." becomes
        // "Certificado revocado hoy " followed by the formatted date.
        if (esValidaLaFirma) {
            elTextoAMostrar = String.format("La firma es válida hoy %s", laFechaActualFormateada);
        } else if (ocurrioUnError) {
            // Se quita el último carácter del detalle antes de agregar la fecha
            elTextoAMostrar = elDetalleDelError.substring(0, elDetalleDelError.length() - 1) + " hoy " + laFechaActualFormateada;
        } else {
            elTextoAMostrar = String.format("La firma no es válida hoy %s", laFechaActualFormateada);
        }

        return elTextoAMostrar;
    }
}
