// Stand-in for the XMPP server's API.
package telnolor.component.modules.impl;

import telnolor.component.adhoc.AdHocCommandManager;
import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.AbstractModule;
import telnolor.criteria.Criteria;
import telnolor.criteria.ElementCriteria;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;

@Bean(name = "adHocCommandModule")
public class AdHocCommandModule extends AbstractModule {

	private static final Criteria CRITERIA = ElementCriteria.name("iq")
			.add(ElementCriteria.name("command", AdHocCommandManager.XMLNS));

	@Inject
	private AdHocCommandManager manager;

	@Override
	public Criteria getModuleCriteria() {
		return CRITERIA;
	}

	@Override
	public void process(Packet packet) throws ComponentException {
		writer.write(manager.process(packet));
	}
}
