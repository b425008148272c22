// Stand-in for the XMPP server's API: stanza error conditions and the error stanzas they make.
package telnolor.xmpp;

import telnolor.server.Packet;
import telnolor.xml.Element;

public enum Authorization {
	BAD_REQUEST("bad-request", "modify"),
	CONFLICT("conflict", "cancel"),
	FEATURE_NOT_IMPLEMENTED("feature-not-implemented", "cancel"),
	FORBIDDEN("forbidden", "auth"),
	INTERNAL_SERVER_ERROR("internal-server-error", "wait"),
	ITEM_NOT_FOUND("item-not-found", "cancel"),
	NOT_ACCEPTABLE("not-acceptable", "modify"),
	NOT_ALLOWED("not-allowed", "cancel"),
	SERVICE_UNAVAILABLE("service-unavailable", "cancel");

	private static final String STANZAS_XMLNS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	private final String condition;
	private final String errorType;

	Authorization(String condition, String errorType) {
		this.condition = condition;
		this.errorType = errorType;
	}

	public String getCondition() {
		return condition;
	}

	/** The error answer to the packet: addresses swapped, the original children kept. */
	public Packet getResponseMessage(Packet packet, String text, boolean includeOriginal) {
		Element response = new Element(packet.getElement().getName());
		response.setAttribute("type", "error");
		response.setAttribute("id", packet.getElement().getAttributeStaticStr("id"));
		if (includeOriginal) {
			packet.getElement().getChildren().forEach(child -> response.addChild(child.clone()));
		}
		Element error = new Element("error", new String[]{"type"}, new String[]{errorType});
		error.addChild(new Element(condition, new String[]{"xmlns"}, new String[]{STANZAS_XMLNS}));
		if (text != null) {
			Element textElement = new Element("text", text);
			textElement.setXMLNS(STANZAS_XMLNS);
			error.addChild(textElement);
		}
		response.addChild(error);
		return new Packet(response, packet.getStanzaTo(), packet.getStanzaFrom());
	}
}
