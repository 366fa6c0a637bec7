/*
 * Stand-in SSO server: a plain OAuth2 / OpenID Connect authorization server with a small user and role API,
 * for running SSOFilter on this machine. It is not the real SSO server. JDK only; it listens on 127.0.0.1.
 * Start: java stubs/SSOServer.java [port=9090] [access token lifetime in seconds=3600] [data file=stubs/sso-server-data.txt]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;

public class SSOServer {

	static String issuer;
	static PrivateKey privateKey;
	static long lifetime;
	static final Map<String, String[]> clients = new LinkedHashMap<>();
	static final Map<String, String[]> users = new LinkedHashMap<>();
	static final List<String[]> roles = new ArrayList<>();
	// code, access token or refresh token -> {client code, username, expiry in ms}
	static final Map<String, String[]> codes = new HashMap<>(), accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		lifetime = args.length > 1 ? Long.parseLong(args[1]) : 3600;
		StringBuilder key = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(args.length > 2 ? args[2] : "stubs/sso-server-data.txt"))) {
			String[] f = line.split("\\|");
			if (line.startsWith("#") || line.startsWith("-----")) {
				continue;
			} else if (f.length == 1) {
				key.append(line.trim());
			} else if (f[0].equals("issuer")) {
				issuer = f[1];
			} else if (f[0].equals("client")) {
				clients.put(f[1], f);
			} else if (f[0].equals("role")) {
				roles.add(f);
			} else if (f[0].equals("user")) {
				users.put(f[2], f);
			}
		}
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.toString())));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/authorize", SSOServer::authorize);
		server.createContext("/oauth/token", SSOServer::token);
		server.createContext("/api", SSOServer::api);
		server.createContext("/logout", ex -> send(ex, 200, "text/html", "<p>You are signed out.</p>"));
		server.start();
		System.out.println("Stand-in SSO server on http://127.0.0.1:" + port);
	}

	static synchronized void authorize(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		String username = p.getOrDefault("username", "");
		if (!users.containsKey(username)) {
			StringBuilder form = new StringBuilder("<form method=\"get\">");
			if (!username.isEmpty()) {
				form.append("<p>Unknown user ").append(html(username)).append("</p>");
			}
			for (String name : new String[] {"response_type", "client_id", "redirect_uri", "scope", "state"}) {
				form.append("<input type=\"hidden\" name=\"" + name + "\" value=\"" + html(p.getOrDefault(name, "")) + "\">");
			}
			send(ex, 200, "text/html", form.append("Username: <input name=\"username\"> <button>Sign in</button></form>").toString());
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new String[] {p.get("client_id"), username, "0"});
		String redirectUri = p.get("redirect_uri");
		ex.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
				+ "&state=" + URLEncoder.encode(p.getOrDefault("state", ""), "UTF-8") + "&sid=" + UUID.randomUUID());
		send(ex, 302, "text/plain", "");
	}

	static synchronized void token(HttpExchange ex) throws IOException {
		// The token request's parameters, the client secret among them, come in the form body only
		Map<String, String> p = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] client = clients.get(p.getOrDefault("client_id", ""));
		if (client == null || !client[2].equals(p.get("client_secret"))) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_client\"}");
			return;
		}
		boolean isCode = "authorization_code".equals(p.get("grant_type"));
		String[] grant = isCode ? codes.remove(p.getOrDefault("code", ""))
				: "refresh_token".equals(p.get("grant_type")) ? refreshTokens.get(p.getOrDefault("refresh_token", "")) : null;
		if (grant == null || !grant[0].equals(client[1])) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		refreshTokens.remove(p.get("refresh_token"));
		String accessToken = UUID.randomUUID().toString(), refreshToken = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		accessTokens.put(accessToken, new String[] {client[1], grant[1], String.valueOf(now + lifetime * 1000)});
		refreshTokens.put(refreshToken, grant);
		String json = "{\"access_token\":" + q(accessToken) + ",\"refresh_token\":" + q(refreshToken)
				+ ",\"token_type\":\"Bearer\",\"expires_in\":" + lifetime;
		if (isCode) {
			json += ",\"id_token\":" + q(idToken(client, grant[1], now / 1000));
		}
		send(ex, 200, "application/json", json + "}");
	}

	static String idToken(String[] client, String username, long now) throws IOException {
		String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\"}";
		String payload = "{\"iss\":" + q(issuer) + ",\"sub\":" + q(username) + ",\"aud\":[" + q(client[4]) + "," + q(client[5])
				+ "],\"iat\":" + now + ",\"exp\":" + (now + lifetime) + "}";
		try {
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(privateKey);
			signer.update((base64Url(header) + "." + base64Url(payload)).getBytes(StandardCharsets.UTF_8));
			// Oltu's token reader takes only standard Base64 in the header and payload parts
			return base64(header) + "." + base64(payload) + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static synchronized void api(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		String[] token = accessTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
		if (token == null || Long.parseLong(token[2]) < System.currentTimeMillis()) {
			send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
			return;
		}
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/role")) {
			StringJoiner json = new StringJoiner(",", "[", "]");
			for (String[] role : roles) {
				if (role[1].equals(p.get("clientCd"))) {
					json.add("{\"roleCd\":" + q(role[2]) + ",\"roleName\":" + q(role[3]) + "}");
				}
			}
			send(ex, 200, "application/json", json.toString());
			return;
		}
		String[] user = users.get(path.endsWith("/profile") ? token[1] : p.getOrDefault("username", ""));
		if (user == null) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
			return;
		}
		StringJoiner apps = new StringJoiner(",", "[", "]");
		for (String clientCd : user[8].split(",")) {
			String[] c = clients.get(clientCd);
			apps.add("{\"tblClientApplication\":{\"clientCd\":" + q(c[1]) + ",\"clientName\":" + q(c[3]) + ",\"clientHostname\":" + q(c[4])
					+ ",\"clientIpAddress\":" + q(c[5]) + ",\"clientHomeUrl\":" + q(c[6]) + "}}");
		}
		send(ex, 200, "application/json", "{\"userId\":" + user[1] + ",\"username\":" + q(user[2])
				+ ",\"tblUserDetails\":{\"firstName\":" + q(user[3]) + ",\"lastName\":" + q(user[4]) + ",\"email\":" + q(user[5])
				+ "},\"tblFranchiseeDetails\":{\"franchiseeCd\":" + q(user[6]) + ",\"franchiseeName\":" + q(user[7])
				+ "},\"tblUserApplicationDetails\":" + apps + "}");
	}

	static Map<String, String> params(String query) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return p;
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String base64Url(String s) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
