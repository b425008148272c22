// Stand-in for the XMPP server's API.
package telnolor.server;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class Iq extends Packet {

	public Iq(Element elem, JID from, JID to) {
		super(elem, from, to);
	}
}
