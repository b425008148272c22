package telnolor.push.api;

import java.util.List;

import telnolor.xmpp.jid.BareJID;

public interface IPushSettings {

	BareJID getServiceJid();

	BareJID getOwnerJid();

	String getNode();

	List<IDevice> getDevices();

	/**
	 * 0 for a node made for one device.
	 */
	int getVersion();

	interface IDevice {

		String getProviderName();

		String getDeviceId();

		/**
		 * The PushKit (VoIP) token, or null.
		 */
		String getDeviceSecondId();
	}
}
