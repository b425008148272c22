/*
 * Parses a service-account JSON into project ID, client email, RSA private key and token URI, each
 * read through FcmUtil.validateString. The PEM key has its markers stripped, is base64-decoded and
 * is read as PKCS#8. Instances come only from fromString and never change.
 */
package telnolor.push.fcm;

import groovy.json.JsonSlurper;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

/**
 * A Google service account (the JSON file): anything that is not one throws.
 */
public class Credentials {

	private final String projectId;
	private final String clientEmail;
	private final RSAPrivateKey privateKey;
	private final String tokenUri;

	private Credentials(String projectId, String clientEmail, RSAPrivateKey privateKey, String tokenUri) {
		this.projectId = projectId;
		this.clientEmail = clientEmail;
		this.privateKey = privateKey;
		this.tokenUri = tokenUri;
	}

	public static Credentials fromString(String json) {
		// Unchecked cast: JSON whose top level is not an object fails here with
		// ClassCastException.
		Map<String, Object> map = (Map<String, Object>) new JsonSlurper().parseText(json);
		String pem = FcmUtil.validateString(map, "private_key");
		try {
			// After JSON parsing the key text holds real line breaks, which the MIME decoder skips
			// along with the marker-free gaps.
			byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
			RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
			return new Credentials(FcmUtil.validateString(map, "project_id"), FcmUtil.validateString(map, "client_email"),
								   key, FcmUtil.validateString(map, "token_uri"));
		} catch (GeneralSecurityException e) {
			// Key decoding errors reach the caller as IllegalArgumentException, with the cause
			// kept.
			throw new IllegalArgumentException("Invalid private key", e);
		}
	}

	public String getProjectId() {
		return projectId;
	}

	public String getClientEmail() {
		return clientEmail;
	}

	public RSAPrivateKey getPrivateKey() {
		return privateKey;
	}

	public String getTokenUri() {
		return tokenUri;
	}
}
