// Stand-in for the XMPP server's API.
package telnolor.vhosts;

public interface VHostManagerIfc {

	VHostItem getVHostItem(String domain);

	boolean isLocalDomain(String domain);
}
