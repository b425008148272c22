// Stand-in for the XMPP server's API: a component with a kernel of its own, routing each packet to
// the modules whose criteria match and answering a ComponentException with an error stanza.
package telnolor.component;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.AbstractModule;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.stats.ComponentStatisticsProvider;
import telnolor.stats.StatisticsList;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

public abstract class AbstractKernelBasedComponent implements RegistrarBean {

	private static final Logger log = Logger.getLogger(AbstractKernelBasedComponent.class.getName());

	@ConfigField(desc = "Administrators of the component")
	private String[] admins = new String[0];
	@Inject
	private PacketWriter writer;
	private Kernel kernel;

	public String getName() {
		return kernel.getName();
	}

	public Kernel getKernel() {
		return kernel;
	}

	public boolean isAdmin(JID jid) {
		return Arrays.asList(admins).contains(jid.getBareJID().toString());
	}

	public boolean isSubdomain() {
		return false;
	}

	public boolean isDiscoNonAdmin() {
		return false;
	}

	protected abstract void registerModules(Kernel kernel);

	@Override
	public void register(Kernel kernel) {
		this.kernel = kernel;
		registerModules(kernel);
	}

	public void processPacket(Packet packet) {
		if ("iq".equals(packet.getElemName()) && ("result".equals(packet.getType()) || "error".equals(packet.getType()))) {
			return;
		}
		boolean handled = false;
		for (AbstractModule module : kernel.getInstances(AbstractModule.class)) {
			if (module.getModuleCriteria().match(packet.getElement())) {
				handled = true;
				try {
					module.process(packet);
				} catch (ComponentException e) {
					writer.write(e.getErrorCondition().getResponseMessage(packet, e.getMessage(), true));
				} catch (TelnolorStringprepException e) {
					writer.write(Authorization.BAD_REQUEST.getResponseMessage(packet, e.getMessage(), true));
				} catch (RuntimeException e) {
					log.log(Level.WARNING, "Failed to process " + packet, e);
					writer.write(Authorization.INTERNAL_SERVER_ERROR.getResponseMessage(packet, e.getMessage(), true));
				}
			}
		}
		if (!handled && "iq".equals(packet.getElemName())) {
			writer.write(Authorization.FEATURE_NOT_IMPLEMENTED.getResponseMessage(packet, null, true));
		}
	}

	public void getStatistics(StatisticsList list) {
		kernel.getInstances(ComponentStatisticsProvider.class)
				.forEach(provider -> provider.getStatistics(getName(), list));
	}
}
