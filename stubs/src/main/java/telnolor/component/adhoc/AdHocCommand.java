// Stand-in for the XMPP server's API.
package telnolor.component.adhoc;

import telnolor.xmpp.jid.JID;

public interface AdHocCommand {

	void execute(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException;

	String getName();

	String getNode();

	boolean isAllowedFor(JID jid);
}
