// Stand-in for the XMPP server's API.
package telnolor.kernel.beans.config;

import java.util.Collection;

public interface ConfigurationChangedAware {

	void beanConfigurationChanged(Collection<String> changedFields);
}
