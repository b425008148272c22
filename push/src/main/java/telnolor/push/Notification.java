/*
 * Immutable holder of the three values every notification has: the account it is for, its type
 * (normal or voip) and its priority. Subclasses add the content.
 */
package telnolor.push;

import telnolor.push.api.INotification;
import telnolor.xmpp.jid.BareJID;

public class Notification implements INotification {

	private final BareJID account;
	private final Type type;
	private final Priority priority;

	public Notification(BareJID account, Type type, Priority priority) {
		this.account = account;
		this.type = type;
		this.priority = priority;
	}

	@Override
	public BareJID getAccount() {
		return account;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}
}
