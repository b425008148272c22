// Stand-in for Google's FCM HTTP v1 API and its OAuth token endpoint, outside servers. It is given the
// service account: it checks the signed assertion against the account's key, issues access tokens,
// checks them on each send, refuses what FCM refuses (a malformed token, an unregistered one) and
// prints each message it accepts. Plain HTTP on a local port.
// Usage: FcmStandIn <port> <service-account.json> [unregistered tokens, comma separated]
package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FcmStandIn {

	public static HttpServer start(int port, String serviceAccount, Set<String> unregistered, PrintStream out)
			throws Exception {
		Map<String, Object> account = (Map<String, Object>) new JsonSlurper().parseText(serviceAccount);
		RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.getMimeDecoder().decode(((String) account.get("private_key")).replaceAll("-----[A-Z ]+-----", ""))));
		RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
		Set<String> tokens = ConcurrentHashMap.newKeySet();
		AtomicInteger messages = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/token", exchange -> {
			Map<String, String> form = new ConcurrentHashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] parts = pair.split("=", 2);
				form.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
			}
			try {
				JWT.require(Algorithm.RSA256(publicKey, null))
						.withIssuer((String) account.get("client_email"))
						.withAudience((String) account.get("token_uri"))
						.withClaim("scope", "https://www.googleapis.com/auth/firebase.messaging")
						.build()
						.verify(form.getOrDefault("assertion", ""));
			} catch (JWTVerificationException e) {
				respond(exchange, 400, Map.of("error", "invalid_grant", "error_description", e.getMessage()));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			respond(exchange, 200, Map.of("access_token", token, "expires_in", 3600, "token_type", "Bearer"));
		});
		server.createContext("/v1/projects/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			if (!tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
				error(exchange, 401, "UNAUTHENTICATED", null);
			} else if (!exchange.getRequestURI().getPath().equals("/v1/projects/" + account.get("project_id") + "/messages:send")) {
				error(exchange, 403, "PERMISSION_DENIED", null);
			} else {
				Map<String, Object> message = (Map<String, Object>) ((Map<String, Object>) new JsonSlurper().parseText(body)).get("message");
				String token = String.valueOf(message.get("token"));
				if (!StandIns.FCM_TOKEN.matcher(token).matches()) {
					error(exchange, 400, "INVALID_ARGUMENT", "INVALID_ARGUMENT");
				} else if (unregistered.contains(token)) {
					error(exchange, 404, "NOT_FOUND", "UNREGISTERED");
				} else {
					String name = "projects/" + account.get("project_id") + "/messages/" + messages.incrementAndGet();
					out.println("FCM accepted " + name + ": " + JsonOutput.toJson(message));
					respond(exchange, 200, Map.of("name", name));
				}
			}
		});
		server.start();
		return server;
	}

	private static void error(HttpExchange exchange, int code, String status, String errorCode) throws IOException {
		Map<String, Object> error = errorCode == null ? Map.of("code", code, "status", status) :
				Map.of("code", code, "status", status, "details",
					   List.of(Map.of("@type", "type.googleapis.com/google.firebase.fcm.v1.FcmError", "errorCode", errorCode)));
		respond(exchange, code, Map.of("error", error));
	}

	private static void respond(HttpExchange exchange, int status, Map<String, Object> json) throws IOException {
		byte[] body = JsonOutput.toJson(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Files.readString(Path.of(args[1])),
			  Set.of(args.length > 2 ? args[2].split(",") : new String[0]), System.out);
	}
}
