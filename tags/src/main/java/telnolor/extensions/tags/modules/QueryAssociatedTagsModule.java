/*
 * Answers an iq query by building a reply query element that holds one jid element per requested
 * jid child, filled with the tags the logic returns for that bare JID, using the domain taken from
 * the packet's destination and the sender's bare JID. A jid child whose jid attribute is missing
 * or fails stringprep maps to null instead of an element. A ComponentException raised inside the
 * mapping lambda leaves it wrapped in a RuntimeException and is rethrown with its original error
 * condition.
 */
package telnolor.extensions.tags.modules;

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
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.BareJID;

/**
 * Answers iq queries in telnolor:tags:disco:jids:0 with one jid element per requested JID, each
 * holding that JID's tags.
 */
@Bean(name = "query-associated-tags-module", parent = TagsComponent.class, active = true)
public class QueryAssociatedTagsModule
    extends AbstractModule {

	private static final String JIDS_XMLNS = "telnolor:tags:disco:jids:0";
	/**
	 * Matches iq stanzas that carry a query child in this namespace, so only such packets reach
	 * process.
	 */
	private static final Criteria CRITERIA = ElementCriteria.name("iq").add(ElementCriteria.name("query", JIDS_XMLNS));

	@Inject
	private TagsLogic logic;

	@Override
	public Criteria getModuleCriteria() {
		return CRITERIA;
	}

	@Override
	public void process(Packet packet) throws ComponentException, TelnolorStringprepException {
		BareJID senderJid = packet.getStanzaFrom().getBareJID();
		Element elemChild = packet.getElemChild("query", JIDS_XMLNS);
		String domainFromComponentJID = logic.getDomainFromComponentJID(packet.getStanzaTo());
		try {
			Element element = new Element("query", new String[]{"xmlns"}, new String[]{JIDS_XMLNS});
			elemChild.mapChildren(child -> "jid" == child.getName(), jidChild -> {
				String jidStr = jidChild.getAttributeStaticStr("jid");
				if (jidStr == null) {
					return null;
				}
				try {
					BareJID bareJid = BareJID.bareJIDInstance(jidStr);
					Element jidElement = new Element("jid");
					jidElement.setAttribute("jid", jidStr);
					// The attribute holds the requested string as sent, not the parsed BareJID, so
					// the reply echoes exactly what the client asked for.
					logic.queryAssociatedTags(domainFromComponentJID,bareJid,senderJid).map(Tag::toElement).forEach(jidElement::addChild);
					return jidElement;
				} catch (ComponentException ce) {
					// wrapped so it can leave the lambda; unwrapped below
					throw new RuntimeException(ce.getMessage(), ce);
				} catch (TelnolorStringprepException se) {
					// handle invalid jid
					return null;
				}
			})
				.stream()
				.forEach(element::addChild);
			writer.write(packet.okResult(element, 0));
		} catch (RuntimeException e) {
			// Only a wrapped ComponentException keeps its error condition; any other runtime
			// failure is reported as internal-server-error.
			if (e.getCause() instanceof ComponentException) {
				ComponentException cause = (ComponentException) e.getCause();
				throw new ComponentException(cause.getErrorCondition(), cause.getMessage(), e);
			}
			throw new ComponentException(Authorization.INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
