/*
 * An unencrypted notification summary in which message count, last sender, groupchat nickname and
 * body may each be null. Each if-method wraps its field in Optional, so the caller's consumer runs
 * only for values that were given and the caller needs no null checks of its own.
 */
package telnolor.push;

import java.util.Optional;
import java.util.function.Consumer;

import telnolor.push.api.IPlainNotification;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class PlainNotification extends Notification implements IPlainNotification {

	/**
	 * Boxed so that an absent count (null) stays apart from a count of zero: ifMessageCount passes
	 * 0 to the consumer but skips null.
	 */
	private final Integer messageCount;
	private final JID lastMessageSender;
	private final String groupchatSenderNickname;
	private final String lastMessageBody;

	public PlainNotification(BareJID account, Type type, Priority priority, Integer messageCount, JID lastMessageSender,
							 String groupchatSenderNickname, String lastMessageBody) {
		super(account, type, priority);
		this.messageCount = messageCount;
		this.lastMessageSender = lastMessageSender;
		this.groupchatSenderNickname = groupchatSenderNickname;
		this.lastMessageBody = lastMessageBody;
	}

	@Override
	public void ifMessageCount(Consumer<Integer> consumer) {
		Optional.ofNullable(messageCount).ifPresent(consumer);
	}

	@Override
	public void ifLastMessageSender(Consumer<JID> consumer) {
		Optional.ofNullable(lastMessageSender).ifPresent(consumer);
	}

	@Override
	public void ifGroupchatSenderNickname(Consumer<String> consumer) {
		Optional.ofNullable(groupchatSenderNickname).ifPresent(consumer);
	}

	@Override
	public void ifLastMessageBody(Consumer<String> consumer) {
		Optional.ofNullable(lastMessageBody).ifPresent(consumer);
	}
}
