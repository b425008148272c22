// Stand-in for the XMPP server's API: runs the ad-hoc command named by a request.
package telnolor.component.adhoc;

import java.util.List;
import java.util.UUID;

import telnolor.component.exceptions.ComponentException;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;

@Bean(name = "adHocCommandManager")
public class AdHocCommandManager {

	public static final String XMLNS = "http://jabber.org/protocol/commands";

	@Inject(nullAllowed = true)
	private List<AdHocCommand> commands;

	public List<AdHocCommand> getAllCommands() {
		return commands;
	}

	public Packet process(Packet packet) throws ComponentException {
		Element command = packet.getElemChild("command", XMLNS);
		String node = command.getAttributeStaticStr("node");
		AdHocCommand adHocCommand = commands.stream()
				.filter(c -> c.getNode().equals(node))
				.findFirst()
				.orElseThrow(() -> new ComponentException(Authorization.ITEM_NOT_FOUND, "Unknown command " + node));
		if (!adHocCommand.isAllowedFor(packet.getStanzaFrom())) {
			throw new ComponentException(Authorization.FORBIDDEN, "You are not allowed to run this command");
		}
		AdHocResponse response = new AdHocResponse();
		try {
			adHocCommand.execute(new AdhHocRequest(packet, command), response);
		} catch (AdHocCommandException e) {
			throw new ComponentException(e.getErrorCondition(), e.getMessage(), e);
		}
		String sessionId = command.getAttributeStaticStr("sessionid");
		Element result = new Element("command", new String[]{"xmlns", "node", "sessionid", "status"},
									 new String[]{XMLNS, node, sessionId == null ? UUID.randomUUID().toString() : sessionId,
												  response.getNewState().name()});
		response.getElements().forEach(result::addChild);
		return packet.okResult(result, 0);
	}
}
