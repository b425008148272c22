// Stand-in for the XMPP server's API: a stanza with its addresses.
package telnolor.server;

import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class Packet {

	private final Element elem;
	private final JID from;
	private final JID to;

	public Packet(Element elem, JID from, JID to) {
		this.elem = elem;
		this.from = from;
		this.to = to;
		elem.setAttribute("from", from == null ? null : from.toString());
		elem.setAttribute("to", to == null ? null : to.toString());
	}

	public static Packet packetInstance(Element elem) throws TelnolorStringprepException {
		String from = elem.getAttributeStaticStr("from");
		String to = elem.getAttributeStaticStr("to");
		return new Packet(elem, from == null ? null : JID.jidInstance(from), to == null ? null : JID.jidInstance(to));
	}

	public Element getElement() {
		return elem;
	}

	public String getElemName() {
		return elem.getName();
	}

	public String getType() {
		return elem.getAttributeStaticStr("type");
	}

	public String getStanzaId() {
		return elem.getAttributeStaticStr("id");
	}

	public JID getStanzaFrom() {
		return from;
	}

	public JID getStanzaTo() {
		return to;
	}

	public Element getElemChild(String name, String xmlns) {
		return elem.getChild(name, xmlns);
	}

	/** A result with the given child; with originalDepth above 0 the request's children are copied too. */
	public Packet okResult(Element child, int originalDepth) {
		Element result = new Element(elem.getName());
		result.setAttribute("type", "result");
		result.setAttribute("id", getStanzaId());
		if (originalDepth > 0) {
			elem.getChildren().forEach(c -> result.addChild(c.clone()));
		}
		if (child != null) {
			result.addChild(child);
		}
		return new Packet(result, to, from);
	}

	@Override
	public String toString() {
		return elem.toString();
	}
}
