/*
 * start launches a daemon thread that loops in run. open connects, authenticates and binds; next
 * and read then turn each stanza into an Element, and nack replies go to the provider. writer is
 * non-null only while a bound session is up, and sends and the closing tag synchronize on it so
 * stanzas do not interleave. Provider callbacks go to whichever provider is set at that moment.
 */
package telnolor.push.fcm;

import groovy.json.JsonSlurper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import telnolor.jaxmpp.core.client.exceptions.JaxmppException;
import telnolor.xml.Element;
import telnolor.xml.XMLUtils;

/**
 * One XMPP connection to FCM: TLS, SASL PLAIN as {@code <senderId>@fcm.googleapis.com} with the server
 * key, then gcm messages out and acks and nacks in. A lost connection is opened again; a refused one
 * is not. The system property {@value #ADDRESS_PROPERTY} holds the production and pre-production
 * addresses (host:port), comma separated.
 */
public class FcmConnection {

	public static final String ADDRESS_PROPERTY = "fcm-xmpp-address";
	private static final String DEFAULT_ADDRESS = "fcm-xmpp.googleapis.com:5235,fcm-xmpp.googleapis.com:5236";
	private static final String STREAM_HEADER = "<stream:stream to='fcm.googleapis.com' version='1.0' " +
			"xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
	private static final Logger log = Logger.getLogger(FcmConnection.class.getCanonicalName());
	/**
	 * Milliseconds to wait before reconnecting.
	 */
	private static final long RECONNECT_DELAY = 2000;

	private final String serverKey;
	private final String senderId;
	private final boolean preprod;
	/**
	 * These fields are shared between the connection thread and callers. Readers copy a field to a
	 * local first, so a concurrent reset to null cannot fall between the check and the use.
	 */
	private volatile FcmProvider provider;
	private volatile boolean running = false;
	private volatile SSLSocket socket;
	private volatile Writer writer;

	public FcmConnection(String serverKey, String senderId, boolean preprod) {
		this.serverKey = serverKey;
		this.senderId = senderId;
		this.preprod = preprod;
	}

	public void setProvider(FcmProvider provider) {
		this.provider = provider;
	}

	public void start() {
		running = true;
		Thread thread = new Thread(this::run, "fcm-connection-" + senderId);
		// A daemon thread, so it does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		// Clearing running first lets run leave its loop once the socket closes, and makes the
		// resulting read failure log at FINEST.
		running = false;
		Writer writer = this.writer;
		if (writer != null) {
			try {
				synchronized (writer) {
					// Errors while closing the stream are ignored, because the socket is closed
					// right after.
					write(writer, "</stream:stream>");
				}
			} catch (IOException ignored) {
			}
		}
		closeSocket();
	}

	public boolean isConnected() {
		return running && writer != null;
	}

	public void sendNotification(String payload) throws JaxmppException {
		Writer writer = this.writer;
		// Fails at once when no session is bound; nothing is queued for a later connection.
		if (writer == null) {
			throw new JaxmppException("Not connected to FCM");
		}
		try {
			synchronized (writer) {
				writer.write("<message id='" + UUID.randomUUID() + "'><gcm xmlns='google:mobile:data'>" +
									 XMLUtils.escape(payload) + "</gcm></message>");
				writer.flush();
			}
		} catch (IOException e) {
			throw new JaxmppException("Could not send notification to FCM", e);
		}
	}

	private void run() {
		while (running) {
			boolean connected = false;
			try {
				XMLStreamReader reader = open();
				// Set only after open returns, so the provider hears disconnected only after it
				// heard connected.
				connected = true;
				tellProvider(p -> p.connected(this));
				Element element;
				// next returns null at the server's closing stream tag, which ends this session
				// and leads to a reconnect.
				while ((element = next(reader)) != null) {
					Element gcm = element.getChild("gcm", null);
					// Only stanzas with a gcm child holding text are handled; other stanzas are
					// read and dropped.
					if (gcm != null && gcm.getCData() != null) {
						processReply((Map<String, Object>) new JsonSlurper().parseText(gcm.getCData()));
					}
				}
			} catch (AuthenticationException e) {
				log.log(Level.SEVERE, "FCM refused sender " + senderId + ": " + e.getMessage());
				// A refused login would fail again on retry, so the loop stops for good.
				running = false;
			} catch (Exception e) {
				// While running, a loss is logged as a warning. After stop, the expected socket
				// error is logged at FINEST.
				log.log(running ? Level.WARNING : Level.FINEST, "FCM connection lost", e);
			} finally {
				// Cleared before the socket closes, so senders get "Not connected" instead of
				// writing to a dead socket.
				writer = null;
				closeSocket();
				if (connected) {
					tellProvider(p -> p.disconnected(this));
				}
			}
			if (running) {
				try {
					// An interrupt during the wait ends the loop.
					Thread.sleep(RECONNECT_DELAY);
				} catch (InterruptedException e) {
					running = false;
				}
			}
		}
	}

	private void tellProvider(Consumer<FcmProvider> action) {
		FcmProvider provider = this.provider;
		if (provider != null) {
			action.accept(provider);
		}
	}

	private void processReply(Map<String, Object> reply) {
		// Only nacks are acted on. BAD_REGISTRATION and DEVICE_UNREGISTERED make the provider drop
		// the device named in from, and any other error is reported as a failed push.
		if ("nack".equals(reply.get("message_type"))) {
			String error = String.valueOf(reply.get("error"));
			if ("BAD_REGISTRATION".equals(error) || "DEVICE_UNREGISTERED".equals(error)) {
				tellProvider(p -> p.unregisterDevice((String) reply.get("from")));
			} else {
				tellProvider(p -> p.pushNotificationFailed(error));
			}
		}
	}

	private XMLStreamReader open() throws IOException, XMLStreamException, AuthenticationException {
		// Entry 1 is pre-production and entry 0 production, each as host:port. For example,
		// fcm-xmpp.googleapis.com:5236 gives that host and port 5236.
		String[] address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS).split(",")[preprod ? 1 : 0].trim()
				.split(":");
		socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(address[0], Integer.parseInt(address[1]));
		SSLParameters parameters = socket.getSSLParameters();
		// HTTPS endpoint identification makes the TLS handshake check the server certificate
		// against the host name.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(parameters);
		Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		InputStream in = socket.getInputStream();

		XMLStreamReader reader = openStream(out, in);
		// SASL PLAIN: an empty authorization identity, then the sender JID and the server key,
		// separated by NUL.
		String credentials = "\0" + senderId + "@fcm.googleapis.com\0" + serverKey;
		write(out, "<auth mechanism='PLAIN' xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" +
				Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)) + "</auth>");
		Element result = next(reader);
		// Anything but success, including a closed stream that yields null, raises
		// AuthenticationException, which run treats as final.
		if (result == null || !"success".equals(result.getName())) {
			throw new AuthenticationException(String.valueOf(result));
		}
		// XMPP requires a new stream after SASL success, so a new header is written and a new
		// reader is made.
		reader = openStream(out, in);
		write(out, "<iq type='set' id='bind-1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
		Element bind = next(reader);
		if (bind == null || !"result".equals(bind.getAttributeStaticStr("type"))) {
			throw new IOException("Binding failed: " + bind);
		}
		// Published only after binding succeeds, which is what lets isConnected and
		// sendNotification see a usable session.
		writer = out;
		return reader;
	}

	/**
	 * Opens the stream and reads the server's features.
	 */
	private static XMLStreamReader openStream(Writer out, InputStream in) throws IOException, XMLStreamException {
		write(out, STREAM_HEADER);
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
		// nextTag moves to the server's stream start tag, so the following next returns the
		// stream's first child.
		reader.nextTag();
		Element features = next(reader);
		if (features == null || !"features".equals(features.getName())) {
			throw new IOException("No stream features");
		}
		return reader;
	}

	private static void write(Writer out, String data) throws IOException {
		out.write(data);
		out.flush();
	}

	/**
	 * The next child of the stream, or null when the stream ends.
	 */
	public static Element next(XMLStreamReader reader) throws XMLStreamException {
		// Works at the stream's top level. A start tag returns the whole child through read, an
		// end tag there is the closing stream tag and gives null, and text between stanzas is
		// skipped.
		while (reader.hasNext()) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				return read(reader);
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				return null;
			}
		}
		return null;
	}

	private static Element read(XMLStreamReader reader) throws XMLStreamException {
		// Recursive. It keeps attributes by local name only, nests child elements, and joins all
		// direct text of the element into one CData, which is dropped when it is only whitespace.
		Element element = new Element(reader.getLocalName());
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			element.setAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				element.addChild(read(reader));
			} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
				text.append(reader.getText());
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				if (!text.toString().isBlank()) {
					element.setCData(text.toString());
				}
				return element;
			}
		}
	}

	private void closeSocket() {
		try {
			// The socket is null before the first open.
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * Separates a login refusal from I/O errors, so run can stop instead of reconnecting.
	 */
	private static class AuthenticationException extends Exception {

		AuthenticationException(String message) {
			super(message);
		}
	}
}
