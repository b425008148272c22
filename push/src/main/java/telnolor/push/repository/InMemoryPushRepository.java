package telnolor.push.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Bean;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.PushSettings;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.BareJID;

/**
 * Keeps the nodes in memory, one node for each registered device.
 */
@Bean(name = "repository", parent = PushNotificationsComponent.class, active = true)
public class InMemoryPushRepository
		implements IPushRepository {

	private final Map<String, IPushSettings> nodes = new ConcurrentHashMap<>();

	private static String key(BareJID serviceJid, String node) {
		return serviceJid + "/" + node;
	}

	private static boolean isDevice(IPushSettings.IDevice device, String provider, String deviceId) {
		return device.getProviderName().equals(provider) && device.getDeviceId().equals(deviceId);
	}

	private Stream<IPushSettings> findDevice(String provider, String deviceId) {
		return nodes.values().stream()
				.filter(settings -> settings.getDevices().stream().anyMatch(device -> isDevice(device, provider, deviceId)));
	}

	private Stream<IPushSettings> findDevice(BareJID serviceJid, BareJID ownerJid, String provider, String deviceId) {
		return findDevice(provider, deviceId)
				.filter(settings -> settings.getServiceJid().equals(serviceJid) && settings.getOwnerJid().equals(ownerJid));
	}

	@Override
	public synchronized IPushSettings registerDevice(BareJID serviceJid, BareJID ownerJid, String provider,
													 String deviceId, String deviceSecondId) {
		// A device registered again keeps its node.
		String node = findDevice(serviceJid, ownerJid, provider, deviceId).map(IPushSettings::getNode)
				.findFirst()
				.orElseGet(() -> UUID.randomUUID().toString());
		IPushSettings settings = new PushSettings(serviceJid, ownerJid, node,
												  List.of(new PushSettings.Device(provider, deviceId, deviceSecondId)));
		nodes.put(key(serviceJid, node), settings);
		return settings;
	}

	@Override
	public IPushSettings getNodeSettings(BareJID serviceJid, String node) {
		return nodes.get(key(serviceJid, node));
	}

	@Override
	public Stream<IPushSettings> getNodeSettings(String provider, String deviceId) {
		return findDevice(provider, deviceId).collect(Collectors.toList()).stream();
	}

	@Override
	public synchronized IPushSettings unregisterDevice(BareJID serviceJid, BareJID ownerJid, String provider,
													   String deviceId) throws ComponentException {
		IPushSettings settings = findDevice(serviceJid, ownerJid, provider, deviceId).findFirst()
				.orElseThrow(() -> new ComponentException(Authorization.ITEM_NOT_FOUND, "Device is not registered"));
		List<IPushSettings.IDevice> devices = new ArrayList<>(settings.getDevices());
		devices.removeIf(device -> isDevice(device, provider, deviceId));
		IPushSettings updated = new PushSettings(serviceJid, ownerJid, settings.getNode(), devices);
		if (devices.isEmpty()) {
			nodes.remove(key(serviceJid, settings.getNode()));
		} else {
			nodes.put(key(serviceJid, settings.getNode()), updated);
		}
		return updated;
	}
}
