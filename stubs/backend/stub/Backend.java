// Stand-in for the app's backend (all of its hosts: see stubs/hosts), written for
// the tests and the start command. It keeps users, sessions and each area's state in memory, starts
// from stubs/backend/seed.json, and listens on 127.0.0.1 port 80 (http) and 443 (https).
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
	public interface Route {
		/** Returns the reply: a String is sent as it is, a byte[] as a file, anything else as JSON. */
		Object handle(Req req) throws Exception;
	}

	/** One request: its path, its query and form fields, uploaded files and headers. */
	public static class Req {
		public String method, path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, List<String>> headers = new HashMap<String, List<String>>();

		public String get(String name) {
			return params.get(name);
		}

		public int getInt(String name, int def) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}
	}

	public static class User {
		public int uid;
		public String mobile, password, nickname, headimgurl;
		public boolean agent;
		public User(int uid, String mobile, String password) {
			this.uid = uid;
			this.mobile = mobile;
			this.password = password;
			this.nickname = mobile.substring(0, 3) + "****" + mobile.substring(7);
			this.headimgurl = "";
		}
	}

	public static final Gson GSON = new GsonBuilder().serializeNulls().create();
	private static Backend instance;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, Route> prefixRoutes = new LinkedHashMap<String, Route>();

	public JsonObject seed;
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, User> sessions = new HashMap<String, User>();
	public final Map<String, User> wapSessions = new HashMap<String, User>();
	/** The last SMS code sent to each number (no SMS gateway: read by tests and the log). */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** The paths asked for over plain http (read by tests). */
	public final List<String> cleartext = new ArrayList<String>();
	/** Each area's state, made anew by reset(). */
	public final Map<Class<?>, Object> areas = new HashMap<Class<?>, Object>();
	private int nextUid = 1000;

	/** Starts the stand-in once per JVM, listening on 127.0.0.1:80 and :443. */
	public static synchronized Backend start() throws Exception {
		if (instance == null) {
			Backend b = new Backend();
			b.reset();
			b.listen();
			instance = b;
		}
		return instance;
	}

	public static Backend get() {
		return instance;
	}

	/** Forgets all state and starts again from the seed file. */
	public synchronized void reset() throws Exception {
		String file = System.getProperty("stub.seed", "stubs/backend/seed.json");
		InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		seed = JsonParser.parseReader(in).getAsJsonObject();
		in.close();
		users.clear();
		sessions.clear();
		wapSessions.clear();
		smsCodes.clear();
		cleartext.clear();
		routes.clear();
		prefixRoutes.clear();
		areas.clear();
		nextUid = 1000;
		for (com.google.gson.JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = addUser(o.get("mobile").getAsString(), o.get("password").getAsString());
			if (o.has("nickname")) {
				u.nickname = o.get("nickname").getAsString();
			}
			u.agent = o.has("agent") && o.get("agent").getAsBoolean();
		}
		areas.put(AccountApi.class, new AccountApi(this));
		areas.put(HomeApi.class, new HomeApi(this));
		areas.put(FindApi.class, new FindApi(this));
		areas.put(MineApi.class, new MineApi(this));
		areas.put(PolicyApi.class, new PolicyApi(this));
		areas.put(RecommendApi.class, new RecommendApi(this));
		areas.put(TopicApi.class, new TopicApi(this));
		areas.put(HealthApi.class, new HealthApi(this));
		// Every picture the seed names is this one placeholder, kept beside the seed file.
		final byte[] picture = Files.readAllBytes(new File(file).getParentFile().toPath().resolve("placeholder.png"));
		prefixRoute("/static/", new Route() {
			@Override
			public Object handle(Req req) {
				return req.path.endsWith(".jpg") || req.path.endsWith(".png") ? picture : fail(404, "not found");
			}
		});
	}

	@SuppressWarnings("unchecked")
	public <T> T area(Class<T> type) {
		return (T) areas.get(type);
	}

	public void route(String path, Route route) {
		routes.put(path, route);
	}

	/** A route for every path that starts with the prefix (such as /api2/personal/policydetail/). */
	public void prefixRoute(String prefix, Route route) {
		prefixRoutes.put(prefix, route);
	}

	public synchronized User addUser(String mobile, String password) {
		User u = new User(nextUid++, mobile, password);
		users.put(mobile, u);
		return u;
	}

	/** Opens a session for the user and returns the log-in fields the app stores. */
	public synchronized Map<String, Object> login(User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		String wapsid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u);
		wapSessions.put(wapsid, u);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("sid", sid);
		data.put("wapsid", wapsid);
		data.put("uid", u.uid);
		data.put("nickname", u.nickname);
		data.put("headimgurl", u.headimgurl);
		return data;
	}

	/** The user of the request's live sid, or null. */
	public synchronized User user(Req req) {
		String sid = req.get("sid");
		return sid == null ? null : sessions.get(sid);
	}

	public synchronized void logout(String sid) {
		User u = sessions.remove(sid);
		if (u != null) {
			wapSessions.values().remove(u);
		}
	}

	public static Map<String, Object> ok(Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", 0);
		m.put("message", "ok");
		m.put("data", data);
		return m;
	}

	public static Map<String, Object> fail(int code, String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", code);
		m.put("message", message);
		m.put("data", null);
		return m;
	}

	private void listen() throws Exception {
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				serve(ex);
			}
		};
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", handler);
		http.start();
		servers.add(http);
		String ks = System.getProperty("stub.keystore", "target/stub-server.jks");
		KeyStore store = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(ks);
		store.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.start();
		servers.add(https);
	}

	private void serve(HttpExchange ex) {
		try {
			Req req = parse(ex);
			Route route;
			synchronized (this) {
				// Only plain-http exchanges are recorded, so a test can read cleartext to see
				// which paths went over port 80.
				if (!(ex instanceof HttpsExchange)) {
					cleartext.add(req.path);
				}
				route = routes.get(req.path);
				if (route == null) {
					// The loop does not stop at the first hit, so when several prefixes match, the
					// last one in insertion order wins.
					for (Map.Entry<String, Route> e : prefixRoutes.entrySet()) {
						if (req.path.startsWith(e.getKey())) {
							route = e.getValue();
						}
					}
				}
			}
			Object reply;
			int status = 200;
			if (route == null) {
				status = 404;
				reply = "not found";
			} else {
				// Every handler runs under the Backend lock, so requests are handled one at a time
				// and handlers share the maps without locks of their own.
				synchronized (this) {
					reply = route.handle(req);
				}
			}
			byte[] body;
			if (reply instanceof byte[]) {
				body = (byte[]) reply;
				ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
			} else if (reply instanceof String) {
				body = ((String) reply).getBytes("UTF-8");
				ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			} else {
				body = GSON.toJson(reply).getBytes("UTF-8");
				ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			}
			// Each cookie in its own header, its value starting with NAME=, as the app reads them.
			ex.getResponseHeaders().add("Set-Cookie", "SERVERID=" + serverId(req));
			ex.getResponseHeaders().add("Set-Cookie", "laravel_session=" + UUID.randomUUID().toString().replace("-", ""));
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + UUID.randomUUID().toString().replace("-", ""));
			ex.sendResponseHeaders(status, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static String serverId(Req req) {
		// The cookie depends only on the path: hashCode % 4 lies in -3..3, and Math.abs turns that
		// into stub0 to stub3.
		return "stub" + Math.abs(req.path.hashCode() % 4);
	}

	private static Req parse(HttpExchange ex) throws Exception {
		Req req = new Req();
		req.method = ex.getRequestMethod();
		req.path = ex.getRequestURI().getPath();
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
			req.headers.put(h.getKey().toLowerCase(), h.getValue());
		}
		parseForm(ex.getRequestURI().getRawQuery(), req.params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), req);
		} else if (body.length > 0) {
			parseForm(new String(body, "UTF-8"), req.params);
		}
		return req;
	}

	private static void parseForm(String s, Map<String, String> into) throws Exception {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req req) throws Exception {
		// ISO-8859-1 maps each byte to one char and back, so file bytes survive the split; text
		// fields are then decoded again as UTF-8.
		String text = new String(body, "ISO-8859-1");
		for (String part : text.split("--" + boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			int n = head.indexOf("name=\"");
			if (n < 0) {
				continue;
			}
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			if (head.contains("filename=\"")) {
				req.files.put(name, content.getBytes("ISO-8859-1"));
			} else {
				req.params.put(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
