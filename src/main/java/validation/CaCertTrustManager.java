/*
 * Builds a trust manager whose only trusted entry is the X.509 certificate read from servicio.cer
 * in the agent's public folder.
 */
package validation;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Confía en el certificado del servicio que está en la carpeta pública.
 */
public class CaCertTrustManager {

	public TrustManager getTrustManager() throws Exception {
		KeyStore elAlmacen = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store, so the file's certificate is the sole anchor.
		elAlmacen.load(null, null);
		// A missing or unreadable file throws before the factory is built.
		try (FileInputStream elArchivo = new FileInputStream(new PathHandler().getServiceCertificatePath())) {
			elAlmacen.setCertificateEntry("servicio", CertificateFactory.getInstance("X.509").generateCertificate(elArchivo));
		}
		TrustManagerFactory laFabrica = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		laFabrica.init(elAlmacen);
		return laFabrica.getTrustManagers()[0];
	}
}
