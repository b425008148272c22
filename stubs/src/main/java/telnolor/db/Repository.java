// Stand-in for the XMPP server's API.
package telnolor.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Repository {

	@Retention(RetentionPolicy.RUNTIME)
	@interface Meta {

		String[] supportedUris();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface SchemaId {

		String id();

		String name();
	}
}
