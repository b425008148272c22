/*
 * Sends push notifications to Apple devices through ApnsService instances built from either
 * certificates or an encryption key, with a separate PushKit service used for high-priority VoIP
 * notifications. pushNotification builds an ApnsPayload and ApnsNotification, then hands them to
 * sendWithFallback, which calls sendNotification and sendWithRetry, and unregisters the device on
 * token errors. Credentials come from config fields or from stored provider data, and every
 * credential change goes through beanConfigurationChanged, which rebuilds the four services and
 * stops the ones they replace. Credential updates are stored, then announced on the event bus so
 * other nodes reload them in certificateChange.
 */
package telnolor.push.apns;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import telnolor.component.exceptions.ComponentException;
import telnolor.db.TelnolorDBException;
import telnolor.db.UserRepository;
import telnolor.eventbus.EventBus;
import telnolor.eventbus.EventBusEvent;
import telnolor.eventbus.EventBusFactory;
import telnolor.eventbus.HandleEvent;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigFieldType;
import telnolor.kernel.beans.config.ConfigurationChangedAware;
import telnolor.push.AbstractProvider;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushSettings;
import telnolor.push.monitor.SSLCertificateExpirationAware;
import telnolor.push.utils.ExceptionHelper;
import telnolor.xmpp.Authorization;

@Bean(name = "apns-binary-api", parent = PushNotificationsComponent.class, active = false)
public class APNsBinaryApiProvider
		extends AbstractProvider
		implements Initializable, UnregisterAware, ConfigurationChangedAware, IPushProvider,
				   SSLCertificateExpirationAware {

	private static final Logger logger = Logger.getLogger(APNsBinaryApiProvider.class.getCanonicalName());
	protected final EventBus eventBus = EventBusFactory.getInstance();
	@ConfigField(desc = "Password for certificate file", alias = "cert-password", type = ConfigFieldType.Password)
	private String certificatePassword;
	@ConfigField(desc = "Path to certificate file (.p12)", alias = "cert-file")
	private String certificatePath;
	@ConfigField(desc = "Certificate in PEM format", alias = "cert-base64")
	private String base64certificate;
	@ConfigField(desc = "Path to PushKit certificate file (.p12)", alias = "pushkit-cert-file")
	private String pushkitCertificatePath;
	@ConfigField(desc = "Path to PushKit certificate file (.p12)", alias = "pushkit-cert-base64")
	private String base64pushkitCertificate;
	@ConfigField(desc = "Path to encryption file (.p12)", alias = "key-file")
	private String encryptionKeyPath;
	@ConfigField(desc = "ID of encryption key", alias = "key-id")
	private String encryptionKeyId;
	/**
	 * Not a config field: it is set only by reloadAPNSSecretsFromRepository and
	 * setAPNSEncryptionKey, and cleared by clearEncryptionKey.
	 */
	private String encryptionKey;
	@ConfigField(desc = "Team ID", alias = "team-id")
	private String teamId;
	@ConfigField(desc = "Provider description")
	private String description = "Push provider for APNs - Binary API";
	@ConfigField(desc = "Fallback to sandbox")
	private boolean fallbackToSandbox = false;
	@ConfigField(desc = "APNS-Topic", alias = "apns-topic")
	private String apnsTopic;
	@ConfigField(desc = "Sandbox")
	private boolean sandbox = false;
	@ConfigField(desc = "Include account in payload", alias = "with-account")
	private boolean includeAccountInPayload = true;
	@ConfigField(desc = "Replace with static notification", alias = "static-notification")
	private boolean staticNotification = false;
	@ConfigField(desc = "Static notification title", alias = "static-notification-title")
	private String notificationTitle = null;
	@ConfigField(desc = "Static notification body", alias = "static-notification-body")
	private String notificationBody = null;
	@ConfigField(desc = "Static notification subtitle", alias = "static-notification-subtitle")
	private String notificationSubtitle = null;
	@ConfigField(desc = "Static notification badge number", alias = "static-notification-badge")
	private Integer notificationBadge = null;
	/**
	 * Each of these four is null when its credentials are absent or its fallback is disabled; they
	 * are replaced only through their setters, which stop the previous instance.
	 */
	private ApnsService service;
	private ApnsService fallbackService;
	private ApnsService pushkitService;
	private ApnsService pushkitFallbackService;

	public APNsBinaryApiProvider() {
		super("apns-binary-api");
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void initialize() {
		if (this.eventBus != null) {
			this.eventBus.registerAll(this);
		}
	}

	@Override
	public Optional<Integer> maxPayloadSize() {
		// Fixed payload limit in bytes, returned whatever the configuration.
		return Optional.of(3072);
	}

	@Override
	public Set<IPushProvider.Feature> supportedFeatures() {
		return Set.of(IPushProvider.Feature.plain, IPushProvider.Feature.encrypted);
	}

	@Override
	public CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification) {
		// A notification counts as VoIP only if it is both of voip type and high priority; a
		// low-priority voip notification is routed like any other.
		boolean voip = notification.getType() == INotification.Type.voip
				&& notification.getPriority() == INotification.Priority.high;

		// VoIP pushes are addressed to the device's second id, all others to its primary id.
		String deviceId = voip ? device.getDeviceSecondId() : device.getDeviceId();
		if (deviceId == null) {
			logger.log(Level.FINEST,
					"there is no device (second) id for push notification for account " + notification.getAccount());
			// A device without a second id simply gets no VoIP push: the future completes with
			// null rather than failing as a missing primary id does.
			if (voip) {
				return CompletableFuture.completedFuture(null);
			}
			return CompletableFuture.failedFuture(
					new ComponentException(Authorization.ITEM_NOT_FOUND, "Unknown device ID"));
		}

		ApnsPayload.Builder payloadBuilder = preparePayload(APNS.newPayload(), notification);
		ApnsNotification.Builder notificationBuilder = APNS.newNotification();

		// With a PushKit service configured only the push type is set, because that service has
		// its own certificate and no topic or alert fields are added.
		if (voip && pushkitService != null) {
			notificationBuilder.pushType(ApnsNotification.PushType.voip);
		} else {
			if (apnsTopic != null) {
				// The local copy shadows the field so the ".voip" suffix is never written back;
				// for example a topic of app.id becomes app.id.voip for this notification only.
				String apnsTopic = this.apnsTopic;
				if (voip) {
					apnsTopic = apnsTopic + ".voip";
				}
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "setting topic for notifications " + apnsTopic);
				}
				notificationBuilder.topic(apnsTopic);
			}

			// Low priority becomes a background push and high priority an alert or voip push with
			// visible alert fields; any other priority sets no push type.
			switch (notification.getPriority()) {
				case low:
					notificationBuilder.pushType(ApnsNotification.PushType.background);
					break;
				case high:
					// These calls run after preparePayload, so for high priority the fixed body
					// replaces any static notification body set there.
					payloadBuilder.body("New message!")
							.sound("default")
							.mutableContent(1)
							.category("MESSAGE")
							.threadId(
									notification.getAccount().toString());

					if (voip) {
						notificationBuilder.pushType(ApnsNotification.PushType.voip);
					} else {
						notificationBuilder.pushType(ApnsNotification.PushType.alert);
					}
			}
		}
		// The payload is built here, after both the type-specific fields and the priority-based
		// fields have been added.
		ApnsNotification apnsNotification =
				notificationBuilder.deviceId(deviceId).payload(payloadBuilder.build()).build();
		sendingPush();

		// The same condition as above picks the service pair, so a voip notification goes to
		// PushKit only when its type was set for PushKit.
		if (voip && pushkitService != null) {
			return pushNotification(device, apnsNotification, pushkitService, pushkitFallbackService);
		} else {
			return pushNotification(device, apnsNotification, service, fallbackService);
		}
	}

	@Override
	public Stream<SSLCertificateExpirationAware.Result> getSSLCertificatesValidPeriod() {
		// The main and PushKit certificate periods are concatenated into one stream; each block
		// catches its own failure, so one bad certificate leaves the other's result in place.
		Stream<SSLCertificateExpirationAware.Result> stream = Stream.empty();

		try {
			// An inline base64 certificate takes precedence over a certificate file, and the same
			// password field is used for both the main and PushKit certificate.
			if (base64certificate != null) {
				stream = Stream.concat(stream, APNSUtil.getCertificateValidPeriodFromBase64(base64certificate,
																							certificatePassword));
			} else if (certificatePath != null) {
				stream = Stream.concat(stream, APNSUtil.getCertificateValidPeriodFromFile(certificatePath,
																						  certificatePassword));
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, e, () -> "Could not retrieve valid period for Push SSL certificate");
		}
		try {
			if (base64pushkitCertificate != null) {
				stream = Stream.concat(stream, APNSUtil.getCertificateValidPeriodFromBase64(base64pushkitCertificate,
					certificatePassword));
			} else if (pushkitCertificatePath != null) {
				stream = Stream.concat(stream, APNSUtil.getCertificateValidPeriodFromFile(pushkitCertificatePath,
					certificatePassword));
			}
		} catch (Throwable e) {
			logger.log(Level.WARNING, e, () -> "Could not retrieve valid period for PushKit SSL certificate");
		}

		return stream;
	}

	protected CompletableFuture<String> pushNotification(IPushSettings.IDevice device, ApnsNotification apnsNotification,
														 ApnsService service, ApnsService fallbackService) {
		// The returned future still fails when sending fails; this callback only counts the
		// failure and may unregister the device.
		return sendWithFallback(service, fallbackService, apnsNotification).whenComplete((s, e) -> {
			if (e != null) {
				pushFailed();
				// The ApnsServiceException is looked up inside any wrapping exception, and only
				// bad-token, unregistered or token-not-for-topic errors unregister the device by
				// its primary id.
				Optional.ofNullable(ExceptionHelper.findThrowable(e, ApnsServiceException.class))
						.filter(e1 -> {
							switch (e1.getErrorType()) {
								case badDeviceToken:
								case unregistred:
								case deviceTokenNotForTopic:
									return true;
								default:
									return false;
							}
						})
						.ifPresent(e1 -> unregisterDevice(device.getDeviceId()));
			}
		});
	}

	private CompletableFuture<String> sendNotification(ApnsService service, ApnsNotification notification) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "sending push notification " + notification.getId() + " at service " + service);
		}

		// Sending starts at attempt 1; the callback only logs, at FINEST level, and does not
		// change the result.
		return sendWithRetry(service, notification, 1).whenComplete((s, e) -> {
			if (e == null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST,
							   "sent push notification = " + notification.getId() + " at service = " + service);
				}
			} else {
				if (logger.isLoggable(Level.FINEST)) {
					Throwable e1 = ExceptionHelper.findLoggableException(e);
					if (e instanceof ApnsServiceException) {
						logger.log(Level.FINEST,
								   "failed to send push notification = " + notification.getId() + " at service = " +
										   service + ", error: " + e1);
					} else {
						logger.log(Level.FINEST,
								   "failed to send push notification = " + notification.getId() + " at service = " +
										   service, e1);
					}
				}
			}
		});
	}

	// Resends on retryable errors while attempt is at most 3.
	private CompletableFuture<String> sendWithRetry(ApnsService service, ApnsNotification notification, int attempt) {
		// A separate future is returned so that retries can complete it later; the future from
		// service.push is never returned directly.
		CompletableFuture<String> future = new CompletableFuture<>();
		try {
			// A synchronous throw from push is caught below and turned into a failed future, so
			// callers always receive a future.
			service.push(notification).thenAccept(s -> future.complete(s)).exceptionally(e1 -> {
				// Starting at attempt 1, attempts 1, 2 and 3 may each trigger one more send, so
				// one notification is pushed at most four times before the last error is passed
				// on.
				if ((attempt <= 3) && shouldRetry(e1)) {
					sendWithRetry(service, notification, attempt + 1).thenAccept(s -> future.complete(s))
							.exceptionally(e2 -> {
								future.completeExceptionally(e2);
								return null;
							});
				} else {
					future.completeExceptionally(e1);
				}
				return null;
			});
		} catch (Throwable e) {
			future.completeExceptionally(e);
		}

		return future;
	}

	// Tries the fallback service only when the device token was rejected.
	private CompletableFuture<String> sendWithFallback(ApnsService service, ApnsService fallbackService,
													   ApnsNotification notification) {
		CompletableFuture<String> future = new CompletableFuture<>();

		// The error passed in is tested for the bad-token type; any other error, or no fallback
		// service, fails the returned future with that error.
		sendNotification(service, notification).thenAccept(s -> future.complete(s)).exceptionally(e -> {
			if ((fallbackService != null) && hasErrorType(e, ApnsService.ErrorType.badDeviceToken)) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "trying to use fallback service " + fallbackService + " for notification " +
							notification.getId());
				}
				// The fallback send goes through sendNotification, so it gets its own retries, and
				// its error, not the first one, is what the caller sees.
				sendNotification(fallbackService, notification).thenAccept(s -> future.complete(s)).exceptionally(e1 -> {
					future.completeExceptionally(e1);
					return null;
				});
			} else {
				future.completeExceptionally(e);
			}
			return null;
		});

		return future;
	}

	/**
	 * Unwraps CompletionException layers before deciding: IOExceptions are always retried,
	 * ApnsServiceExceptions as their error type says, and anything else never.
	 */
	private static boolean shouldRetry(Throwable e) {
		if (e instanceof CompletionException) {
			return shouldRetry(e.getCause());
		}
		if (e instanceof IOException) {
			return true;
		} else if (e instanceof ApnsServiceException) {
			return ((ApnsServiceException) e).getErrorType().shouldRetry();
		}
		return false;
	}

	/**
	 * Unwraps CompletionException the same way as shouldRetry; exceptions of other types never
	 * match.
	 */
	private static boolean hasErrorType(Throwable e, ApnsService.ErrorType type) {
		if (e instanceof CompletionException) {
			return hasErrorType(e.getCause(), type);
		} else if (e instanceof ApnsServiceException) {
			return ((ApnsServiceException) e).isErrorType(type);
		}
		return false;
	}

	@Override
	public void beforeUnregister() {
		// Unregistering from the event bus first stops remote certificate events from rebuilding
		// services while they are being stopped below.
		if (eventBus != null) {
			eventBus.unregisterAll(this);
		}
		setService(null);
		setFallbackService(null);
		setPushkitService(null);
		setPushkitFallbackService(null);
	}

	/**
	 * Only events from other nodes are handled here; the node that fired the event has already
	 * applied the change in its setter.
	 */
	@HandleEvent(filter = HandleEvent.Type.remote)
	public void certificateChange(APNSCertificateChangedEvent event) {
		try {
			reloadAPNSSecretsFromRepository();
		} catch (TelnolorDBException e) {
			logger.log(Level.WARNING, "Reloading APNS certificate failed", e);
		}
	}

	public void reloadAPNSCertificateFromRepository() throws TelnolorDBException {
		reloadAPNSSecretsFromRepository();
	}

	/**
	 * Every field is assigned whatever getData returns, so stored values replace configured ones;
	 * only names of non-null values are passed on.
	 */
	public void reloadAPNSSecretsFromRepository() throws TelnolorDBException {
		ArrayList<String> list = new ArrayList<>();
		base64certificate = getData("base64certificate");
		if (base64certificate != null) {
			list.add("base64certificate");
		}
		base64pushkitCertificate = getData("base64pushkitCertificate");
		if (base64pushkitCertificate != null) {
			list.add("base64pushkitCertificate");
		}
		// The password is read only when a certificate is stored, and the key id and team id only
		// when a key is stored.
		if (base64certificate != null || base64pushkitCertificate != null) {
			certificatePassword = getData("certificatePassword");
			if (certificatePassword != null) {
				list.add("certificatePassword");
			}
		}
		encryptionKey = getData("encryptionKey");
		if (encryptionKey != null) {
			list.add("encryptionKey");
			encryptionKeyId = getData("encryptionKeyId");
			if (encryptionKeyId != null) {
				list.add("encryptionKeyId");
			}
			teamId = getData("teamId");
			if (teamId != null) {
				list.add("teamId");
			}
		}
		// With nothing stored the list is empty and beanConfigurationChanged rebuilds no service,
		// so the existing services keep running.
		beanConfigurationChanged(list);
	}

	public void setAPNSCertificate(String base64certificate, String base64pushkitCertificate, String certificatePassword)
			throws TelnolorDBException {
		// All three values are required, and the in-memory encryption key is cleared so
		// hasCertificate depends on certificate fields unless a key file path is configured.
		Objects.requireNonNull(base64certificate);
		Objects.requireNonNull(base64pushkitCertificate);
		Objects.requireNonNull(certificatePassword);
		clearEncryptionKey();
		this.base64certificate = base64certificate;
		this.base64pushkitCertificate = base64pushkitCertificate;
		this.certificatePassword = certificatePassword;
		// Services are rebuilt before storing, so if building fails with a RuntimeException
		// nothing is stored and no event is fired.
		beanConfigurationChanged(List.of("base64certificate", "base64pushkitCertificate", "certificatePassword"));

		// Storing the certificate also removes any stored encryption key data, so a later reload
		// finds only one kind of credential.
		storeCertificate(base64certificate, base64pushkitCertificate, certificatePassword);
		// Other nodes receive this event and reload the credentials from the repository.
		eventBus.fire(new APNSCertificateChangedEvent("push", getName()));
	}

	private void clearCertificates() {
		this.base64certificate = null;
		this.base64pushkitCertificate = null;
	}

	public void setAPNSEncryptionKey(String encryptionKeyId, String encryptionKey, String teamId)
			throws TelnolorDBException {
		Objects.requireNonNull(encryptionKeyId);
		Objects.requireNonNull(encryptionKey);
		Objects.requireNonNull(teamId);
		// Mirrors setAPNSCertificate: certificates are cleared in memory here and their stored
		// data is removed by storeEncryptionKey.
		clearCertificates();
		this.encryptionKeyId = encryptionKeyId;
		this.encryptionKey = encryptionKey;
		this.teamId = teamId;
		beanConfigurationChanged(List.of("encryptionKeyId", "encryptionKey", "teamId"));

		storeEncryptionKey(encryptionKeyId, encryptionKey, teamId);
		eventBus.fire(new APNSCertificateChangedEvent("push", getName()));
	}

	private void clearEncryptionKey() {
		this.encryptionKey = null;
	}

	@Override
	public void beanConfigurationChanged(Collection<String> changedFields) {
		// Only changes to credential, sandbox fallback, pool size or repository fields rebuild
		// services; other field changes, such as the topic or static texts, are read at send time.
		if (changedFields.contains("certificatePath") || changedFields.contains("pushkitCertificatePath") ||
				changedFields.contains("base64certificate") ||
				changedFields.contains("base64pushkitCertificate") || changedFields.contains("certificatePassword") ||
				changedFields.contains("poolSize") || changedFields.contains("fallbackToSandbox") ||
				changedFields.contains("userRepository") || changedFields.contains("encryptionKey") ||
				changedFields.contains("encryptionKeyId") || changedFields.contains("encryptionKeyPath") ||
				changedFields.contains("teamId")) {
			try {
				// The main service needs a certificate or an encryption key; without one both main
				// services are stopped and set to null.
				if (!hasCertificate()) {
					setFallbackService(null);
					setService(null);
				} else {
					// The fallback, when enabled, is built with appleDestination false, the same
					// value the main service gets when sandbox is set.
					setFallbackService(fallbackToSandbox ? createService(false) : null);
					setService(createService(!sandbox));
				}
				// The PushKit pair is handled independently and needs a PushKit certificate; an
				// encryption key alone gives no PushKit service.
				if (!hasPushkitCertificate()) {
					setPushkitFallbackService(null);
					setPushkitService(null);
				} else {
					setPushkitFallbackService(fallbackToSandbox ? createPushkitService(false) : null);
					setPushkitService(createPushkitService(!sandbox));
				}
			} catch (InvalidKeySpecException | NoSuchAlgorithmException | IOException e) {
				// A checked failure while building a service is rethrown unchecked, so the caller
				// of a credential setter sees the change fail.
				throw new RuntimeException("Could not configure APNs provider!", e);
			}
		}
	}

	/**
	 * An encryption key or its file path counts as credentials here, alongside a certificate file
	 * or base64 certificate.
	 */
	private boolean hasCertificate() {
		return this.certificatePath != null || this.base64certificate != null ||
				this.encryptionKey != null || this.encryptionKeyPath != null;
	}

	private boolean hasPushkitCertificate() {
		return this.pushkitCertificatePath != null || this.base64pushkitCertificate != null;
	}

	private ApnsService createService(boolean appleDestination)
			throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		// Both the key and certificate values are passed to the builder even when only one kind is
		// set.
		return APNS.newService()
				.withEncryptionKey(encryptionKeyId, encryptionKey, encryptionKeyPath, teamId)
				.withCert(certificatePath, base64certificate, certificatePassword)
				.withAppleDestination(appleDestination)
				.build();
	}

	private ApnsService createPushkitService(boolean appleDestination)
			throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
		return APNS.newService()
				.withCert(pushkitCertificatePath, base64pushkitCertificate, certificatePassword)
				.withAppleDestination(appleDestination)
				.build();
	}

	/**
	 * Package-private so it can be called without going through setAPNSEncryptionKey.
	 */
	void storeEncryptionKey(String encryptionKeyId, String encryptionKey, String teamId) throws TelnolorDBException {
		setData("encryptionKeyId", encryptionKeyId);
		setData("encryptionKey", encryptionKey);
		setData("teamId", teamId);
		removeCertificateData();
	}

	private void removeEncryptionKeyData() throws TelnolorDBException {
		removeData("encryptionKeyId", "encryptionKey", "teamId");
	}

	void storeCertificate(String base64certificate, String base64pushkitCertificate, String certificatePassword)
			throws TelnolorDBException {
		setData("base64certificate", base64certificate);
		setData("base64pushkitCertificate", base64pushkitCertificate);
		setData("certificatePassword", certificatePassword);
		removeEncryptionKeyData();
	}

	private void removeCertificateData() throws TelnolorDBException {
		removeData("base64certificate", "base64pushkitCertificate", "certificatePassword");
	}

	/**
	 * Dispatches on the runtime type of the notification; plain takes precedence if a notification
	 * implements both interfaces.
	 */
	protected ApnsPayload.Builder preparePayload(ApnsPayload.Builder builder, INotification notification) {
		if (notification instanceof IPlainNotification) {
			return preparePlainPayload(builder, (IPlainNotification) notification);
		} else if (notification instanceof IEncryptedNotification) {
			return prepareEncryptedPayload(builder, (IEncryptedNotification) notification);
		}
		// Any notification that is neither plain nor encrypted fails here, before a notification
		// is built or sent.
		throw new IllegalArgumentException(
				"Not supported notification class:" + notification.getClass().getCanonicalName());
	}

	protected ApnsPayload.Builder preparePlainPayload(ApnsPayload.Builder builder, IPlainNotification notification) {
		// Non-high-priority notifications are marked content-available so they can be delivered
		// silently.
		if (notification.getPriority() != INotification.Priority.high) {
			builder.instantDeliveryOrSilentNotification();
		}
		if (includeAccountInPayload) {
			builder.customField("account", notification.getAccount().toString());
		}
		// In static mode the configured texts replace the message details entirely; null values
		// remove their keys, so unset fields are left out.
		if (this.staticNotification) {
			builder.title(this.notificationTitle)
					.subtitle(this.notificationSubtitle)
					.body(this.notificationBody)
					.badge(this.notificationBadge);
		} else {
			notification.ifMessageCount(l -> builder.customField("unread-messages", l));
			notification.ifLastMessageSender(jid -> builder.customField("sender", jid.getBareJID().toString()));
			notification.ifGroupchatSenderNickname(s -> builder.customField("nickname", s));
			notification.ifLastMessageBody(s -> {
				// Bodies over 512 characters are cut to 500 plus "...": a 600-character body
				// becomes 503 characters, while one of exactly 512 is kept whole.
				if (s.length() > 512) {
					s = s.substring(0, 500) + "...";
				}
				builder.customField("body", s);
			});
		}
		return builder;
	}

	protected ApnsPayload.Builder prepareEncryptedPayload(ApnsPayload.Builder builder,
														  IEncryptedNotification notification) {
		if (notification.getPriority() != INotification.Priority.high) {
			builder.instantDeliveryOrSilentNotification();
		}
		if (includeAccountInPayload) {
			builder.customField("account", notification.getAccount().toString());
		}
		// The encrypted content and IV are passed through as custom fields without being examined.
		builder.customField("encrypted", notification.getEncrypted()).customField("iv", notification.getIV());
		return builder;
	}

	/**
	 * The new service is in place before the old one is stopped, so a concurrent send reads either
	 * the old or the new reference.
	 */
	private void setService(ApnsService service) {
		ApnsService oldService = this.service;
		this.service = service;
		if (oldService != null) {
			oldService.stop();
		}
	}

	private void setFallbackService(ApnsService fallbackService) {
		ApnsService oldFallbackService = this.fallbackService;
		this.fallbackService = fallbackService;
		if (oldFallbackService != null) {
			oldFallbackService.stop();
		}
	}

	private void setPushkitService(ApnsService pushkitService) {
		ApnsService oldPushkitService = this.pushkitService;
		this.pushkitService = pushkitService;
		if (oldPushkitService != null) {
			oldPushkitService.stop();
		}
	}

	@Override
	public void setUserRepository(UserRepository userRepository) {
		super.setUserRepository(userRepository);
		// Setting the repository reloads stored credentials right away; a database failure is only
		// logged, and configured credentials stay in use.
		try {
			reloadAPNSCertificateFromRepository();
		} catch (TelnolorDBException e) {
			logger.log(Level.WARNING, "Reloading APNS certificate failed", e);
		}
	}

	private void setPushkitFallbackService(ApnsService pushkitFallbackService) {
		ApnsService oldPushkitFallbackService = this.pushkitFallbackService;
		this.pushkitFallbackService = pushkitFallbackService;
		if (oldPushkitFallbackService != null) {
			oldPushkitFallbackService.stop();
		}
	}

	/**
	 * Fired by the credential setters with component id "push" and the provider's bean name, and
	 * handled by certificateChange on remote nodes.
	 */
	public static class APNSCertificateChangedEvent
			implements Serializable, EventBusEvent {

		private String componentId;
		private String name;

		public APNSCertificateChangedEvent() {

		}

		public APNSCertificateChangedEvent(String componentId, String name) {
			this.componentId = componentId;
			this.name = name;
		}
	}
}
