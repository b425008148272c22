/*
 * Values shared by every notification: target account, normal or VoIP type, and priority.
 */
package telnolor.push.api;

import telnolor.xmpp.jid.BareJID;

public interface INotification {

	BareJID getAccount();

	Type getType();

	Priority getPriority();

	enum Type {
		normal,
		voip
	}

	enum Priority {
		low,
		high
	}
}
