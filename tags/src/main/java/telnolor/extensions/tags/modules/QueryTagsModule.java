/*
 * Answers an iq query by asking the tags logic for the tags that match the query's contains
 * attribute, scoped to the sender's own domain and bare JID. It then replies with a query element
 * that holds each returned tag as a child.
 */
package telnolor.extensions.tags.modules;

import telnolor.component.PacketWriter;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.AbstractModule;
import telnolor.criteria.Criteria;
import telnolor.criteria.ElementCriteria;
import telnolor.extensions.tags.Tag;
import telnolor.extensions.tags.TagsComponent;
import telnolor.extensions.tags.TagsLogic;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

/**
 * Answers iq queries in telnolor:tags:disco:0 with the tags the sender's query matches.
 */
@Bean(name = "query-tags-module", parent = TagsComponent.class, active = true)
public class QueryTagsModule
    extends AbstractModule {

	private static final String TAGS_XMLNS = "telnolor:tags:disco:0";
	/**
	 * Only iq stanzas carrying a query child in this namespace reach process.
	 */
	private static final Criteria CRITERIA = ElementCriteria.name("iq").add(ElementCriteria.name("query", TAGS_XMLNS));

	@Inject
	private TagsLogic logic;
	@Inject
	private PacketWriter writer;

	@Override
	public Criteria getModuleCriteria() {
		return CRITERIA;
	}

	@Override
	public void process(Packet packet) throws ComponentException, TelnolorStringprepException {
		BareJID senderJid = packet.getStanzaFrom().getBareJID();
		Element elemChild = packet.getElemChild("query", TAGS_XMLNS);
		Element element = new Element("query", new String[]{"xmlns"}, new String[]{TAGS_XMLNS});
		// The domain comes from the sender's JID, not from the stanza's destination as in the
		// associated-tags module. The contains attribute is passed exactly as read and may be null
		// when absent.
		logic.queryTags(senderJid.getDomain(), senderJid, elemChild.getAttributeStaticStr("contains"))
			.map(Tag::toElement)
			.forEach(element::addChild);
		writer.write(packet.okResult(element, 0));
	}
}
