package telnolor.push.api;

import java.util.stream.Stream;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.exceptions.RepositoryException;
import telnolor.xmpp.jid.BareJID;

/**
 * Nodes of the push service, each with the devices registered by its owner.
 */
public interface IPushRepository {

	IPushSettings registerDevice(BareJID serviceJid, BareJID ownerJid, String provider, String deviceId,
								 String deviceSecondId) throws RepositoryException;

	/**
	 * Null when the service has no such node.
	 */
	IPushSettings getNodeSettings(BareJID serviceJid, String node) throws RepositoryException;

	/**
	 * Every node that holds the device of the provider.
	 */
	Stream<IPushSettings> getNodeSettings(String provider, String deviceId) throws RepositoryException;

	/**
	 * Returns the settings without the device; ITEM_NOT_FOUND when the owner has no such device.
	 */
	IPushSettings unregisterDevice(BareJID serviceJid, BareJID ownerJid, String provider, String deviceId)
			throws RepositoryException, ComponentException;

}
