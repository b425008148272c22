package telnolor.push.api;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * A service that delivers notifications to devices. The future completes with the id the service
 * gave the notification.
 */
public interface IPushProvider {

	String getName();

	String getDescription();

	CompletableFuture<String> pushNotification(IPushSettings.IDevice device, INotification notification);

	default Optional<Integer> maxPayloadSize() {
		return Optional.empty();
	}

	default Set<Feature> supportedFeatures() {
		return Set.of(Feature.plain);
	}

	enum Feature {
		plain,
		encrypted
	}
}
