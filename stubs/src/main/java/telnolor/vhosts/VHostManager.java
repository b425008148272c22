// Stand-in for the XMPP server's API: the virtual hosts given by the launcher's config.
package telnolor.vhosts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VHostManager implements VHostManagerIfc {

	private final Map<String, VHostItem> items = new ConcurrentHashMap<>();

	public void addVHost(VHostItem item) {
		items.put(item.getDomain(), item);
	}

	@Override
	public VHostItem getVHostItem(String domain) {
		return items.get(domain);
	}

	@Override
	public boolean isLocalDomain(String domain) {
		return items.containsKey(domain);
	}
}
