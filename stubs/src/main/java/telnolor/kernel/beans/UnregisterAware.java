// Stand-in for the XMPP server's API.
package telnolor.kernel.beans;

public interface UnregisterAware {

	void beforeUnregister();
}
