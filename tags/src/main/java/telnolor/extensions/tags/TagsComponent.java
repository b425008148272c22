/*
 * Kernel bean named "tags", registered inactive, that runs the tags service as a component on a
 * subdomain. When the component starts, it registers the ad-hoc command manager, the ad-hoc
 * command module and the service discovery module; DefaultTagsLogic is attached to it as its
 * "logic" bean.
 */
package telnolor.extensions.tags;

import telnolor.component.AbstractKernelBasedComponent;
import telnolor.component.adhoc.AdHocCommandManager;
import telnolor.component.modules.impl.AdHocCommandModule;
import telnolor.component.modules.impl.DiscoveryModule;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.selector.ConfigType;
import telnolor.kernel.beans.selector.ConfigTypeEnum;
import telnolor.kernel.core.Kernel;

@Bean(name = "tags", parent = Kernel.class, active = false)
@ConfigType(value = {ConfigTypeEnum.DefaultMode})
public class TagsComponent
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
}
