package telnolor.push.apns;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ApnsStandIn;
import telnolor.push.PushTestSupport;
import telnolor.xmpp.jid.BareJID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The APNs provider through the push component, with the APNs stand-ins as production and sandbox. */
public class ApnsProviderTest extends PushTestSupport {

	private static final String FOREIGN = "f".repeat(64);
	private static HttpsServer production;
	private static HttpsServer sandbox;

	@BeforeAll
	static void standIns() throws Exception {
		production = ApnsStandIn.start(0, KEYS + "standin.p12", "secret", "production", Set.of(FOREIGN), 0, standInOut);
		sandbox = ApnsStandIn.start(0, KEYS + "standin.p12", "secret", "sandbox", Set.of(), 0, standInOut);
		Files.writeString(Path.of(KEYS + "key.p8"), newKey());
	}

	private static String newKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
				generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
	}

	private void startApns(HttpsServer productionServer, String... pairs) throws Exception {
		System.setProperty(ApnsService.HOSTS_PROPERTY, "https://localhost:" + productionServer.getAddress().getPort() +
				",https://localhost:" + sandbox.getAddress().getPort());
		List<String> config = new ArrayList<>(List.of("push/apns-binary-api/active", "true", "push/apns-binary-api/apns-topic",
													  "com.example.app"));
		config.addAll(List.of(pairs));
		start(config.toArray(String[]::new));
	}

	private void startWithKey(HttpsServer productionServer, String... pairs) throws Exception {
		List<String> config = new ArrayList<>(List.of("push/apns-binary-api/key-id", "KEY1", "push/apns-binary-api/team-id",
													  "TEAM1", "push/apns-binary-api/key-file", KEYS + "key.p8"));
		config.addAll(List.of(pairs));
		startApns(productionServer, config.toArray(String[]::new));
	}

	@Test
	void plainNotification() throws Exception {
		startWithKey(production);
		String node = register("apns-binary-api", "a".repeat(64));
		int mark = standIn.size();
		assertTrue(publish("plain-1", node, "message-count", "2", "last-message-sender", "bob@example.com/pc",
						   "last-message-body", "x".repeat(600)).contains("type=\"result\""));
		String got = await(standIn, mark, "production accepted for a{64} from key KEY1 of team TEAM1, push type alert, topic com.example.app,");
		assertTrue(got.contains("\"body\" : \"" + "x".repeat(500) + "...\"") && got.contains("\"unread-messages\" : 2") &&
						   got.contains("\"sender\" : \"bob@example.com\"") && got.contains("\"account\" : \"alice@example.com\""), got);
	}

	@Test
	void staticNotification() throws Exception {
		startWithKey(production, "push/apns-binary-api/static-notification", "true", "push/apns-binary-api/static-notification-title",
					 "Hello", "push/apns-binary-api/static-notification-body", "You have mail",
					 "push/apns-binary-api/static-notification-badge", "1");
		String node = register("apns-binary-api", "b".repeat(64));
		int mark = standIn.size();
		publish("static-1", node, "message-count", "2", "last-message-body", "secret", "last-message-priority", "low");
		String got = await(standIn, mark, "accepted for b{64}");
		assertTrue(got.contains("\"title\" : \"Hello\"") && got.contains("\"body\" : \"You have mail\"") && got.contains("\"badge\" : 1"), got);
		assertFalse(got.contains("secret") || got.contains("unread-messages"), got);
	}

	@Test
	void encryptedVoipAndLowPriority() throws Exception {
		startWithKey(production);
		String node = register("apns-binary-api", "c".repeat(64), "d".repeat(64));
		int mark = standIn.size();
		publish("encrypted-1", node, "<encrypted xmlns='telnolor:push:encrypt:0' iv='IV1'>ENC1</encrypted>");
		String got = await(standIn, mark, "accepted for c{64}");
		assertTrue(got.contains("\"encrypted\" : \"ENC1\"") && got.contains("\"iv\" : \"IV1\""), got);

		mark = standIn.size();
		publish("voip-1", node, "last-message-type", "voip", "message-count", "1");
		assertTrue(await(standIn, mark, "accepted for d{64}").contains("push type voip, topic com.example.app.voip"));

		mark = standIn.size();
		publish("low-1", node, "last-message-priority", "low", "message-count", "1");
		got = await(standIn, mark, "accepted for c{64}");
		assertTrue(got.contains("push type background, topic com.example.app, priority 5") && got.contains("\"content-available\" : 1"), got);
	}

	@Test
	void refusedTokenAndSandboxFallback() throws Exception {
		startWithKey(production, "push/apns-binary-api/fallbackToSandbox", "true");
		String node = register("apns-binary-api", "not-a-token");
		assertTrue(publish("refused-1", node, "message-count", "1").contains("BadDeviceToken"));
		await(output, 0, "<message id=\"[^\"]+\" from=\"push.example.com\" to=\"alice@example.com\"><pubsub xmlns=\"http://jabber.org/protocol/pubsub\">" +
				"<affiliations node=\"" + node + "\"><affiliation jid=\"alice@example.com\" affiliation=\"none\"/>");
		assertTrue(publish("refused-2", node, "message-count", "1").contains("<item-not-found "));

		// a token that production refuses goes to the sandbox
		int mark = standIn.size();
		assertTrue(publish("fallback-1", register("apns-binary-api", FOREIGN), "message-count", "1").contains("type=\"result\""));
		await(standIn, mark, "sandbox accepted for f{64}");
		String statistics = statistics();
		assertTrue(statistics.contains("push/apns-binary-api/Number of push notifications sent = 2") &&
						   statistics.contains("push/apns-binary-api/Number of failed push notifications = 1"), statistics);
	}

	@Test
	void retryOfRetryableError() throws Exception {
		HttpsServer busy = ApnsStandIn.start(0, KEYS + "standin.p12", "secret", "busy", Set.of(), 2, standInOut);
		try {
			startWithKey(busy);
			int mark = standIn.size();
			assertTrue(publish("retry-1", register("apns-binary-api", "e".repeat(64)), "message-count", "1").contains("type=\"result\""));
			await(standIn, mark, "busy accepted for e{64}");
		} finally {
			busy.stop(0);
		}
	}

	@Test
	void encryptionKeyByAdHocCommand() throws Exception {
		startWithKey(production);
		String key = newKey();
		assertTrue(command("key-1", "alice@example.com", "set-apns-encryption-key", "provider", "apns-binary-api",
						   "key-id", "KEY2", "key", key, "team-id", "TEAM2").contains("<forbidden "));
		assertTrue(command("key-2", "admin@example.com", "set-apns-encryption-key", "provider", "apns-binary-api",
						   "key-id", "KEY2", "key", "garbage", "team-id", "TEAM2").contains("<bad-request "));
		assertTrue(command("key-3", "admin@example.com", "set-apns-encryption-key", "provider", "apns-binary-api",
						   "key-id", "KEY2", "key", key, "team-id", "TEAM2").contains("status=\"completed\""));
		int mark = standIn.size();
		publish("key-4", register("apns-binary-api", "1".repeat(64)), "message-count", "1");
		await(standIn, mark, "accepted for 1{64} from key KEY2 of team TEAM2");
		assertEquals("KEY2", launcher.getUserRepository().getData(BareJID.bareJIDInstance("push"), "apns-binary-api", "encryptionKeyId"));

		launcher.stop();
		launcher.start();
		mark = standIn.size();
		publish("key-5", register("apns-binary-api", "1".repeat(64)), "message-count", "1");
		await(standIn, mark, "accepted for 1{64} from key KEY2 of team TEAM2");
	}

	@Test
	void certificate() throws Exception {
		startApns(production);
		String certificate = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(KEYS + "client.p12")));
		bean(APNsBinaryApiProvider.class).setAPNSCertificate(certificate, certificate, "secret");
		int mark = standIn.size();
		publish("cert-1", register("apns-binary-api", "2".repeat(64)), "message-count", "1");
		await(standIn, mark, "accepted for 2{64} from certificate CN=com.example.app");

		launcher.stop();
		launcher.start();
		mark = standIn.size();
		publish("cert-2", register("apns-binary-api", "2".repeat(64)), "message-count", "1");
		await(standIn, mark, "accepted for 2{64} from certificate CN=com.example.app");
	}

	@Test
	void certificateValidPeriod() throws Exception {
		startApns(production, "push/apns-binary-api/cert-file", KEYS + "client.p12", "push/apns-binary-api/cert-password", "secret");
		assertTrue(statistics().matches("(?s).*push/SSL certificate CN=com.example.app valid from \\S+ to \\S+, days left = 29.*"),
				   statistics());
	}
}
