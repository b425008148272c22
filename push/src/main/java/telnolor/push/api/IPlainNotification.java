package telnolor.push.api;

import java.util.function.Consumer;

import telnolor.xmpp.jid.JID;

/**
 * The summary of a notification; each consumer runs only when the value is present.
 */
public interface IPlainNotification extends INotification {

	void ifMessageCount(Consumer<Integer> consumer);

	void ifLastMessageSender(Consumer<JID> consumer);

	void ifGroupchatSenderNickname(Consumer<String> consumer);

	void ifLastMessageBody(Consumer<String> consumer);
}
