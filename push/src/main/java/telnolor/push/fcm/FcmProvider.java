package telnolor.push.fcm;

/**
 * What an FCM connection tells the provider that owns it.
 */
public interface FcmProvider {

	void connected(FcmConnection conn);

	void disconnected(FcmConnection conn);

	/**
	 * FCM reported the device token as invalid or no longer registered.
	 */
	void unregisterDevice(String deviceId);

	void pushNotificationFailed(String error);
}
