// Stand-in for the XMPP server's API: a module takes the packets that match its criteria.
package telnolor.component.modules;

import telnolor.component.PacketWriter;
import telnolor.component.exceptions.ComponentException;
import telnolor.criteria.Criteria;
import telnolor.kernel.beans.Inject;
import telnolor.server.Packet;
import telnolor.util.stringprep.TelnolorStringprepException;

public abstract class AbstractModule {

	@Inject
	protected PacketWriter writer;

	public abstract Criteria getModuleCriteria();

	public abstract void process(Packet packet) throws ComponentException, TelnolorStringprepException;
}
