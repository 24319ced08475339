/*
 * Reads the smart card's certificates and signs with its keys, through the JDK's low-level PKCS#11
 * wrapper. Every public operation loads the library, opens its own read-write session on the given
 * slot, does its work, and closes the session in finally. It logs out first only when C_Login had
 * succeeded. Certificates are tied to keys by equal CKA_ID and chosen by CKA_LABEL. Calls without
 * a PIN log failures and return null, 0, -1 or an empty array. Calls with a PIN turn every failure
 * into ExcepcionDePin through conviertaLaExcepcion.
 */
package Interops;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Acceso a la tarjeta por medio de su librería PKCS#11, con el envoltorio de bajo nivel del JDK
 * (requiere --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 * Un certificado es del suscriptor cuando hay una llave (privada o pública) con su mismo CKA_ID;
 * los demás son sobrantes.
 */
public class Pkcs11Impl {

    /**
     * Shared by every instance. Failures are logged as the exception's toString, not as a stack
     * trace.
     */
    static final Logger logger = Logger.getLogger(Pkcs11Impl.class);

    // Regla: la etiqueta (CKA_LABEL) del certificado decide si es de autenticación o de firma.
    private static final String ETIQUETA_AUTENTICACION = "autenticacion";
    /**
     * Compared to the card label with equalsIgnoreCase, so a label such as "FIRMA" also matches.
     */
    private static final String ETIQUETA_FIRMA = "firma";

    // Códigos de retorno de PKCS#11 que el JDK no publica como constantes.
    private static final long CKR_PIN_INCORRECT = 0xA0L;
    /**
     * Treated the same as an incorrect PIN, so a PIN of the wrong length is reported to the user
     * as PinIncorrecto.
     */
    private static final long CKR_PIN_LEN_RANGE = 0xA2L;
    /**
     * The only code that becomes PinBloqueado.
     */
    private static final long CKR_PIN_LOCKED = 0xA4L;

    /**
     * Holds no library handle or session. Each method fetches them itself, so instances are cheap
     * and interchangeable.
     */
    public Pkcs11Impl() {
    }

    /**
     * Misma regla que RequirementsValidator: solo "amd64" usa la carpeta x64.
     */
    public static String obtengaLaRutaDeLaLibreria() {
        // The comparison ignores case. Any other architecture, or a missing property
        // (equalsIgnoreCase(null) is false), selects the x86 path.
        if ("amd64".equalsIgnoreCase(System.getProperty("os.arch"))) {
            return "/usr/lib/x64-athena/libASEP11.so";
        }
        return "/usr/lib/x86-athena/libASEP11.so";
    }

    /**
     * Slots con una tarjeta inicializada (SoftHSM2 ofrece además un slot vacío sin inicializar).
     * Arreglo vacío si no hay tarjeta o falta la librería.
     */
    public int[] obtengaLosSlotsConTarjeta() {
        // Any exception aborts the whole scan, including one slot failing C_GetTokenInfo. The
        // result is then an empty array, never a partial list.
        try {
            PKCS11 laLibreria = obtengaLaLibreria();
            List<Integer> losSlots = new ArrayList<Integer>();
            // The argument true restricts the list to slots with a token present. The flag test
            // below then drops tokens that are not initialized.
            for (long elSlot : laLibreria.C_GetSlotList(true)) {
                if ((laLibreria.C_GetTokenInfo(elSlot).flags & CKF_TOKEN_INITIALIZED) != 0) {
                    // Narrowed to int, but abraLaSesion widens it back with
                    // Integer.toUnsignedLong. So ids up to 2^32-1 round-trip: slot 4294967295
                    // becomes -1 here and returns as 4294967295.
                    losSlots.add((int) elSlot);
                }
            }
            return losSlots.stream().mapToInt(Integer::intValue).toArray();
        } catch (Exception e) {
            logger.error("ObtengaLosSlotsConTarjeta: " + e);
            return new int[0];
        }
    }

    /**
     * Runs without login, so the certificate must share its CKA_ID with a visible key. Returns
     * null when none carries the label, or when anything fails.
     */
    public X509Certificate obtengaElCertificadoDeAutenticacion(int slot) {
        return obtengaElCertificado(slot, ETIQUETA_AUTENTICACION);
    }

    public X509Certificate obtengaElCertificadoDeFirma(int slot) {
        return obtengaElCertificado(slot, ETIQUETA_FIRMA);
    }

    /**
     * Intentos de PIN restantes según las banderas del token: bloqueado 0, último intento 1, en
     * cualquier otro caso -1 (desconocido).
     */
    public int obtenerInformacionDePinDeUsuario(int slot) {
        try {
            // Widened as unsigned to undo the int narrowing done in obtengaLosSlotsConTarjeta.
            long lasBanderas = obtengaLaLibreria().C_GetTokenInfo(Integer.toUnsignedLong(slot)).flags;
            // Checked before the final-try flag, so a token reporting both flags gives 0.
            if ((lasBanderas & CKF_USER_PIN_LOCKED) != 0) {
                return 0;
            }
            if ((lasBanderas & CKF_USER_PIN_FINAL_TRY) != 0) {
                return 1;
            }
        } catch (Exception e) {
            logger.error("ObtenerInformacionDePinDeUsuario: " + e);
        }
        // Reached both when neither flag is set and when the library call threw, so -1 does not
        // separate "unknown" from "failed".
        return -1;
    }

    /**
     * Signs with the private key whose CKA_ID matches the certificate labelled for authentication.
     * See firme for the PIN handling and error mapping.
     */
    public byte[] firmeConLaLlaveDeAutenticacion(int slot, char[] pin, byte[] losDatos) throws ExcepcionDePin {
        return firme(slot, pin, losDatos, ETIQUETA_AUTENTICACION);
    }

    public byte[] firmeConLaLlaveDeFirma(int slot, char[] pin, byte[] losDatos) throws ExcepcionDePin {
        return firme(slot, pin, losDatos, ETIQUETA_FIRMA);
    }

    /**
     * Runs without C_Login, so, as noted on busqueLosCertificados, private keys are not seen. The
     * count can therefore differ from what borreLosCertificadosSobrantes deletes after logging in.
     */
    public int cuenteLosCertificadosSobrantes(int slot) {
        PKCS11 laLibreria = null;
        long laSesion = 0;
        try {
            laLibreria = obtengaLaLibreria();
            laSesion = abraLaSesion(laLibreria, slot);
            return busqueLosCertificados(laLibreria, laSesion, false).size();
        } catch (Exception e) {
            logger.error("CuenteLosCertificadosSobrantes: " + e);
            // A failure gives 0, the same as a card with no surplus certificates.
            return 0;
        } finally {
            // Runs even after the return above. If loading the library failed, laSesion is still 0
            // and cierreLaSesion returns before touching the null library.
            cierreLaSesion(laLibreria, laSesion, false);
        }
    }

    /**
     * Borra los certificados sin llave al lado; los pares de autenticación y firma se quedan.
     * @return la cantidad de certificados borrados
     */
    public int borreLosCertificadosSobrantes(int slot, char[] pin) throws ExcepcionDePin {
        PKCS11 laLibreria = null;
        long laSesion = 0;
        // Set only after C_Login succeeds, so C_Logout is sent only on a logged-in session.
        boolean inicioSesion = false;
        try {
            laLibreria = obtengaLaLibreria();
            laSesion = abraLaSesion(laLibreria, slot);
            // Logs in before searching so private keys are visible. A certificate paired only with
            // a private key therefore counts as paired and is kept.
            laLibreria.C_Login(laSesion, CKU_USER, pin);
            inicioSesion = true;
            List<Long> losSobrantes = busqueLosCertificados(laLibreria, laSesion, false);
            for (long elCertificado : losSobrantes) {
                // If one destroy fails partway, the certificates already destroyed stay deleted.
                // The exception is converted and no count is returned.
                laLibreria.C_DestroyObject(laSesion, elCertificado);
            }
            // Equals the number actually destroyed, because any failed destroy throws before this
            // line.
            return losSobrantes.size();
        } catch (Exception e) {
            // A wrong or locked PIN becomes PinIncorrecto or PinBloqueado; anything else becomes
            // Otro.
            throw conviertaLaExcepcion("BorreLosCertificadosSobrantes", e);
        } finally {
            cierreLaSesion(laLibreria, laSesion, inicioSesion);
        }
    }

    private X509Certificate obtengaElCertificado(int slot, String laEtiqueta) {
        PKCS11 laLibreria = null;
        long laSesion = 0;
        try {
            laLibreria = obtengaLaLibreria();
            laSesion = abraLaSesion(laLibreria, slot);
            // Only certificates that have a matching key are considered. Null here leaves through
            // finally, which still closes the session.
            Long elCertificado = busqueElCertificado(laLibreria, laSesion, laEtiqueta);
            if (elCertificado == null) {
                return null;
            }
            // CKA_VALUE carries the certificate's DER encoding, which the X.509 CertificateFactory
            // parses.
            byte[] elValor = leaElAtributo(laLibreria, laSesion, elCertificado, CKA_VALUE).getByteArray();
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(elValor));
        } catch (Exception e) {
            // Library errors and parse errors both end here and both return null.
            logger.error("ObtengaElCertificado " + laEtiqueta + ": " + e);
            return null;
        } finally {
            cierreLaSesion(laLibreria, laSesion, false);
        }
    }

    /**
     * Inicia sesión con el PIN, firma SHA256withRSA (CKM_SHA256_RSA_PKCS) con la llave privada del
     * certificado de esa etiqueta y cierra la sesión.
     */
    private byte[] firme(int slot, char[] pin, byte[] losDatos, String laEtiqueta) throws ExcepcionDePin {
        PKCS11 laLibreria = null;
        long laSesion = 0;
        boolean inicioSesion = false;
        try {
            laLibreria = obtengaLaLibreria();
            laSesion = abraLaSesion(laLibreria, slot);
            laLibreria.C_Login(laSesion, CKU_USER, pin);
            inicioSesion = true;
            // A missing certificate gives an empty key array. That reaches the same "key not
            // found" error as a certificate with no private key.
            Long elCertificado = busqueElCertificado(laLibreria, laSesion, laEtiqueta);
            // The template pairs CKO_PRIVATE_KEY with the CKA_ID attribute object read from the
            // certificate. Only the private key with the same id matches.
            long[] lasLlaves = elCertificado == null ? new long[0] : busque(laLibreria, laSesion,
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
                    leaElAtributo(laLibreria, laSesion, elCertificado, CKA_ID));
            if (lasLlaves.length == 0) {
                // Thrown inside the try. conviertaLaExcepcion returns it unchanged and without
                // logging, so the motive stays Otro.
                throw new ExcepcionDePin(ExcepcionDePin.Motivo.Otro, "No se encontró la llave de " + laEtiqueta);
            }
            // When several private keys share the id, the first one the search returns is used.
            laLibreria.C_SignInit(laSesion, new CK_MECHANISM(CKM_SHA256_RSA_PKCS), lasLlaves[0]);
            // The mechanism hashes with SHA-256 inside the token. losDatos must therefore be the
            // raw message, not a digest.
            return laLibreria.C_Sign(laSesion, losDatos);
        } catch (Exception e) {
            throw conviertaLaExcepcion("Firme " + laEtiqueta, e);
        } finally {
            cierreLaSesion(laLibreria, laSesion, inicioSesion);
        }
    }

    private PKCS11 obtengaLaLibreria() throws IOException, PKCS11Exception {
        CK_C_INITIALIZE_ARGS losArgumentos = new CK_C_INITIALIZE_ARGS();
        // Allows the library to use the operating system's own locks for calls from several
        // threads.
        losArgumentos.flags = CKF_OS_LOCKING_OK;
        // El JDK guarda una instancia inicializada por ruta, así que C_Initialize corre una sola vez.
        return PKCS11.getInstance(obtengaLaRutaDeLaLibreria(), "C_GetFunctionList", losArgumentos, false);
    }

    private long abraLaSesion(PKCS11 laLibreria, int slot) throws PKCS11Exception {
        // A read-write session is needed by C_DestroyObject. The other operations open the same
        // kind of session. CKF_SERIAL_SESSION must always be set under PKCS#11.
        return laLibreria.C_OpenSession(Integer.toUnsignedLong(slot), CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
    }

    private void cierreLaSesion(PKCS11 laLibreria, long laSesion, boolean inicioSesion) {
        // 0 means no session was opened, because the library load or C_OpenSession failed. This
        // relies on PKCS#11 never issuing 0 as a session handle.
        if (laSesion == 0) {
            return;
        }
        try {
            // Logs out before closing, and only when the caller had logged in.
            if (inicioSesion) {
                laLibreria.C_Logout(laSesion);
            }
            laLibreria.C_CloseSession(laSesion);
        } catch (PKCS11Exception e) {
            logger.error("CierreLaSesion: " + e);
        }
    }

    /**
     * Certificados del suscriptor (conLlave) o sobrantes (!conLlave). Sin iniciar sesión solo se
     * ven las llaves públicas; con sesión iniciada también las privadas.
     */
    private List<Long> busqueLosCertificados(PKCS11 laLibreria, long laSesion, boolean conLlave) throws PKCS11Exception {
        // Ids are kept as hex strings because byte arrays do not compare by content in a HashSet.
        Set<String> losIdsConLlave = new HashSet<String>();
        // Both key classes are collected. Without login, only public keys are usually returned.
        for (long laClase : new long[] { CKO_PRIVATE_KEY, CKO_PUBLIC_KEY }) {
            for (long laLlave : busque(laLibreria, laSesion, new CK_ATTRIBUTE(CKA_CLASS, laClase))) {
                losIdsConLlave.add(leaElId(laLibreria, laSesion, laLlave));
            }
        }
        List<Long> elResultado = new ArrayList<Long>();
        for (long elCertificado : busque(laLibreria, laSesion, new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE))) {
            // Selects paired certificates when conLlave is true, and surplus ones when it is
            // false. Example: a certificate with id 01 and a public key with id 01 gives contains
            // true, so it is skipped when conLlave is false. A missing CKA_ID reads as "", so an
            // id-less certificate pairs with any id-less key.
            if (losIdsConLlave.contains(leaElId(laLibreria, laSesion, elCertificado)) == conLlave) {
                elResultado.add(elCertificado);
            }
        }
        return elResultado;
    }

    private Long busqueElCertificado(PKCS11 laLibreria, long laSesion, String laEtiqueta) throws PKCS11Exception {
        for (long elCertificado : busqueLosCertificados(laLibreria, laSesion, true)) {
            // The first certificate in search order with a matching label wins.
            if (laEtiqueta.equalsIgnoreCase(leaLaEtiqueta(laLibreria, laSesion, elCertificado))) {
                return elCertificado;
            }
        }
        return null;
    }

    private long[] busque(PKCS11 laLibreria, long laSesion, CK_ATTRIBUTE... laPlantilla) throws PKCS11Exception {
        List<Long> losObjetos = new ArrayList<Long>();
        laLibreria.C_FindObjectsInit(laSesion, laPlantilla);
        try {
            long[] elLote;
            // Pulls up to 64 handles per call and stops at the first empty batch.
            while ((elLote = laLibreria.C_FindObjects(laSesion, 64)).length > 0) {
                for (long elObjeto : elLote) {
                    losObjetos.add(elObjeto);
                }
            }
        } finally {
            // In finally because PKCS#11 allows only one active search per session. A search left
            // open would make the next C_FindObjectsInit on this session fail.
            laLibreria.C_FindObjectsFinal(laSesion);
        }
        return losObjetos.stream().mapToLong(Long::longValue).toArray();
    }

    private CK_ATTRIBUTE leaElAtributo(PKCS11 laLibreria, long laSesion, long elObjeto, long elTipo) throws PKCS11Exception {
        // The template carries only the type. The wrapper fills in pValue with what the card
        // returns.
        CK_ATTRIBUTE[] elAtributo = { new CK_ATTRIBUTE(elTipo) };
        laLibreria.C_GetAttributeValue(laSesion, elObjeto, elAtributo);
        return elAtributo[0];
    }

    private String leaElId(PKCS11 laLibreria, long laSesion, long elObjeto) throws PKCS11Exception {
        byte[] elId = leaElAtributo(laLibreria, laSesion, elObjeto, CKA_ID).getByteArray();
        // A missing value becomes "". Otherwise the hex is lowercase: bytes 0x0A,0x1B give "0a1b".
        return elId == null ? "" : HexFormat.of().formatHex(elId);
    }

    private String leaLaEtiqueta(PKCS11 laLibreria, long laSesion, long elObjeto) throws PKCS11Exception {
        Object elValor = leaElAtributo(laLibreria, laSesion, elObjeto, CKA_LABEL).pValue;
        // The wrapper may deliver the label as char[] or as byte[]. byte[] is decoded as UTF-8 and
        // null becomes "".
        if (elValor instanceof char[]) {
            return new String((char[]) elValor);
        }
        return elValor == null ? "" : new String((byte[]) elValor, StandardCharsets.UTF_8);
    }

    private ExcepcionDePin conviertaLaExcepcion(String laOperacion, Exception e) {
        // Exceptions already converted, such as the one from firme, are passed through without
        // being logged again.
        if (e instanceof ExcepcionDePin) {
            return (ExcepcionDePin) e;
        }
        ExcepcionDePin.Motivo elMotivo = ExcepcionDePin.Motivo.Otro;
        if (e instanceof PKCS11Exception) {
            long elCodigo = ((PKCS11Exception) e).getErrorCode();
            // Both codes map to PinIncorrecto.
            if (elCodigo == CKR_PIN_INCORRECT || elCodigo == CKR_PIN_LEN_RANGE) {
                elMotivo = ExcepcionDePin.Motivo.PinIncorrecto;
            } else if (elCodigo == CKR_PIN_LOCKED) {
                elMotivo = ExcepcionDePin.Motivo.PinBloqueado;
            }
        }
        // Wrong or locked PIN cases are not logged; only the rest are.
        if (elMotivo == ExcepcionDePin.Motivo.Otro) {
            logger.error(laOperacion + ": " + e);
        }
        // The message is prefixed with the operation, for example "Firme firma: " followed by the
        // original message.
        return new ExcepcionDePin(elMotivo, laOperacion + ": " + e.getMessage());
    }
}
