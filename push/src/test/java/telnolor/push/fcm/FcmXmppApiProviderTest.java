package telnolor.push.fcm;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.FcmXmppStandIn;
import telnolor.push.PushTestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The FCM XMPP provider through the push component, with the FCM XMPP stand-in (rate limit 1). */
public class FcmXmppApiProviderTest extends PushTestSupport {

	@BeforeAll
	static void standIn() throws Exception {
		ServerSocket server = FcmXmppStandIn.start(0, KEYS + "standin.p12", "secret", "4242", "right-key", 1, standInOut);
		System.setProperty(FcmConnection.ADDRESS_PROPERTY, "localhost:" + server.getLocalPort() + ",localhost:0");
	}

	private int startXmpp(String serverKey) throws Exception {
		int mark = standIn.size();
		start("push/fcm-xmpp-api/active", "true", "push/fcm-xmpp-api/sender-id", "4242", "push/fcm-xmpp-api/server-key",
			  serverKey, "push/fcm-xmpp-api/pool-size", "2");
		return mark;
	}

	private static long count(int from, String text) {
		synchronized (standIn) {
			return standIn.subList(from, standIn.size()).stream().filter(line -> line.contains(text)).count();
		}
	}

	@Test
	void notificationThroughThePool() throws Exception {
		int mark = startXmpp("right-key");
		await(standIn, mark, "connected 4242");
		mark = standIn.size();
		assertTrue(publish("xmpp-1", register("fcm-xmpp-api", "tok1:APA91bGxYq2Zt8kLmN0pQrStUvWx"), "message-count", "2",
						   "last-message-body", "Ping").contains("type=\"result\""));
		String got = await(standIn, mark, "FCM XMPP got: ");
		assertTrue(got.matches(".*\"data\":\\{\"body\":\"Ping\",\"unread-messages\":2,\"account\":\"alice@example.com\"}.*") &&
						   got.contains("\"to\":\"tok1:APA91bGxYq2Zt8kLmN0pQrStUvWx\"") && got.contains("\"message_id\":\"m-") &&
						   got.contains("\"priority\":\"high\""), got);

		// a pool rebuilt by a change of settings lends only its new connections
		FcmXmppApiProvider provider = bean(FcmXmppApiProvider.class);
		for (int i = 0; i < 2; i++) {
			mark = standIn.size();
			provider.beanConfigurationChanged(List.of("poolSize"));
			for (int j = 0; j < 500 && count(mark, "connected 4242") < 2; j++) {
				Thread.sleep(20);
			}
		}
		assertTrue(publish("xmpp-2", register("fcm-xmpp-api", "tok3:APA91bGxYq2Zt8kLmN0pQrStUvWx"), "message-count", "3")
						   .contains("type=\"result\""));
	}

	@Test
	void nacks() throws Exception {
		int mark = startXmpp("right-key");
		await(standIn, mark, "connected 4242");
		String node = register("fcm-xmpp-api", "bad token");
		publish("nack-1", node, "message-count", "1");
		await(output, 0, "<affiliations node=\"" + node + "\"><affiliation jid=\"alice@example.com\" affiliation=\"none\"/>");

		// the second message to a token passes the stand-in's rate limit
		node = register("fcm-xmpp-api", "tok2:APA91bGxYq2Zt8kLmN0pQrStUvWx");
		publish("nack-2", node, "message-count", "1");
		publish("nack-3", node, "message-count", "2");
		for (int i = 0; i < 100 && !statistics().contains("failed push notifications = 1"); i++) {
			Thread.sleep(50);
		}
		assertTrue(statistics().contains("push/fcm-xmpp-api/Number of failed push notifications = 1"), statistics());
	}

	@Test
	void wrongServerKey() throws Exception {
		int mark = startXmpp("wrong-key");
		await(standIn, mark, "refused 4242@fcm.googleapis.com");
		Thread.sleep(3000);
		assertEquals(2, count(mark, "refused 4242"));
		assertEquals(0, count(mark, "connected 4242"));
		// with no connection to lend, the publish fails once every attempt has waited in vain
		assertTrue(publish("xmpp-3", register("fcm-xmpp-api", "tok4:APA91bGxYq2Zt8kLmN0pQrStUvWx"), "message-count", "1")
						   .contains("type=\"error\""));
		assertTrue(statistics().contains("push/fcm-xmpp-api/Number of failed push notifications = 1"), statistics());
	}
}
