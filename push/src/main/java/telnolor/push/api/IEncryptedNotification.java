/*
 * Notification carrying encrypted content and the IV for decrypting it.
 */
package telnolor.push.api;

public interface IEncryptedNotification extends INotification {

	String getEncrypted();

	String getIV();
}
