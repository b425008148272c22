// Stand-in for the XMPP server's API: the id under which a MIX request to a channel is remembered.
package telnolor.xmpp.impl;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import telnolor.xmpp.XMPPProcessorException;
import telnolor.xmpp.jid.BareJID;

public class MIXProcessor {

	protected String generateId(BareJID channel, String packetID) throws XMPPProcessorException {
		if (channel == null || packetID == null) {
			throw new XMPPProcessorException("Channel and packet id are required");
		}
		return UUID.nameUUIDFromBytes((channel + "/" + packetID).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
