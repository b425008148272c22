// Stand-in for the XMPP server's API: an ad-hoc command request.
package telnolor.component.adhoc;

import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class AdhHocRequest {

	private final Packet iq;
	private final Element command;

	public AdhHocRequest(Packet iq, Element command) {
		this.iq = iq;
		this.command = command;
	}

	public Packet getIq() {
		return iq;
	}

	public Element getCommand() {
		return command;
	}

	public String getAction() {
		return command.getAttributeStaticStr("action");
	}

	public boolean isAction(String action) {
		return action.equals(getAction());
	}

	public JID getSender() {
		return iq.getStanzaFrom();
	}

	public JID getRecipient() {
		return iq.getStanzaTo();
	}
}
