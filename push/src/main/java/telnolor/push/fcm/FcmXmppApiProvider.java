/*
 * Sends push notifications to FCM as JSON over a pool of XMPP connections and counts sent and
 * failed pushes for statistics. Connections are created only when the key, sender ID or pool size
 * changes. Each one reports back through connected and disconnected, which add it to or remove it
 * from the idle deque. A push builds the payload, borrows an idle connection, sends, and hands the
 * connection back, making up to four attempts.
 */
package telnolor.push.fcm;

import groovy.json.JsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.annotations.TelnolorDeprecated;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigFieldType;
import telnolor.kernel.beans.config.ConfigurationChangedAware;
import telnolor.pubsub.Affiliation;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IEncryptedNotification;
import telnolor.push.api.INotification;
import telnolor.push.api.IPlainNotification;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.push.modules.AffiliationChangedModule;
import telnolor.stats.ComponentStatisticsProvider;
import telnolor.stats.Counter;
import telnolor.stats.StatisticsList;

/**
 * Push provider sending notifications to FCM over a pool of XMPP connections,
 * configured with a server key and a sender ID.
 */
@Bean(name = "fcm-xmpp-api", parent = PushNotificationsComponent.class, active = false)
@Deprecated
@TelnolorDeprecated(since = "8.4.0", note = "XMPP FCM was deprecated by Google", removeIn = "9.0.0")
public class FcmXmppApiProvider
		implements UnregisterAware, ConfigurationChangedAware, IPushProvider, FcmProvider, ComponentStatisticsProvider {

	private static final Logger LOG = Logger.getLogger(FcmXmppApiProvider.class.getCanonicalName());

	@Inject
	private AffiliationChangedModule affiliationChangedModule;
	/**
	 * Every connection made by the last pool rebuild, busy or idle; kept so they can all be
	 * stopped.
	 */
	private List<FcmConnection> connections = new ArrayList<>();
	@ConfigField(desc = "Provider description")
	private String description = "Push provider for FCM - XMPP";
	@ConfigField(desc = "Provider name")
	private String name = "fcm-xmpp-api";
	/**
	 * Connected connections not currently borrowed by a send. It is filled by connected() and by
	 * returns after a send, and drained by poll and by disconnected().
	 */
	private BlockingDeque<FcmConnection> idleConnections = new LinkedBlockingDeque<>();
	/**
	 * Read only when the pool is rebuilt, so a new value takes effect through
	 * beanConfigurationChanged.
	 */
	@ConfigField(desc = "Connections pool size", alias = "pool-size")
	private int poolSize = 2;
	@Inject
	private IPushRepository repository;
	@ConfigField(desc = "Sender ID", alias = "sender-id")
	private String senderId;
	@ConfigField(desc = "Server key", alias = "server-key", type = ConfigFieldType.Password)
	private String serverKey;
	private final Counter sentCounter = new Counter("Number of push notifications sent", Level.FINE);
	/**
	 * Incremented once per push whose future fails, and again on each pushNotificationFailed
	 * callback.
	 */
	private final Counter failedCounter = new Counter("Number of failed push notifications", Level.FINE);

	public FcmXmppApiProvider() {
		LOG.log(Level.WARNING, "XMPP FCM provider was deprecated by Google and will be removed on June 21, 2024. Please migrate to our new 'FcmHttpV1Provider'");
	}
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification) {
		// The future is always completed before this method returns, so callers never wait on it.
		CompletableFuture<String> future = new CompletableFuture<>();
		Map<String, Object> payload = preparePayload(notification);
		// The device ID becomes the FCM target and is added after the shared payload is built.
		payload.put("to", device.getDeviceId());

		String payloadString = new JsonBuilder(payload).toString();

		// At most four attempts (i = 0..3). Only the fourth failure completes the future
		// exceptionally. If no idle connection appears within 5 seconds on any attempt, the future
		// fails after the loop.
		for (int i=0; i<=3 && !future.isDone(); i++) {
			try {
				// A false result means no idle connection appeared within 5 seconds. It leaves the
				// future open so the loop tries again, so four empty polls can block the caller
				// for about 20 seconds.
				if (sendWithPooledConnection(payloadString)) {
					sentCounter.inc();
					// The value is the random message ID made in preparePayload.
					future.complete((String) payload.get("message_id"));					
				}
			} catch (JaxmppException ex) {
				LOG.log(Level.WARNING, "Failed to send push notification, retry " + i, ex);
				if (i == 3)
					future.completeExceptionally(ex);
			} catch (Throwable ex) {
				LOG.log(Level.WARNING, "Failed to send push notification, retry " + i, ex);
				if (i == 3)
					future.completeExceptionally(ex);
			}
		}
		// Reached when the last attempt found no idle connection, because a fourth attempt that
		// threw has already completed the future.
		if (!future.isDone()) {
			future.completeExceptionally(new JaxmppException("No connection to FCM available"));
		}
		if (future.isCompletedExceptionally()) {
			failedCounter.inc();
		}
		return future;
	}
	
	/**
	 * Stops and forgets all connections; in this class only a configuration change builds new
	 * ones.
	 */
	public void beforeUnregister() {
		for (FcmConnection connection : connections) {
			connection.setProvider(null);
			connection.stop();
		}
		connections.clear();
	}

	public void beanConfigurationChanged(Collection<String> changedFields) {
		// A change to the key, sender ID or pool size rebuilds the whole pool. Every old
		// connection is stopped, dropped from the idle pool and replaced by poolSize new ones.
		if (changedFields.contains("serverKey") || changedFields.contains("senderId") || changedFields.contains("poolSize")) {
			for (FcmConnection connection : connections) {
				connection.setProvider(null);
				connection.stop();
			}
			connections.clear();
			// Clearing the idle deque keeps stopped connections from being handed to sends.
			idleConnections.clear();
			
			// New connections are not usable at once: they join the idle deque only when they call
			// connected, so a send right after a rebuild waits in poll.
			for (int i=0; i<poolSize; i++) {
				FcmConnection connection = new FcmConnection(serverKey, senderId, false);
				connection.setProvider(this);
				connection.start();
				connections.add(connection);
			}
		}
	}

	@Override
	public void connected(FcmConnection conn) {
		idleConnections.offer(conn);
	}

	@Override
	public void disconnected(FcmConnection conn) {
		// A connection that is busy is not in the deque. The return path in
		// sendWithPooledConnection skips it because it is no longer connected.
		idleConnections.remove(conn);
	}
	
	/**
	 * Removes the device from every node this provider stores it under. Each node is handled in
	 * its own try, so a failure is logged and the rest still run; the outer catch covers the
	 * lookup itself.
	 */
	@Override
	public void unregisterDevice(String deviceId) {
		try {
			repository.getNodeSettings(getName(), deviceId).forEach(settings -> {
				try {
					IPushSettings result = repository.unregisterDevice(settings.getServiceJid(), settings.getOwnerJid(), getName(), deviceId);
					// Subscribers are told the affiliation is now none when the result has no
					// devices left, or when its version is above zero.
					if (result != null && (result.getDevices().isEmpty() || result.getVersion() > 0))
						affiliationChangedModule.notifyAffiliationChanged(result.getServiceJid(), result.getOwnerJid(), result.getNode(), Affiliation.none);
				} catch (RepositoryException|ComponentException ex) {
					LOG.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, ex);
				}	
			});
		} catch (RepositoryException ex) {
			LOG.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, ex);
		}
	}
	
	@Override
	public void everyHour() {
		sentCounter.everyHour();
		failedCounter.everyHour();
	}

	@Override
	public void everyMinute() {
		sentCounter.everyMinute();
		failedCounter.everyMinute();
	}

	@Override
	public void everySecond() {
		sentCounter.everySecond();
		failedCounter.everySecond();
	}

	@Override
	public void getStatistics(String compName, StatisticsList list) {
		// Both counters report under the component name joined with this provider's name, for
		// example push/fcm-xmpp-api.
		sentCounter.getStatistics(compName + "/" + getName(), list);
		failedCounter.getStatistics(compName + "/" + getName(), list);
	}
	
	/**
	 * Builds the message fields shared by every device: a random ID of the form m- plus a UUID,
	 * high priority, and a data map whose content depends on the notification kind. Notifications
	 * that are neither plain nor encrypted get no data map.
	 */
	protected Map<String, Object> preparePayload(INotification notification) {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("message_id", "m-" + UUID.randomUUID().toString());
		payload.put("priority", "high");
		if (notification instanceof IPlainNotification) {
			IPlainNotification plainNotification = (IPlainNotification) notification;
			Map<String,Object> content = new HashMap<>();
			content.put("account", notification.getAccount().toString());
			// Each optional field is added only when the notification supplies it.
			plainNotification.ifMessageCount(msgCount -> content.put("unread-messages", msgCount));
			plainNotification.ifLastMessageSender(sender -> content.put("sender", sender.toString()));
			plainNotification.ifGroupchatSenderNickname(nickname -> content.put("nickname", nickname));
			plainNotification.ifLastMessageBody(msg -> {
				// Bodies over 512 characters keep their first 500 plus an ellipsis, so a
				// 600-character body becomes 503 characters, while one of 510 is sent whole.
				if (msg.length() > 512) {
					msg = msg.substring(0, 500) + "...";
				}
				content.put("body", msg);
			});
			payload.put("data", content);
		} else if (notification instanceof IEncryptedNotification) {
			IEncryptedNotification encryptedNotification = (IEncryptedNotification) notification;
			Map<String,Object> content = new HashMap<>();
			content.put("account", notification.getAccount().toString());
			content.put("encrypted", encryptedNotification.getEncrypted());
			payload.put("data", content);
		}

		return payload;
	}

	/**
	 * Failures reported later by a connection are counted here; the error text is not used.
	 */
	@Override
	public void pushNotificationFailed(String error) {
		failedCounter.inc();
	}

	// Borrows an idle connection (waiting up to 5 seconds) and returns it to the pool afterwards.
	private boolean sendWithPooledConnection(String payloadString) throws Throwable {
		FcmConnection connection = null;
		try {
			// poll returns null on timeout. An interrupt while waiting is thrown and counts as a
			// failed attempt in pushNotification.
			connection = idleConnections.poll(5, TimeUnit.SECONDS);
			if (connection != null) {
				connection.sendNotification(payloadString);
				return true;
			}
		} finally {
			if (connection != null && connection.isConnected()) {
				// The connection goes back to the pool even when sending throws, so a failed send
				// never shrinks the pool. One lost meanwhile comes back when it connects again.
				idleConnections.offer(connection);
			}
		}
		// Reached only when the poll timed out.
		return false;
	}

}
