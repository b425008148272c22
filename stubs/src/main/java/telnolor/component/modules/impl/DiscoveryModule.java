// Stand-in for the XMPP server's API: service discovery of the component and of its ad-hoc commands.
package telnolor.component.modules.impl;

import telnolor.component.AbstractKernelBasedComponent;
import telnolor.component.adhoc.AdHocCommandManager;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.AbstractModule;
import telnolor.criteria.Criteria;
import telnolor.criteria.ElementCriteria;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;

@Bean(name = "discoveryModule")
public class DiscoveryModule extends AbstractModule {

	private static final String INFO = "http://jabber.org/protocol/disco#info";
	private static final String ITEMS = "http://jabber.org/protocol/disco#items";
	private static final Criteria INFO_CRITERIA = ElementCriteria.name("iq").add(ElementCriteria.name("query", INFO));
	private static final Criteria ITEMS_CRITERIA = ElementCriteria.name("iq").add(ElementCriteria.name("query", ITEMS));

	@Inject
	private AbstractKernelBasedComponent component;
	@Inject
	private AdHocCommandManager adHocCommandManager;

	@Override
	public Criteria getModuleCriteria() {
		return new Criteria() {
			@Override
			public Criteria add(Criteria criteria) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean match(Element element) {
				return INFO_CRITERIA.match(element) || ITEMS_CRITERIA.match(element);
			}
		};
	}

	@Override
	public void process(Packet packet) throws ComponentException {
		if (!component.isDiscoNonAdmin() && !component.isAdmin(packet.getStanzaFrom())) {
			throw new ComponentException(Authorization.FORBIDDEN);
		}
		boolean info = packet.getElemChild("query", INFO) != null;
		String node = packet.getElement().getChildren().get(0).getAttributeStaticStr("node");
		Element query = new Element("query", new String[]{"xmlns"}, new String[]{info ? INFO : ITEMS});
		query.setAttribute("node", node);
		if (info && node == null) {
			query.addChild(new Element("identity", new String[]{"category", "type", "name"},
									   new String[]{"component", "generic", component.getName()}));
			for (String feature : new String[]{INFO, ITEMS, AdHocCommandManager.XMLNS}) {
				query.addChild(new Element("feature", new String[]{"var"}, new String[]{feature}));
			}
		} else if (AdHocCommandManager.XMLNS.equals(node)) {
			adHocCommandManager.getAllCommands().stream()
					.filter(command -> command.isAllowedFor(packet.getStanzaFrom()))
					.forEach(command -> query.addChild(
							new Element("item", new String[]{"jid", "node", "name"},
										new String[]{packet.getStanzaTo().toString(), command.getNode(), command.getName()})));
		} else if (info) {
			throw new ComponentException(Authorization.ITEM_NOT_FOUND);
		}
		writer.write(packet.okResult(query, 0));
	}
}
