/*
 * Builder turns the .p8 text into an EC key, or the PKCS#12 store into TLS key managers. push
 * POSTs each ApnsNotification to /3/device/ followed by its token, and resolves the future with
 * the apns-id or fails it with ApnsServiceException. All pushes share one cached bearer token,
 * which is refreshed under the object lock. stop only blocks new pushes; requests already sent
 * still complete.
 */
package telnolor.push.apns;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import groovy.json.JsonSlurper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Sends notifications to APNs over HTTP/2, authenticated by a token signed with the encryption key
 * (ES256) or by a client certificate. The system property {@value #HOSTS_PROPERTY} holds the
 * production and sandbox addresses, comma separated.
 */
public class ApnsService {

	public static final String HOSTS_PROPERTY = "apns-hosts";
	private static final String DEFAULT_HOSTS = "https://api.push.apple.com,https://api.sandbox.push.apple.com";
	/**
	 * Age after which getToken signs a new token.
	 */
	private static final Duration TOKEN_LIFETIME = Duration.ofMinutes(30);

	public static Builder newBuilder() {
		return new Builder();
	}

	private final String address;
	private final HttpClient client;
	private final String keyId;
	private final String teamId;
	private final ECPrivateKey key;
	/**
	 * The cached token and its issue time are set together and read only inside the synchronized
	 * getToken.
	 */
	private String token;
	private Instant tokenIssuedAt;
	/**
	 * Volatile, so a stop called from another thread is seen by the next push at once.
	 */
	private volatile boolean stopped = false;

	private ApnsService(Builder builder, SSLContext sslContext, ECPrivateKey key) {
		String[] hosts = System.getProperty(HOSTS_PROPERTY, DEFAULT_HOSTS).split(",");
		// Index 0 is production and index 1 sandbox. When sandbox is chosen, the property must
		// therefore hold at least two comma-separated addresses.
		this.address = builder.production ? hosts[0].trim() : hosts[1].trim();
		this.client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(sslContext).build();
		this.keyId = builder.keyId;
		this.teamId = builder.teamId;
		this.key = key;
	}

	/**
	 * Synchronized so that concurrent pushes share one token and do not sign several at once.
	 * tokenIssuedAt is read only when token is non-null.
	 */
	private synchronized String getToken() {
		// Example: a token issued at minute 0 is reused until the first call after minute 30,
		// which signs a replacement.
		if (token == null || tokenIssuedAt.plus(TOKEN_LIFETIME).isBefore(Instant.now())) {
			tokenIssuedAt = Instant.now();
			// Signs ES256 with only the private key, carrying kid, iss (the team ID) and iat.
			token = JWT.create().withKeyId(keyId).withIssuer(teamId).withIssuedAt(Date.from(tokenIssuedAt))
					.sign(Algorithm.ECDSA256(null, key));
		}
		return token;
	}

	public CompletableFuture<String> push(ApnsNotification notification) {
		if (stopped) {
			// A stopped service reports through the future instead of throwing, so callers see it
			// where they see every other failure.
			return CompletableFuture.failedFuture(new IllegalStateException("Service " + this + " is stopped"));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address + "/3/device/" + notification.getDeviceId()))
				.POST(HttpRequest.BodyPublishers.ofString(notification.getPayload().toPayloadString()))
				.header("apns-id", notification.getId())
				.header("apns-priority", notification.getPushType() == ApnsNotification.PushType.background ? "5" : "10");
		if (notification.getTopic() != null) {
			request.header("apns-topic", notification.getTopic());
		}
		if (notification.getPushType() != null) {
			request.header("apns-push-type", notification.getPushType().name());
		}
		// With certificate authentication no key exists; the client certificate in the SSL context
		// authenticates instead.
		if (key != null) {
			request.header("authorization", "bearer " + getToken());
		}
		// A non-200 answer is parsed as JSON and its reason field mapped to an ErrorType. The
		// exception thrown inside thenApply fails the returned future.
		return client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
			if (response.statusCode() == 200) {
				// APNs echoes the apns-id. The locally generated id is the fallback when that
				// header is absent.
				return response.headers().firstValue("apns-id").orElse(notification.getId());
			}
			// A missing reason becomes the string "null", which matches no type and so maps to
			// unknown.
			String reason = String.valueOf(((Map<?, ?>) new JsonSlurper().parseText(response.body())).get("reason"));
			throw new ApnsServiceException(ErrorType.fromReason(reason), response.statusCode() + " " + reason);
		});
	}

	public void stop() {
		stopped = true;
	}

	@Override
	public String toString() {
		return "ApnsService[" + address + "]";
	}

	/**
	 * The reasons APNs gives for a refused notification.
	 */
	public enum ErrorType {
		badCollapseId, badDeviceToken, badExpirationDate, badMessageId, badPriority, badTopic, deviceTokenNotForTopic,
		duplicateHeaders, idleTimeout(true), invalidPushType, missingDeviceToken, missingTopic, payloadEmpty,
		topicDisallowed, badCertificate, badCertificateEnvironment, expiredProviderToken, forbidden,
		/**
		 * unregistred carries the explicit reason Unregistered, because its constant name would
		 * give a different string.
		 */
		invalidProviderToken, missingProviderToken, badPath, methodNotAllowed, unregistred("Unregistered"),
		payloadTooLarge, tooManyProviderTokenUpdates(true), tooManyRequests(true), internalServerError(true),
		serviceUnavailable(true), shutdown(true), unknown;

		private final String reason;
		private final boolean retry;

		ErrorType() {
			this(false);
		}

		ErrorType(boolean retry) {
			// The default reason is the constant name with its first letter upper-cased; for
			// example, badDeviceToken becomes BadDeviceToken.
			this.reason = Character.toUpperCase(name().charAt(0)) + name().substring(1);
			this.retry = retry;
		}

		ErrorType(String reason) {
			this.reason = reason;
			this.retry = false;
		}

		public static ErrorType fromReason(String reason) {
			// Exact, case-sensitive match on the reason. Anything unmatched gives unknown.
			return Arrays.stream(values()).filter(type -> type.reason.equals(reason)).findFirst().orElse(unknown);
		}

		public boolean shouldRetry() {
			// True only for the constants built with true: idleTimeout, the rate and token-update
			// limits, internalServerError, serviceUnavailable and shutdown.
			return retry;
		}
	}

	public static class Builder {

		private String keyId;
		private String key;
		private String teamId;
		private KeyStore certificate;
		private String certificatePassword;
		/**
		 * Production is used unless withAppleDestination(false) is called.
		 */
		private boolean production = true;

		private Builder() {
		}

		/**
		 * The key is the content of the .p8 file; without it, the file at keyPath is read.
		 */
		public Builder withEncryptionKey(String keyId, String key, String keyPath, String teamId) throws IOException {
			this.keyId = keyId;
			// An explicit key wins; the file is read only when key is null and a path is given.
			this.key = key == null && keyPath != null ? Files.readString(Path.of(keyPath)) : key;
			this.teamId = teamId;
			return this;
		}

		/**
		 * The base64 certificate takes precedence over the .p12 file.
		 */
		public Builder withCert(String path, String base64, String password) throws IOException {
			if (base64 != null) {
				certificate = APNSUtil.loadKeyStore(new ByteArrayInputStream(APNSUtil.decodeBase64(base64)), password);
			} else if (path != null) {
				certificate = APNSUtil.loadKeyStore(new FileInputStream(path), password);
			}
			// When neither base64 nor a path is given, any certificate set earlier is kept while
			// the password is still replaced.
			this.certificatePassword = password;
			return this;
		}

		public Builder withAppleDestination(boolean production) {
			this.production = production;
			return this;
		}

		public ApnsService build() throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
			// The .p8 text is PKCS#8 in base64 with PEM markers, which APNSUtil.decodeBase64
			// strips. With no key, token authentication is off.
			ECPrivateKey privateKey = key == null ? null : (ECPrivateKey) KeyFactory.getInstance("EC")
					.generatePrivate(new PKCS8EncodedKeySpec(APNSUtil.decodeBase64(key)));
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				KeyManagerFactory keyManagerFactory = null;
				// The client certificate is used only when no token key is set, so configuring
				// both gives token authentication only.
				if (privateKey == null && certificate != null) {
					keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					keyManagerFactory.init(certificate, certificatePassword == null ? new char[0] :
														certificatePassword.toCharArray());
				}
				// Null key managers give a context with no client certificate. Null trust managers
				// and null randomness fall back to the platform defaults.
				sslContext.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(), null, null);
				return new ApnsService(this, sslContext, privateKey);
			} catch (GeneralSecurityException e) {
				throw new IOException("Could not set up TLS for APNs", e);
			}
		}
	}
}
