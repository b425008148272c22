// Stand-in helpers shared by the stand-ins of the outside push services: TLS from a keytool keystore,
// and the form of a device token.
package standin;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class StandIns {

	/** An FCM registration token: its instance id, a colon, then the token proper. */
	public static final Pattern FCM_TOKEN = Pattern.compile("[\\w-]+:[\\w-]{20,}");

	/** Client certificates are taken as they come, so that the stand-in can print who sent them. */
	public static SSLContext sslContext(String keystore, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password.toCharArray());
		TrustManager acceptAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), new TrustManager[]{acceptAll}, null);
		return context;
	}
}
