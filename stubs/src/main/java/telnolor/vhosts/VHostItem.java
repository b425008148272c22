// Stand-in for the XMPP server's API: a virtual host with its owner and admins.
package telnolor.vhosts;

import java.util.Set;

public class VHostItem {

	private final String domain;
	private final String owner;
	private final Set<String> admins;

	public VHostItem(String domain, String owner, Set<String> admins) {
		this.domain = domain;
		this.owner = owner;
		this.admins = admins;
	}

	public String getDomain() {
		return domain;
	}

	public boolean isOwner(String jid) {
		return jid.equals(owner);
	}

	public boolean isAdmin(String jid) {
		return admins.contains(jid);
	}
}
