package telnolor.push.monitor;

import java.time.Instant;
import java.util.stream.Stream;

/**
 * A bean that uses SSL certificates and tells how long each is valid.
 */
public interface SSLCertificateExpirationAware {

	Stream<Result> getSSLCertificatesValidPeriod();

	class Result {

		private final String name;
		private final Instant validFrom;
		private final Instant validTo;

		public Result(String name, Instant validFrom, Instant validTo) {
			this.name = name;
			this.validFrom = validFrom;
			this.validTo = validTo;
		}

		public String getName() {
			return name;
		}

		public Instant getValidFrom() {
			return validFrom;
		}

		public Instant getValidTo() {
			return validTo;
		}
	}
}
