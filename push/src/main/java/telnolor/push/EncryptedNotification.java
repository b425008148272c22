/*
 * A notification whose content travels as an encrypted string together with its IV, on top of the
 * account, type and priority that Notification keeps.
 */
package telnolor.push;

import telnolor.push.api.IEncryptedNotification;
import telnolor.xmpp.jid.BareJID;

public class EncryptedNotification extends Notification implements IEncryptedNotification {

	private final String encrypted;
	private final String iv;

	public EncryptedNotification(BareJID account, Type type, Priority priority, String encrypted, String iv) {
		super(account, type, priority);
		this.encrypted = encrypted;
		this.iv = iv;
	}

	@Override
	public String getEncrypted() {
		return encrypted;
	}

	@Override
	public String getIV() {
		return iv;
	}
}
