/*
 * Gives push providers shared plumbing: per-provider key/value storage, sent and failed counters
 * for statistics, and removal of devices reported inactive. Stored values live in the user
 * repository under one fixed bare JID built from "push", with the provider name as subnode, so
 * each provider's keys stay apart. Each storage helper first runs ensureUserExists, which adds
 * that JID as a user before reads or writes. unregisterDevice removes the device from every node
 * registered with it for this provider and may announce an affiliation change.
 */
package telnolor.push;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.db.TelnolorDBException;
import telnolor.db.UserRepository;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.pubsub.Affiliation;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.push.modules.AffiliationChangedModule;
import telnolor.stats.ComponentStatisticsProvider;
import telnolor.stats.Counter;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.jid.BareJID;

/**
 * Abstract implementation for common methods required by {@link IPushProvider} implementations.
 */
public abstract class AbstractProvider
		implements IPushProvider, ComponentStatisticsProvider {

	private static final Logger log = Logger.getLogger(AbstractProvider.class.getName());

	@Inject
	private AffiliationChangedModule affiliationChangedModule;
	@Inject
	private IPushRepository repository;
	@Inject
	private UserRepository userRepository;

	private boolean initialized = false;

	private final Counter sentCounter = new Counter("Number of push notifications sent", Level.FINE);
	private final Counter failedCounter = new Counter("Number of failed push notifications", Level.FINE);

	@ConfigField(desc = "Provider name")
	private String name;

	private final BareJID pushJid = BareJID.bareJIDInstanceNS("push");

	protected AbstractProvider(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Clearing initialized makes the next storage call check for, and if needed add, the push user
	 * in the new repository.
	 */
	public void setUserRepository(UserRepository userRepository) {
		this.userRepository = userRepository;
		this.initialized = false;
	}

	@Override
	public void everyHour() {
		this.sentCounter.everyHour();
		this.failedCounter.everyHour();
	}

	@Override
	public void everyMinute() {
		this.sentCounter.everyMinute();
		this.failedCounter.everyMinute();
	}

	@Override
	public void everySecond() {
		this.sentCounter.everySecond();
		this.failedCounter.everySecond();
	}

	@Override
	public void getStatistics(String compName, StatisticsList list) {
		// Both counters report under "<component>/<provider>", so compName "push" and name "fcm"
		// give "push/fcm".
		this.sentCounter.getStatistics(compName + "/" + getName(), list);
		this.failedCounter.getStatistics(compName + "/" + getName(), list);
	}

	/**
	 * If addUser throws but the user exists afterwards, the failure is ignored and the flag set;
	 * otherwise only a warning is logged, no exception reaches the caller and the following
	 * repository call still runs.
	 */
	private void ensureUserExists() throws TelnolorDBException {
		if (!this.initialized) {
			Objects.requireNonNull(userRepository);
			if (!userRepository.userExists(pushJid)) {
				try {
					userRepository.addUser(pushJid);
					this.initialized = true;
				} catch (TelnolorDBException ex) {
					if (!userRepository.userExists(pushJid)) {
						log.log(Level.WARNING, "failed to initialize data repository", ex);
					} else {
						this.initialized = true;
					}
				}
			}
		}
	}

	protected String getData(String key) throws TelnolorDBException {
		ensureUserExists();
		return userRepository.getData(pushJid, name, key);
	}

	/**
	 * Keys with no stored value are left out, so no keys, or no stored values, give an empty map.
	 */
	protected Map<String,String> getDataMap(String ... keys) throws TelnolorDBException {
		ensureUserExists();
		Map<String, String> map = new HashMap<>();
		for (String key : keys) {
			String data = userRepository.getData(pushJid, name, key);
			if (data != null) {
				map.put(key, data);
			}
		}
		return map;
	}

	protected void setData(String key, String value) throws TelnolorDBException {
		ensureUserExists();
		userRepository.setData(pushJid, name, key, value);
	}

	protected void removeData(String ... keys) throws TelnolorDBException {
		ensureUserExists();
		for (String key : keys) {
			userRepository.removeData(pushJid, name, key);
		}
	}

	protected void unregisterDevice(String deviceId) {
		try {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "unregistering device " + deviceId + " as it was reported as inactive by " + getName());
			}
			// Exceptions are caught inside the loop, so a failure on one node does not stop the
			// rest; only the lookup itself reaches the outer catch.
			this.repository.getNodeSettings(getName(), deviceId).forEach(settings -> {
				try {
					IPushSettings updated = repository.unregisterDevice(settings.getServiceJid(), settings.getOwnerJid(),
																		getName(), deviceId);
					// Affiliation none is announced only when the unregister returned settings and
					// either no devices remain or the version is above zero.
					if (updated != null && (updated.getDevices().isEmpty() || updated.getVersion() > 0)) {
						affiliationChangedModule.notifyAffiliationChanged(updated.getServiceJid(), updated.getOwnerJid(),
																		  updated.getNode(), Affiliation.none);
					}
				} catch (ComponentException ce) {
					log.log(Level.FINER, getName() + ", failed to unregister device = " + deviceId, ce);
				} catch (RepositoryException re) {
					log.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, re);
				}
			});
		} catch (RepositoryException e) {
			log.log(Level.WARNING, getName() + ", failed to unregister device = " + deviceId, e);
		}
	}

	/**
	 * Subclasses call this and pushFailed to feed the counters rolled by the every* callbacks.
	 */
	protected void sendingPush() {
		this.sentCounter.inc();
	}

	protected void pushFailed() {
		this.failedCounter.inc();
	}
}
