// Stand-in for Google's FCM XMPP endpoint, an outside server: TLS on a local port with the certificate
// of a keytool keystore, SASL PLAIN checked against the sender id and server key it is given, then an
// ack for each message to a well-formed token, a BAD_REGISTRATION nack for a malformed one and a
// DEVICE_MESSAGE_RATE_EXCEEDED nack once a token got more than the rate limit. Prints what it gets.
// Usage: FcmXmppStandIn <port> <keystore.p12> <password> <sender id> <server key> [rate limit]
package standin;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class FcmXmppStandIn {

	private static final String HEADER = "<stream:stream from='fcm.googleapis.com' id='%s' version='1.0' " +
			"xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'><stream:features>%s</stream:features>";

	public static ServerSocket start(int port, String keystore, String password, String senderId, String serverKey,
									 int rateLimit, PrintStream out) throws Exception {
		ServerSocket server = StandIns.sslContext(keystore, password).getServerSocketFactory()
				.createServerSocket(port, 50, InetAddress.getByName("localhost"));
		Map<String, Integer> counts = new ConcurrentHashMap<>();
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, senderId, serverKey, rateLimit, counts, out)).start();
				} catch (Exception e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	private static void serve(Socket socket, String senderId, String serverKey, int rateLimit,
							  Map<String, Integer> counts, PrintStream out) {
		try (socket) {
			InputStream in = socket.getInputStream();
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			XMLStreamReader reader = openStream(in, writer,
					"<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>");
			String[] credentials = new String(Base64.getDecoder().decode(text(reader)), StandardCharsets.UTF_8).split("\0");
			if (credentials.length != 3 || !credentials[1].equals(senderId + "@fcm.googleapis.com") ||
					!credentials[2].equals(serverKey)) {
				out.println("FCM XMPP refused " + (credentials.length > 1 ? credentials[1] : "?"));
				send(writer, "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure></stream:stream>");
				return;
			}
			send(writer, "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
			reader = openStream(in, writer, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>");
			reader.nextTag();
			send(writer, "<iq type='result' id='" + reader.getAttributeValue(null, "id") + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" +
					senderId + "@fcm.googleapis.com/standin</jid></bind></iq>");
			out.println("FCM XMPP connected " + senderId);
			String json;
			while ((json = text(reader)) != null) {
				Map<String, Object> message = (Map<String, Object>) new JsonSlurper().parseText(json);
				out.println("FCM XMPP got: " + json);
				String to = String.valueOf(message.get("to"));
				String error = !StandIns.FCM_TOKEN.matcher(to).matches() ? "BAD_REGISTRATION" :
						counts.merge(to, 1, Integer::sum) > rateLimit ? "DEVICE_MESSAGE_RATE_EXCEEDED" : null;
				Map<String, Object> reply = error == null ?
						Map.of("message_type", "ack", "from", to, "message_id", message.get("message_id")) :
						Map.of("message_type", "nack", "from", to, "message_id", message.get("message_id"), "error", error);
				send(writer, "<message><data:gcm xmlns:data='google:mobile:data'>" +
						JsonOutput.toJson(reply).replace("&", "&amp;").replace("<", "&lt;") + "</data:gcm></message>");
			}
		} catch (Exception e) {
			out.println("FCM XMPP connection closed: " + e);
		}
	}

	private static XMLStreamReader openStream(InputStream in, Writer writer, String features) throws Exception {
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
		reader.nextTag();
		send(writer, String.format(HEADER, System.nanoTime(), features));
		return reader;
	}

	/** The text of the next auth or gcm element; null at the end of the stream. */
	private static String text(XMLStreamReader reader) throws Exception {
		while (reader.hasNext()) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT &&
					(reader.getLocalName().equals("auth") || reader.getLocalName().equals("gcm"))) {
				return reader.getElementText();
			} else if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("stream")) {
				return null;
			}
		}
		return null;
	}

	private static void send(Writer writer, String data) throws Exception {
		writer.write(data);
		writer.flush();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4],
			  args.length > 5 ? Integer.parseInt(args[5]) : Integer.MAX_VALUE, System.out);
		Thread.currentThread().join();
	}
}
