package telnolor.push.fcm;

import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.FcmStandIn;
import telnolor.push.PushTestSupport;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The FCM HTTP v1 provider through the push component, with the FCM stand-in. */
public class FcmHttpV1ProviderTest extends PushTestSupport {

	private static final String TOKEN = "cAbC123:APA91bHun4MxP5egoKMwt2KZFBaFUH";
	private static String url;
	private static String account;

	@BeforeAll
	static void standIn() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://localhost:" + port;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String key = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder()
				.encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\\n-----END PRIVATE KEY-----\\n";
		account = "{\"type\": \"service_account\", \"project_id\": \"demo\", \"private_key\": \"" + key +
				"\", \"client_email\": \"push@demo.iam.gserviceaccount.com\", \"token_uri\": \"" + url + "/token\"}";
		FcmStandIn.start(port, account, Set.of("gone:APA91bHun4MxP5egoKMwt2KZFBaFUH"), standInOut);
	}

	private String setAccount(String id, String from, String provider, String serviceAccount) throws Exception {
		return command(id, from, "set-fcm-service-account", "provider", provider, "service-account", serviceAccount);
	}

	@Test
	void serviceAccountByAdHocCommand() throws Exception {
		start("push/fcm-http-v1/active", "true", "push/fcm-http-v1/fcm-url", url);
		String form = command("account-0", "admin@example.com", "set-fcm-service-account");
		assertTrue(form.contains("<option label=\"Push provider for FCM - HTTP v1: fcm-http-v1\"><value>fcm-http-v1</value>"), form);
		assertTrue(setAccount("account-1", "alice@example.com", "fcm-http-v1", account).contains("<forbidden "));
		assertTrue(setAccount("account-2", "admin@example.com", "fcm-http-v1", "").contains("<bad-request "));
		assertTrue(setAccount("account-3", "admin@example.com", "fcm-http-v1", "{\"project_id\": \"demo\"}").contains("<bad-request "));
		assertTrue(setAccount("account-4", "admin@example.com", "other", account).contains("<bad-request "));
		assertTrue(setAccount("account-5", "admin@example.com", "fcm-http-v1", account).contains("status=\"completed\""));

		int mark = standIn.size();
		assertTrue(publish("fcm-1", register("fcm-http-v1", TOKEN), "message-count", "3", "last-message-sender",
						   "bob@example.com/pc", "last-message-body", "Hi").contains("type=\"result\""));
		String got = await(standIn, mark, "FCM accepted projects/demo/messages/\\d+: ");
		assertTrue(got.contains("\"token\":\"" + TOKEN + "\"") && got.contains("\"unread-messages\":\"3\"") &&
						   got.contains("\"account\":\"alice@example.com\"") && got.contains("\"sender\":\"bob@example.com\"") &&
						   got.contains("\"body\":\"Hi\""), got);

		// the stored account is read back when the provider starts again
		launcher.stop();
		launcher.start();
		mark = standIn.size();
		assertTrue(publish("fcm-2", register("fcm-http-v1", TOKEN), "message-count", "4").contains("type=\"result\""));
		await(standIn, mark, "\"unread-messages\":\"4\"");
	}

	@Test
	void refusedTokens() throws Exception {
		start("push/fcm-http-v1/active", "true", "push/fcm-http-v1/fcm-url", url);
		setAccount("account-6", "admin@example.com", "fcm-http-v1", account);
		for (String token : new String[]{"malformed", "gone:APA91bHun4MxP5egoKMwt2KZFBaFUH"}) {
			String node = register("fcm-http-v1", token);
			assertTrue(publish("refused-" + token.length(), node, "message-count", "1").contains("type=\"error\""));
			await(output, 0, "<affiliations node=\"" + node + "\"><affiliation jid=\"alice@example.com\" affiliation=\"none\"/>");
		}
		assertTrue(statistics().contains("push/fcm-http-v1/Number of failed push notifications = 2"), statistics());
	}
}
