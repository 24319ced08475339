package Interops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cardreader.CardReaderManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Pruebas contra el token SoftHSM2 que crea stubs/tarjeta/crear-token.sh (SOFTHSM2_CONF exportado,
 * PIN 1234).
 */
class Pkcs11ImplTest {

    private static final char[] PIN = "1234".toCharArray();
    private static final byte[] LOS_DATOS = "documento de prueba".getBytes(StandardCharsets.UTF_8);

    private final Pkcs11Impl laInterop = new Pkcs11Impl();
    private int slot;

    @BeforeEach
    void obtengaElSlot() {
        int[] losSlots = laInterop.obtengaLosSlotsConTarjeta();
        assertTrue(losSlots.length > 0, "No hay token: ¿corrió stubs/tarjeta/crear-token.sh con SOFTHSM2_CONF exportado?");
        slot = losSlots[0];
    }

    @Test
    void hayLectoresConectados() {
        assertTrue(CardReaderManager.getInstance().countConnectedReaders() > 0);
    }

    @Test
    void firmaConElPinCorrectoYRechazaElIncorrecto() throws Exception {
        assertTrue(verifique(laInterop.obtengaElCertificadoDeAutenticacion(slot),
                laInterop.firmeConLaLlaveDeAutenticacion(slot, PIN, LOS_DATOS)));
        assertTrue(verifique(laInterop.obtengaElCertificadoDeFirma(slot),
                laInterop.firmeConLaLlaveDeFirma(slot, PIN, LOS_DATOS)));

        ExcepcionDePin laExcepcion = assertThrows(ExcepcionDePin.class,
                () -> laInterop.firmeConLaLlaveDeAutenticacion(slot, "9999".toCharArray(), LOS_DATOS));
        assertEquals(ExcepcionDePin.Motivo.PinIncorrecto, laExcepcion.obtengaElMotivo());
    }

    @Test
    void borrarQuitaSoloLosCertificadosSobrantes() throws Exception {
        X509Certificate laAutenticacion = laInterop.obtengaElCertificadoDeAutenticacion(slot);
        X509Certificate laFirma = laInterop.obtengaElCertificadoDeFirma(slot);
        // Recrear el token con el script no sirve aquí: SoftHSM2 no ve tokens nuevos después de
        // C_Initialize. Se agrega un sobrante desde otro proceso, así la prueba se puede repetir.
        agregueUnSobrante(laAutenticacion);

        int losSobrantes = laInterop.cuenteLosCertificadosSobrantes(slot);
        assertTrue(losSobrantes >= 1);
        assertEquals(losSobrantes, laInterop.borreLosCertificadosSobrantes(slot, PIN));

        assertEquals(0, laInterop.cuenteLosCertificadosSobrantes(slot));
        assertEquals(laAutenticacion, laInterop.obtengaElCertificadoDeAutenticacion(slot));
        assertEquals(laFirma, laInterop.obtengaElCertificadoDeFirma(slot));
        assertTrue(verifique(laFirma, laInterop.firmeConLaLlaveDeFirma(slot, PIN, LOS_DATOS)));
    }

    private boolean verifique(X509Certificate elCertificado, byte[] laFirma) throws Exception {
        assertNotNull(elCertificado);
        Signature elVerificador = Signature.getInstance("SHA256withRSA");
        elVerificador.initVerify(elCertificado.getPublicKey());
        elVerificador.update(LOS_DATOS);
        return elVerificador.verify(laFirma);
    }

    /** Copia del certificado con otro CKA_ID y sin llave al lado. */
    private void agregueUnSobrante(X509Certificate elCertificado) throws Exception {
        Path elArchivo = Files.createTempFile("sobrante", ".der");
        try {
            Files.write(elArchivo, elCertificado.getEncoded());
            Process elProceso = new ProcessBuilder("pkcs11-tool", "--module", Pkcs11Impl.obtengaLaRutaDeLaLibreria(),
                    "--slot", Integer.toUnsignedString(slot), "--login", "--pin", new String(PIN),
                    "--write-object", elArchivo.toString(), "--type", "cert", "--id", "98", "--label", "sobrante")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, elProceso.waitFor());
        } finally {
            Files.delete(elArchivo);
        }
    }
}
