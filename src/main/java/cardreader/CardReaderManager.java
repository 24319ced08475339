package cardreader;

import Interops.Pkcs11Impl;

/**
 * Cuenta los lectores con tarjeta a través del PKCS#11 de la tarjeta. Una sola instancia
 * compartida.
 */
public class CardReaderManager {

    private static CardReaderManager laInstancia;

    private CardReaderManager() {
    }

    public static synchronized CardReaderManager getInstance() {
        if (laInstancia == null) {
            laInstancia = new CardReaderManager();
        }
        return laInstancia;
    }

    /**
     * Cantidad de slots con una tarjeta; 0 si no hay ninguna o falta la librería.
     */
    public int countConnectedReaders() {
        return new Pkcs11Impl().obtengaLosSlotsConTarjeta().length;
    }
}
