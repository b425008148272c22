package telnolor.push.modules;

import java.util.UUID;

import telnolor.component.PacketWriter;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.Affiliation;
import telnolor.push.PushNotificationsComponent;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Tells the owner of a node that its affiliation with the node changed.
 */
@Bean(name = "affiliationChangedModule", parent = PushNotificationsComponent.class, active = true)
public class AffiliationChangedModule {

	@Inject
	private PacketWriter writer;

	public void notifyAffiliationChanged(BareJID serviceJid, BareJID ownerJid, String node, Affiliation affiliation) {
		Element message = new Element("message", new String[]{"id"}, new String[]{UUID.randomUUID().toString()});
		Element affiliations = new Element("affiliations", new String[]{"node"}, new String[]{node});
		affiliations.addChild(new Element("affiliation", new String[]{"jid", "affiliation"},
										  new String[]{ownerJid.toString(), affiliation.name()}));
		Element pubsub = new Element("pubsub", new String[]{"xmlns"}, new String[]{PublishNotificationModule.PUBSUB_XMLNS});
		pubsub.addChild(affiliations);
		message.addChild(pubsub);
		writer.write(new Packet(message, JID.jidInstance(serviceJid), JID.jidInstance(ownerJid)));
	}
}
