/*
 * decodeBase64 feeds loadKeyStore. The two getCertificateValidPeriod entry points load a PKCS#12
 * store, from base64 or from a file, and turn each X.509 entry into a Result holding the subject
 * name and the validity period. These results supply the certificate-expiry statistics.
 */
package telnolor.push.apns;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.stream.Stream;

import telnolor.push.monitor.SSLCertificateExpirationAware;

/**
 * Reads PKCS#12 certificates, given as a file or as base64 (line breaks and PEM armour are skipped).
 */
public class APNSUtil {

	public static byte[] decodeBase64(String base64) {
		// The regex removes each -----BEGIN ...----- style marker. The MIME decoder then ignores
		// line breaks and any other characters outside the base64 alphabet.
		return Base64.getMimeDecoder().decode(base64.replaceAll("-----[A-Z ]+-----", ""));
	}

	public static KeyStore loadKeyStore(InputStream in, String password) throws IOException {
		// try (in) closes the caller's stream whether loading succeeds or fails, so every caller
		// passes a fresh stream.
		try (in) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// A null password is treated as an empty one.
			keyStore.load(in, password == null ? new char[0] : password.toCharArray());
			return keyStore;
		} catch (GeneralSecurityException e) {
			// Format and crypto errors are wrapped, so callers handle only IOException.
			throw new IOException("Could not read certificate", e);
		}
	}

	public static Stream<SSLCertificateExpirationAware.Result> getCertificateValidPeriodFromBase64(String base64,
																								  String password)
			throws IOException, GeneralSecurityException {
		return getCertificateValidPeriod(loadKeyStore(new ByteArrayInputStream(decodeBase64(base64)), password));
	}

	public static Stream<SSLCertificateExpirationAware.Result> getCertificateValidPeriodFromFile(String path,
																								String password)
			throws IOException, GeneralSecurityException {
		return getCertificateValidPeriod(loadKeyStore(new FileInputStream(path), password));
	}

	private static Stream<SSLCertificateExpirationAware.Result> getCertificateValidPeriod(KeyStore keyStore)
			throws GeneralSecurityException {
		Stream.Builder<SSLCertificateExpirationAware.Result> results = Stream.builder();
		for (String alias : Collections.list(keyStore.aliases())) {
			// Entries that are not X.509 certificates are skipped. So are aliases without a
			// certificate, because getCertificate returns null and null fails instanceof. An empty
			// store gives an empty stream.
			if (keyStore.getCertificate(alias) instanceof X509Certificate) {
				X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
				results.add(new SSLCertificateExpirationAware.Result(certificate.getSubjectX500Principal().getName(),
																	 certificate.getNotBefore().toInstant(),
																	 certificate.getNotAfter().toInstant()));
			}
		}
		return results.build();
	}
}
