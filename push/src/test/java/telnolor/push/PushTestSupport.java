package telnolor.push;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import telnolor.launcher.Launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/** Starts the push component under the launcher and the stand-ins, and waits for what they print. */
public abstract class PushTestSupport {

	protected static final String KEYS = "target/test-keys/";
	/** What the stand-ins print. */
	protected static final List<String> standIn = Collections.synchronizedList(new ArrayList<>());
	protected static final PrintStream standInOut = new PrintStream(OutputStream.nullOutputStream()) {
		@Override
		public void println(String line) {
			standIn.add(line);
		}
	};
	/** What the component writes. */
	protected final List<String> output = Collections.synchronizedList(new ArrayList<>());
	protected Launcher launcher;

	@BeforeAll
	static void keys() throws Exception {
		new File(KEYS).mkdirs();
		keytool("standin", "CN=localhost", "-ext", "SAN=dns:localhost");
		keytool("client", "CN=com.example.app");
		System.setProperty("javax.net.ssl.trustStore", KEYS + "standin.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
	}

	private static void keytool(String name, String dname, String... extra) throws Exception {
		if (new File(KEYS + name + ".p12").exists()) {
			return;
		}
		List<String> command = new ArrayList<>(List.of("keytool", "-genkeypair", "-alias", name, "-keyalg", "RSA",
				"-validity", "30", "-dname", dname, "-keystore", KEYS + name + ".p12", "-storetype", "PKCS12",
				"-storepass", "secret"));
		command.addAll(List.of(extra));
		assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor());
	}

	/** Config pairs on top of the component, its vhost, its user and its admin. */
	protected void start(String... pairs) throws Exception {
		Map<String, String> config = new HashMap<>(Map.of("component.class", PushNotificationsComponent.class.getName(),
				"component.name", "push", "vhosts", "example.com", "users", "alice@example.com",
				"push/admins", "admin@example.com"));
		for (int i = 0; i < pairs.length; i += 2) {
			config.put(pairs[i], pairs[i + 1]);
		}
		launcher = new Launcher(config, packet -> output.add(packet.toString()));
		launcher.start();
	}

	@AfterEach
	void stop() {
		if (launcher != null) {
			launcher.stop();
		}
	}

	/** The first line from the given index on that matches, waiting up to 10 s. */
	protected static String await(List<String> lines, int from, String regex) throws InterruptedException {
		Pattern pattern = Pattern.compile(regex);
		for (int i = 0; i < 500; i++) {
			synchronized (lines) {
				for (String line : lines.subList(from, lines.size())) {
					if (pattern.matcher(line).find()) {
						return line;
					}
				}
			}
			Thread.sleep(20);
		}
		fail("Nothing matched " + regex + " in " + lines);
		return null;
	}

	/** Hands a stanza to the component and waits for its answer. */
	protected String send(String xml) throws Exception {
		launcher.process(xml);
		return await(output, 0, " id=\"" + xml.replaceFirst("(?s).*? id='([^']+)'.*", "$1") + "\"");
	}

	/** Form fields from var and value pairs. */
	private static String fields(String... pairs) {
		StringBuilder fields = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			fields.append("<field var='").append(pairs[i]).append("'><value>").append(pairs[i + 1]).append("</value></field>");
		}
		return fields.toString();
	}

	protected String command(String id, String from, String node, String... fields) throws Exception {
		return send("<iq type='set' id='" + id + "' from='" + from + "/res' to='push.example.com'><command xmlns=" +
							"'http://jabber.org/protocol/commands' node='" + node + "'>" +
							(fields.length == 0 ? "" : "<x xmlns='jabber:x:data' type='submit'>" + fields(fields) + "</x>") + "</command></iq>");
	}

	protected String register(String provider, String token, String... secondToken) throws Exception {
		String answer = command("reg-" + token.hashCode() + output.size(), "alice@example.com", "register-device",
								"provider", provider, "device-token", token, "device-second-token",
								secondToken.length > 0 ? secondToken[0] : "");
		Matcher matcher = Pattern.compile("var=\"node\" label=\"Node\"><value>([^<]+)<").matcher(answer);
		if (!matcher.find()) {
			fail(answer);
		}
		return matcher.group(1);
	}

	/** Publishes the summary form fields (var and value pairs), or other content of the notification. */
	protected String publish(String id, String node, String... fields) throws Exception {
		String content = fields.length == 1 ? fields[0] : "<x xmlns='jabber:x:data'>" + fields(fields) + "</x>";
		return send("<iq type='set' id='" + id + "' from='example.com' to='push.example.com'><pubsub xmlns=" +
							"'http://jabber.org/protocol/pubsub'><publish node='" + node + "'><item><notification xmlns=" +
							"'urn:xmpp:push:0'>" + content + "</notification></item></publish></pubsub></iq>");
	}

	protected <T> T bean(Class<T> type) {
		return launcher.getKernel().getInstances(PushNotificationsComponent.class).get(0).getKernel().getInstances(type).get(0);
	}

	protected String statistics() {
		return launcher.getStatistics().toString();
	}
}
