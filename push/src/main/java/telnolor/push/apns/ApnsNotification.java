/*
 * An immutable request for one APNs push, built through Builder. Each instance draws a fresh
 * random UUID when constructed, so two builds from the same builder yield two different ids.
 * Builder fields left unset stay null, and ApnsService then leaves out the apns-topic and
 * apns-push-type headers.
 */
package telnolor.push.apns;

import java.util.UUID;

/**
 * One push to one device; the id goes to APNs as apns-id.
 */
public class ApnsNotification {

	public static Builder newBuilder() {
		return new Builder();
	}

	private final String id = UUID.randomUUID().toString();
	private final PushType pushType;
	private final String topic;
	private final String deviceId;
	private final ApnsPayload payload;

	private ApnsNotification(Builder builder) {
		this.pushType = builder.pushType;
		this.topic = builder.topic;
		this.deviceId = builder.deviceId;
		this.payload = builder.payload;
	}

	public String getId() {
		return id;
	}

	public PushType getPushType() {
		return pushType;
	}

	public String getTopic() {
		return topic;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public ApnsPayload getPayload() {
		return payload;
	}

	public enum PushType {
		alert,
		background,
		voip
	}

	public static class Builder {

		private PushType pushType;
		private String topic;
		private String deviceId;
		private ApnsPayload payload;

		private Builder() {
		}

		public Builder pushType(PushType pushType) {
			this.pushType = pushType;
			return this;
		}

		public Builder topic(String topic) {
			this.topic = topic;
			return this;
		}

		public Builder deviceId(String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		public Builder payload(ApnsPayload payload) {
			this.payload = payload;
			return this;
		}

		public ApnsNotification build() {
			return new ApnsNotification(this);
		}
	}
}
