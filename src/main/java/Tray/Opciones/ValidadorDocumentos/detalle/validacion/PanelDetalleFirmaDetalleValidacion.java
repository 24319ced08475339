/*
 * Builds one detail row of a signature's validation report: an icon plus a read-only HTML line
 * made of a bold heading and the check's detail text. Each public cargar method handles one check
 * (trust hierarchy, integrity, validity, certificate type, revocation or official date). Each one
 * first calls cargarPanelBase to load a fresh FXML layout into this object, then picks an icon,
 * builds the HTML with construirTexto and fills the editor. Integrity is pass or fail from a
 * boolean, while the other checks use a result code that also allows a warning icon. Every call
 * replaces the fields, so the injected nodes always belong to the last panel built.
 */
package Tray.Opciones.ValidadorDocumentos.detalle.validacion;

import Contenedores.validador.firma.FechaOficialFirma;
import Contenedores.validador.firma.Integridad;
import Contenedores.validador.firma.JerarquiaConfianza;
import Contenedores.validador.firma.Revocacion;
import Contenedores.validador.firma.TipoCertificado;
import Contenedores.validador.firma.Vigencia;
import Enumeraciones.validacion.ResultadoValidacion;

import java.io.InputStream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.HTMLEditor;

public class PanelDetalleFirmaDetalleValidacion
{
    /**
     * Replaced on every cargarPanelBase call by the root node that load returns.
     */
    @FXML
    private FlowPane flowPane;

    @FXML
    private ImageView boximage;

    @FXML
    private HTMLEditor resultado;

    public FlowPane cargarJerarquiaConfianza(JerarquiaConfianza laJerarquiaDeConfianza) throws Exception
    {
        // cargarPanelBase must run first: boximage and resultado are only injected by the load,
        // and without it they would be null or would still point at the previously built panel.
        cargarPanelBase();

        InputStream imagenUrl = obtenerIconoPorResultado(laJerarquiaDeConfianza.resultado);
        Image image = new Image(imagenUrl);
        // Image reads the stream fully in its constructor, so it is closed immediately afterwards.
        imagenUrl.close();

        boximage.setImage(image);

        String elTexto = construirTexto("Jerarquía de confianza:", laJerarquiaDeConfianza.detalle);

        // Hiding and unmanaging both toolbars removes them from view and from layout, and
        // disabling the editor keeps the report text from being edited.
        resultado.lookup(".top-toolbar").setManaged(false);
        resultado.lookup(".top-toolbar").setVisible(false);
        resultado.lookup(".bottom-toolbar").setManaged(false);
        resultado.lookup(".bottom-toolbar").setVisible(false);
        resultado.setDisable(true);
        resultado.setPadding(new Insets(0, 0, 0, 0));
        resultado.setHtmlText(elTexto);

        return this.flowPane;
    }

    /**
     * Integridad carries only a boolean, so this row shows either success or error and never the
     * alert icon.
     */
    public FlowPane cargarIntegridad(Integridad laIntegridad) throws Exception
    {
        cargarPanelBase();

        InputStream imagenUrl = obtenerIcono(laIntegridad.esValida);
        Image image = new Image(imagenUrl);
        imagenUrl.close();

        boximage.setImage(image);

        String elTexto = construirTexto("Integridad:", laIntegridad.detalle);

        resultado.lookup(".top-toolbar").setManaged(false);
        resultado.lookup(".top-toolbar").setVisible(false);
        resultado.lookup(".bottom-toolbar").setManaged(false);
        resultado.lookup(".bottom-toolbar").setVisible(false);
        resultado.setDisable(true);
        resultado.setPadding(new Insets(0, 0, 0, 0));
        resultado.setHtmlText(elTexto);

        return this.flowPane;
    }

    public FlowPane cargarVigencia(Vigencia laVigencia) throws Exception
    {
        cargarPanelBase();

        InputStream imagenUrl = obtenerIconoPorResultado(laVigencia.resultado);
        Image image = new Image(imagenUrl);
        imagenUrl.close();

        boximage.setImage(image);

        String elTexto = construirTexto("Vigencia:", laVigencia.detalle);

        resultado.lookup(".top-toolbar").setManaged(false);
        resultado.lookup(".top-toolbar").setVisible(false);
        resultado.lookup(".bottom-toolbar").setManaged(false);
        resultado.lookup(".bottom-toolbar").setVisible(false);
        resultado.setDisable(true);
        resultado.setPadding(new Insets(0, 0, 0, 0));
        resultado.setHtmlText(elTexto);

        return this.flowPane;
    }

    public FlowPane cargarTipoCertificado(TipoCertificado elTipoDeCertificado) throws Exception
    {
        cargarPanelBase();

        InputStream imagenUrl = obtenerIconoPorResultado(elTipoDeCertificado.resultado);
        Image image = new Image(imagenUrl);
        imagenUrl.close();

        boximage.setImage(image);

        String elTexto = construirTexto("Tipo de certificado:", elTipoDeCertificado.detalle);

        resultado.lookup(".top-toolbar").setManaged(false);
        resultado.lookup(".top-toolbar").setVisible(false);
        resultado.lookup(".bottom-toolbar").setManaged(false);
        resultado.lookup(".bottom-toolbar").setVisible(false);
        resultado.setDisable(true);
        resultado.setPadding(new Insets(0, 0, 0, 0));
        resultado.setHtmlText(elTexto);

        return this.flowPane;
    }

    public FlowPane cargarRevocacion(Revocacion laRevocacion) throws Exception
    {
        cargarPanelBase();

        InputStream imagenUrl = obtenerIconoPorResultado(laRevocacion.resultado);
        Image image = new Image(imagenUrl);
        imagenUrl.close();

        boximage.setImage(image);

        String elTexto = construirTexto("Revocación:", laRevocacion.detalle);

        resultado.lookup(".top-toolbar").setManaged(false);
        resultado.lookup(".top-toolbar").setVisible(false);
        resultado.lookup(".bottom-toolbar").setManaged(false);
        resultado.lookup(".bottom-toolbar").setVisible(false);
        resultado.setDisable(true);
        resultado.setPadding(new Insets(0, 0, 0, 0));
        resultado.setHtmlText(elTexto);

        return this.flowPane;
    }

    /**
     * Builds the plain official-date row; PanelDetalleFirmaDetalleValidacionConEstampa builds a
     * separate row that also lists the timestamp date.
     */
    public FlowPane cargarFechaOficial(FechaOficialFirma laFechaOficialDeLaFirma) throws Exception
    {
        cargarPanelBase();

        InputStream imagenUrl = obtenerIconoPorResultado(laFechaOficialDeLaFirma.resultado);
        Image image = new Image(imagenUrl);
        imagenUrl.close();

        boximage.setImage(image);

        String elTexto = construirTexto("Fecha oficial de la firma:", laFechaOficialDeLaFirma.detalle);

        resultado.lookup(".top-toolbar").setManaged(false);
        resultado.lookup(".top-toolbar").setVisible(false);
        resultado.lookup(".bottom-toolbar").setManaged(false);
        resultado.lookup(".bottom-toolbar").setVisible(false);
        resultado.setDisable(true);
        resultado.setPadding(new Insets(0, 0, 0, 0));
        resultado.setHtmlText(elTexto);

        return this.flowPane;
    }

    private void cargarPanelBase() throws Exception
    {
        FXMLLoader loader = new FXMLLoader();
        loader.setController(this);
        loader.setLocation(getClass().getClassLoader().getResource("Recursos/Opciones/ValidadorDocumentos/Paneles/Detalle/Validacion/PanelDetalleFirmaDetalleValidacionFx.fxml"));

        this.flowPane = loader.load();
    }

    /**
     * The heading is bold and followed by a space inside the bold element, and the response is
     * inserted unescaped, so for ("Vigencia:", "Vigente") the line shows Vigencia: in bold, then
     * Vigente, and any markup in the response is rendered.
     */
    private String construirTexto(String elTexto, String laRespuesta) {
        return "" +
                "<html>" +
                "<head></head>" +
                "<body style=" +
                "\"font-family:Arial;" +
                "font-size:13.2pt;" +
                "border-color: transparent;" +
                "color: #274063;" +
                "margin: 0px;\" contentEditable=\"false\"><b>" +
                elTexto +
                " </b>" +
                laRespuesta +
                "</body>" +
                "</html>";
    }

    /**
     * Maps true to the success icon and false to the error icon; it is used only for the integrity
     * row.
     */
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
     * Valido gives the success icon, NoValido the error icon, and any other code, such as
     * ValidoConAdvertencia, the alert icon; a missing resource would return a null stream.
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
}
