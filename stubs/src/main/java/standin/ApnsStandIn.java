// Stand-in for Apple's push notification service (APNs), an outside server: HTTPS on a local port with
// the certificate of a keytool keystore. It refuses what APNs refuses (a malformed or foreign device
// token, a missing provider token or certificate), answers 503 to the first "busy" requests, and
// prints each notification it accepts.
// Usage: ApnsStandIn <port> <keystore.p12> <password> <name> [foreign tokens, comma separated] [busy]
package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ApnsStandIn {

	public static HttpsServer start(int port, String keystore, String password, String name, Set<String> foreignTokens,
									int busy, PrintStream out) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandIns.sslContext(keystore, password)) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				parameters.setWantClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		AtomicInteger busyLeft = new AtomicInteger(busy);
		server.createContext("/3/device/", exchange -> {
			String token = exchange.getRequestURI().getPath().substring("/3/device/".length());
			String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (busyLeft.getAndDecrement() > 0) {
				refuse(exchange, 503, "ServiceUnavailable");
				return;
			}
			String auth = exchange.getRequestHeaders().getFirst("authorization");
			String sender;
			if (auth != null) {
				try {
					DecodedJWT jwt = JWT.decode(auth.replaceFirst("^bearer ", ""));
					sender = "key " + jwt.getKeyId() + " of team " + jwt.getIssuer();
				} catch (JWTDecodeException e) {
					refuse(exchange, 403, "InvalidProviderToken");
					return;
				}
			} else {
				try {
					sender = "certificate " + ((X509Certificate) ((HttpsExchange) exchange).getSSLSession()
							.getPeerCertificates()[0]).getSubjectX500Principal().getName();
				} catch (SSLPeerUnverifiedException e) {
					refuse(exchange, 403, "MissingProviderToken");
					return;
				}
			}
			if (!token.matches("[0-9a-fA-F]{64}") || foreignTokens.contains(token)) {
				refuse(exchange, 400, "BadDeviceToken");
				return;
			}
			out.println("APNs " + name + " accepted for " + token + " from " + sender + ", push type " +
								exchange.getRequestHeaders().getFirst("apns-push-type") + ", topic " +
								exchange.getRequestHeaders().getFirst("apns-topic") + ", priority " +
								exchange.getRequestHeaders().getFirst("apns-priority") + ": " + payload);
			String id = exchange.getRequestHeaders().getFirst("apns-id");
			exchange.getResponseHeaders().add("apns-id", id == null ? UUID.randomUUID().toString() : id);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void refuse(HttpExchange exchange, int status, String reason) throws IOException {
		byte[] body = ("{\"reason\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3],
			  Set.of(args.length > 4 ? args[4].split(",") : new String[0]),
			  args.length > 5 ? Integer.parseInt(args[5]) : 0, System.out);
	}
}
