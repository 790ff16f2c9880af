// Stand-in for Twitter's service, which can't be reached here: a small HTTP server on 127.0.0.1
// with the OAuth 1.0a steps and the two REST 1.1 calls that twitter4j 3.0.6 makes for the app
// (verify_credentials and update_with_media). Tokens and verifiers are checked, not signatures;
// uploaded images are kept. pointTwitter4jHere() sets twitter4j's own URL properties.
package twitterservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterService {

	private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	private final String screenName;
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private final List<byte[]> uploadedImages = new ArrayList<byte[]>();
	private int lastId;

	/** Starts the service on a free port of 127.0.0.1 for the account with this screen name. */
	public TwitterService(String screenName) throws IOException {
		this.screenName = screenName;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authenticate", this::authenticate);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/account/verify_credentials.json", this::verifyCredentials);
		server.createContext("/1.1/statuses/update_with_media.json", this::updateWithMedia);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void pointTwitter4jHere() {
		System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl() + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authenticationURL", baseUrl() + "/oauth/authenticate");
		System.setProperty("twitter4j.oauth.authorizationURL", baseUrl() + "/oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl() + "/oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", baseUrl() + "/1.1/");
	}

	public synchronized List<byte[]> getUploadedImages() {
		return new ArrayList<byte[]>(uploadedImages);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String newId(String prefix) {
		return prefix + (++lastId);
	}

	private void requestToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParameters(exchange);
		if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
			refuse(exchange);
			return;
		}
		String token = newId("request-");
		callbacks.put(token, oauth.get("oauth_callback"));
		// The secret is the token with "-secret" appended, whereas Twitter issues a separate
		// secret of its own.
		answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token + "-secret&oauth_callback_confirmed=true");
	}

	private void authenticate(HttpExchange exchange) throws IOException {
		String token = query(exchange).get("oauth_token");
		String callback = token == null ? null : callbacks.get(token);
		if (callback == null) {
			refuse(exchange);
			return;
		}
		String verifier = newId("verifier-");
		verifiers.put(token, verifier);
		// The stub redirects straight back to the callback with a new verifier. Twitter first
		// shows a sign-in page where the user must grant access.
		exchange.getResponseHeaders().set("Location",
				callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
		answer(exchange, 302, "");
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParameters(exchange);
		String token = oauth.get("oauth_token");
		String verifier = oauth.get("oauth_verifier");
		if (token == null || verifier == null || !verifier.equals(verifiers.remove(token))) {
			refuse(exchange);
			return;
		}
		callbacks.remove(token);
		String accessToken = newId("access-");
		accessTokens.put(accessToken, screenName);
		// user_id is always 1 here, while Twitter answers the signed-in account's own id.
		answer(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + accessToken + "-secret&user_id=1&screen_name=" + screenName);
	}

	private void verifyCredentials(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			refuse(exchange);
			return;
		}
		answer(exchange, 200, userJson());
	}

	private void updateWithMedia(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			refuse(exchange);
			return;
		}
		byte[] image = multipartPart(exchange, "media[]");
		if (image == null || image.length == 0) {
			answer(exchange, 400, "{\"errors\":[{\"message\":\"Missing or invalid url parameter\",\"code\":195}]}");
			return;
		}
		synchronized (this) {
			uploadedImages.add(image);
		}
		String id = newId("");
		String createdAt = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new java.util.Date());
		// The status text is always empty here, unlike Twitter, which echoes the posted text in
		// its answer.
		answer(exchange, 200, "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"\",\"created_at\":\"" + createdAt + "\",\"user\":" + userJson() + "}");
	}

	private String userJson() {
		return "{\"id\":1,\"id_str\":\"1\",\"name\":\"" + screenName + "\",\"screen_name\":\"" + screenName + "\"}";
	}

	private boolean authorized(HttpExchange exchange) throws IOException {
		String token = oauthParameters(exchange).get("oauth_token");
		return token != null && accessTokens.containsKey(token);
	}

	/** The OAuth parameters of the Authorization header, with those of a form body. */
	private static Map<String, String> oauthParameters(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parameters);
		}
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher matcher = OAUTH_PARAMETER.matcher(header);
			while (matcher.find()) {
				parameters.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			decode(query, parameters);
		}
		return parameters;
	}

	private static void decode(String form, Map<String, String> parameters) {
		for (String pair : form.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			parameters.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** The content of the multipart/form-data part with the given name, or null. */
	private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (type == null || !type.contains("boundary=")) {
			return null;
		}
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] disposition = ("name=\"" + name + "\"").getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, disposition, 0);
		if (start < 0) {
			return null;
		}
		start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
		int end = indexOf(body, boundary, start) - 2;
		return start < 4 || end < start ? null : Arrays.copyOfRange(body, start, end);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		answer(exchange, 401, "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getRequestBody().readAllBytes();
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		exchange.close();
	}
}
