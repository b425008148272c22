package telnolor.push.fcm;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import groovy.json.JsonBuilder;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.db.TelnolorDBException;
import telnolor.db.UserRepository;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.push.AbstractProvider;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushSettings;
import telnolor.push.utils.ExceptionHelper;
import telnolor.push.utils.JsonBodyHandler;
import telnolor.xmpp.Authorization;

/**
 * Push provider for FCM over its HTTP v1 API, authenticated with the OAuth token of a service account.
 * The service account is set by an ad-hoc command and kept in the user repository.
 */
@Bean(name = "fcm-http-v1", parent = PushNotificationsComponent.class, active = false)
public class FcmHttpV1Provider
		extends AbstractProvider {

	private static final Logger log = Logger.getLogger(FcmHttpV1Provider.class.getCanonicalName());
	private static final String SCOPE = "https://www.googleapis.com/auth/firebase.messaging";
	private static final List<String> UNREGISTER_ERRORS = List.of("UNREGISTERED", "INVALID_ARGUMENT");

	@ConfigField(desc = "Provider description")
	private String description = "Push provider for FCM - HTTP v1";
	@ConfigField(desc = "FCM address", alias = "fcm-url")
	private String fcmUrl = "https://fcm.googleapis.com";
	private final HttpClient client = HttpClient.newHttpClient();
	private Credentials credentials;
	private String accessToken;
	private Instant accessTokenExpiresAt = Instant.MIN;

	public FcmHttpV1Provider() {
		super("fcm-http-v1");
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setUserRepository(UserRepository userRepository) {
		super.setUserRepository(userRepository);
		try {
			String serviceAccount = getData("serviceAccount");
			if (serviceAccount != null) {
				setCredentials(Credentials.fromString(serviceAccount));
			}
		} catch (TelnolorDBException | RuntimeException e) {
			log.log(Level.WARNING, "Reading FCM service account failed", e);
		}
	}

	public void setServiceAccountContent(String serviceAccount) throws RepositoryException {
		Credentials credentials = Credentials.fromString(serviceAccount);
		setData("serviceAccount", serviceAccount);
		setCredentials(credentials);
	}

	private synchronized void setCredentials(Credentials credentials) {
		this.credentials = credentials;
		this.accessToken = null;
	}

	@Override
	public Set<IPushProvider.Feature> supportedFeatures() {
		return Set.of(IPushProvider.Feature.plain, IPushProvider.Feature.encrypted);
	}

	/**
	 * The access token is reused until a minute before it expires.
	 */
	private synchronized CompletableFuture<String> getAccessToken(Credentials credentials) {
		if (accessToken != null && Instant.now().isBefore(accessTokenExpiresAt)) {
			return CompletableFuture.completedFuture(accessToken);
		}
		Instant now = Instant.now();
		String assertion = JWT.create()
				.withIssuer(credentials.getClientEmail())
				.withAudience(credentials.getTokenUri())
				.withClaim("scope", SCOPE)
				.withIssuedAt(Date.from(now))
				.withExpiresAt(Date.from(now.plusSeconds(3600)))
				.sign(Algorithm.RSA256(null, credentials.getPrivateKey()));
		HttpRequest request = HttpRequest.newBuilder(URI.create(credentials.getTokenUri()))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(
						"grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", StandardCharsets.UTF_8) +
								"&assertion=" + assertion))
				.build();
		return client.sendAsync(request, JsonBodyHandler.<Map<String, Object>>of()).thenApply(response -> {
			synchronized (this) {
				if (this.credentials == credentials) {
					accessToken = (String) response.body().get("access_token");
					accessTokenExpiresAt = now.plusSeconds(((Number) response.body().get("expires_in")).longValue() - 60);
				}
			}
			return (String) response.body().get("access_token");
		});
	}

	@Override
	public CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification) {
		Credentials credentials;
		synchronized (this) {
			credentials = this.credentials;
		}
		if (credentials == null) {
			return CompletableFuture.failedFuture(
					new ComponentException(Authorization.SERVICE_UNAVAILABLE, "FCM service account is not set"));
		}
		String body = new JsonBuilder(Map.of("message", prepareMessage(device.getDeviceId(), notification))).toString();
		sendingPush();
		return getAccessToken(credentials).thenCompose(token -> client.sendAsync(
				HttpRequest.newBuilder(URI.create(fcmUrl + "/v1/projects/" + credentials.getProjectId() + "/messages:send"))
						.header("Authorization", "Bearer " + token)
						.header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(body))
						.build(), JsonBodyHandler.<Map<String, Object>>of(FcmHttpV1Provider::toException)))
				.thenApply(response -> (String) response.body().get("name"))
				.whenComplete((name, ex) -> {
					if (ex != null) {
						pushFailed();
						HttpException httpException = ExceptionHelper.findThrowable(ex, HttpException.class);
						if (httpException != null && UNREGISTER_ERRORS.contains(httpException.getMessage())) {
							unregisterDevice(device.getDeviceId());
						}
					}
				});
	}

	/**
	 * FCM's error code (from the error's details, or its status) becomes the message.
	 */
	private static RuntimeException toException(HttpResponse.ResponseInfo info, Map<String, Object> body) {
		Map<String, Object> error = (Map<String, Object>) body.get("error");
		Object code = error == null ? null : error.get("status");
		if (error != null && error.get("details") instanceof List) {
			for (Object detail : (List<?>) error.get("details")) {
				if (detail instanceof Map && ((Map<?, ?>) detail).get("errorCode") != null) {
					code = ((Map<?, ?>) detail).get("errorCode");
				}
			}
		}
		return new HttpException(info.statusCode(), String.valueOf(code));
	}

	protected Map<String, Object> prepareMessage(String deviceId, INotification notification) {
		Map<String, String> data = new HashMap<>();
		data.put("account", notification.getAccount().toString());
		if (notification instanceof IPlainNotification) {
			IPlainNotification plain = (IPlainNotification) notification;
			plain.ifMessageCount(count -> data.put("unread-messages", String.valueOf(count)));
			plain.ifLastMessageSender(sender -> data.put("sender", sender.getBareJID().toString()));
			plain.ifGroupchatSenderNickname(nickname -> data.put("nickname", nickname));
			plain.ifLastMessageBody(body -> data.put("body", body.length() > 512 ? body.substring(0, 500) + "..." : body));
		} else if (notification instanceof IEncryptedNotification) {
			data.put("encrypted", ((IEncryptedNotification) notification).getEncrypted());
			data.put("iv", ((IEncryptedNotification) notification).getIV());
		}
		return Map.of("token", deviceId, "data", data, "android",
					  Map.of("priority", notification.getPriority() == INotification.Priority.high ? "HIGH" : "NORMAL"));
	}
}
