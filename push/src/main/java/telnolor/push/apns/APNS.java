/*
 * Static entry points returning builders for APNs notifications, payloads and services.
 */
package telnolor.push.apns;

public class APNS {

	public static ApnsNotification.Builder newNotification() {
		return ApnsNotification.newBuilder();
	}

	public static ApnsPayload.Builder newPayload() {
		return ApnsPayload.newBuilder();
	}

	public static ApnsService.Builder newService() {
		return ApnsService.newBuilder();
	}

}
