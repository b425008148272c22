package telnolor.push;

import java.time.Duration;
import java.time.Instant;
import java.util.logging.Level;

import telnolor.component.AbstractKernelBasedComponent;
import telnolor.component.adhoc.AdHocCommandManager;
import telnolor.component.modules.impl.AdHocCommandModule;
import telnolor.component.modules.impl.DiscoveryModule;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.selector.ConfigType;
import telnolor.kernel.beans.selector.ConfigTypeEnum;
import telnolor.kernel.core.Kernel;
import telnolor.push.monitor.SSLCertificateExpirationAware;
import telnolor.stats.StatisticsList;

/**
 * The push service: devices are registered by an ad-hoc command, and notifications published to
 * their nodes are handed to the providers. Not active unless enabled in configuration.
 */
@Bean(name = "push", parent = Kernel.class, active = false)
@ConfigType(value = {ConfigTypeEnum.DefaultMode})
public class PushNotificationsComponent
		extends AbstractKernelBasedComponent {

	@Override
	public boolean isSubdomain() {
		return true;
	}

	@Override
	public boolean isDiscoNonAdmin() {
		return true;
	}

	@Override
	protected void registerModules(Kernel kernel) {
		kernel.registerBean(AdHocCommandManager.class).exec();
		kernel.registerBean(AdHocCommandModule.class).exec();
		kernel.registerBean(DiscoveryModule.class).exec();
	}

	/**
	 * Besides the providers' counters, reports the days left of each provider's SSL certificate.
	 */
	@Override
	public void getStatistics(StatisticsList list) {
		super.getStatistics(list);
		getKernel().getInstances(SSLCertificateExpirationAware.class)
				.forEach(bean -> bean.getSSLCertificatesValidPeriod()
						.forEach(result -> list.add(getName(), "SSL certificate " + result.getName() + " valid from " +
										result.getValidFrom() + " to " + result.getValidTo() + ", days left",
								Duration.between(Instant.now(), result.getValidTo()).toDays(), Level.INFO)));
	}
}
