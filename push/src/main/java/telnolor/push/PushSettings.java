/*
 * Immutable settings of one push node: the service and owner JIDs, the node name and the devices
 * registered to it. Device is the plain value class for IDevice.
 */
package telnolor.push;

import java.util.List;

import telnolor.push.api.IPushSettings;
import telnolor.xmpp.jid.BareJID;

public class PushSettings implements IPushSettings {

	private final BareJID serviceJid;
	private final BareJID ownerJid;
	private final String node;
	private final List<IDevice> devices;

	public PushSettings(BareJID serviceJid, BareJID ownerJid, String node, List<IDevice> devices) {
		this.serviceJid = serviceJid;
		this.ownerJid = ownerJid;
		this.node = node;
		// List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
		// show here and getDevices cannot be modified. It throws NullPointerException for a null
		// list or any null device.
		this.devices = List.copyOf(devices);
	}

	@Override
	public BareJID getServiceJid() {
		return serviceJid;
	}

	@Override
	public BareJID getOwnerJid() {
		return ownerJid;
	}

	@Override
	public String getNode() {
		return node;
	}

	@Override
	public List<IDevice> getDevices() {
		return devices;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	public static class Device implements IDevice {

		private final String providerName;
		private final String deviceId;
		private final String deviceSecondId;

		public Device(String providerName, String deviceId, String deviceSecondId) {
			this.providerName = providerName;
			this.deviceId = deviceId;
			this.deviceSecondId = deviceSecondId;
		}

		@Override
		public String getProviderName() {
			return providerName;
		}

		@Override
		public String getDeviceId() {
			return deviceId;
		}

		@Override
		public String getDeviceSecondId() {
			return deviceSecondId;
		}
	}
}
