// Stand-in for the app's server (https://www.app-server.example) and its upload host: a small
// working JSON server on loopback, in memory, for tests and for trying the app by hand.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers in the app's envelope: {"s":status,"m":message, ...data keys at the top level}; s 1 is
 * success and -10 an unknown or expired token. Start with {@link #start(int)} (0 = a free port)
 * or main(port).
 */
public final class StubServer implements HttpHandler {
	/** Who may call a route: anyone, anyone (a sent token must be valid), or logged-in users. */
	static final int OPEN = 0, OPT = 1, NEED = 2;

	interface Handler {
		JsonObject handle(Req r) throws Exception;
	}

	/** A failed request: answered as {"s":s,"m":m}. */
	static final class Fail extends RuntimeException {
		final int s;

		Fail(int s, String m) {
			super(m);
			this.s = s;
		}
	}

	/** One request: its parameters (query and body), the caller's user and the server's address. */
	static final class Req {
		final String path, host;
		final Map<String, String> p;
		final Map<String, byte[]> files = new HashMap<>();
		JsonObject me;

		Req(String path, String host, Map<String, String> p) {
			this.path = path;
			this.host = host;
			this.p = p;
		}

		String s(String k) {
			String v = p.get(k);
			return v == null || v.isEmpty() || v.equals("null") ? null : v;
		}

		String s(String k, String def) {
			return s(k) == null ? def : s(k);
		}

		/** A required parameter. */
		String need(String k) {
			if (s(k) == null) {
				throw new Fail(0, "缺少参数" + k);
			}
			return s(k);
		}

		long l(String k, long def) {
			try {
				return s(k) == null ? def : (long) Double.parseDouble(s(k));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		int i(String k, int def) {
			return (int) l(k, def);
		}

		long ui() {
			return Store.num(me, "ui");
		}

		String base() {
			return "http://" + host;
		}
	}

	private static StubServer running;

	final Store store = new Store();
	private final Map<String, Object[]> routes = new HashMap<>();
	private HttpServer http;
	private ExecutorService pool;

	private StubServer() {
		AccountRoutes.install(this);
		ContentRoutes.install(this);
		ActiveRoutes.install(this);
	}

	/** Starts the server on 127.0.0.1 (port 0 = a free port) and returns the port it listens on. */
	public static synchronized int start(int port) throws IOException {
		stop();
		StubServer s = new StubServer();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s);
		s.http.start();
		running = s;
		return port();
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.pool.shutdownNow();
			running = null;
		}
	}

	public static synchronized int port() {
		return running.http.getAddress().getPort();
	}

	/** The base URL to give the app (system property lordara.server). */
	public static String base() {
		return "http://127.0.0.1:" + port();
	}

	/** The running server's store, for tests (lock it while reading). */
	public static synchronized Store store() {
		return running.store;
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server on http://127.0.0.1:" + port + " (run the app with -Dlordara.server=http://127.0.0.1:" + port + ")");
	}

	/** Adds a route under one or more paths (space-separated). */
	void on(int auth, String paths, Handler h) {
		for (String p : paths.split(" ")) {
			routes.put(trim(p), new Object[]{auth, h});
		}
	}

	/** The route installed under a path ({auth, handler}), or null. */
	Object[] route(String path) {
		return routes.get(trim(path));
	}

	private static String trim(String path) {
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/** Builds an object from key/value pairs (lists of objects become arrays). */
	@SuppressWarnings("unchecked")
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v == null ? null : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Collection ? Store.arr((Collection<JsonObject>) v)
					: v instanceof Number ? new JsonPrimitive((Number) v)
					: v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			Req r = new Req(path, host == null ? "127.0.0.1:" + port() : host, new LinkedHashMap<String, String>());
			form(ex.getRequestURI().getRawQuery(), r.p);
			byte[] body = Store.read(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/")) {
				multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
			} else if (body.length > 0 && (type == null || type.contains("urlencoded"))) {
				form(new String(body, StandardCharsets.UTF_8), r.p);
			}
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring(7));
			} else if (r.files.containsKey("file") && (path.equals("/") || path.equals("/file/upload"))) {
				upload(ex, r);
			} else {
				Object[] route = routes.get(trim(path.trim()));
				JsonObject out = route == null ? obj("s", 0, "m", "no such endpoint: " + path) : call(route, r);
				send(ex, route == null ? 404 : 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8", obj("s", 0, "m", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JsonObject call(Object[] route, Req r) throws Exception {
		int auth = (Integer) route[0];
		String tk = r.s("token", r.s("tk"));
		synchronized (store) {
			try {
				if (auth != OPEN && tk != null) {
					r.me = store.userOfToken(tk);
					if (r.me == null) {
						throw new Fail(-10, "登录已失效");
					}
				}
				if (auth == NEED && r.me == null) {
					throw new Fail(-10, "请先登录");
				}
				JsonObject out = ((Handler) route[1]).handle(r);
				out = out == null ? new JsonObject() : out;
				if (!out.has("s")) {
					out.addProperty("s", 1);
				}
				if (!out.has("m")) {
					out.addProperty("m", "");
				}
				return out;
			} catch (Fail f) {
				return obj("s", f.s, "m", f.getMessage());
			}
		}
	}

	/** Stores a file posted the way Qiniu's form upload posts it (token, key, file). */
	private void upload(HttpExchange ex, Req r) throws IOException {
		JsonObject out;
		int code = 200;
		synchronized (store) {
			// The token is accepted only if the store holds it under uploads tokens, and no expiry
			// is checked; a Qiniu upload token is instead verified by its signature over the put
			// policy it carries and is rejected once that policy's deadline has passed.
			JsonObject t = store.find("uptokens", "tk", r.s("token"));
			if (t == null) {
				code = 401;
				out = obj("error", "bad token");
			} else {
				String key = r.s("key", Store.str(t, "fn"));
				byte[] data = r.files.get("file");
				String md5 = ContentRoutes.md5(data);
				store.files.put(key, data);
				store.add("uploads", "id", obj("key", key, "md5", md5, "ui", Store.num(t, "ui"), "size", data.length));
				out = obj("key", key, "hash", md5);
			}
		}
		ex.getResponseHeaders().add("X-Reqid", Long.toHexString(System.nanoTime()));
		send(ex, code, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serveFile(HttpExchange ex, String key) throws IOException {
		byte[] data;
		synchronized (store) {
			data = store.files.get(key);
		}
		String type = key.endsWith(".mp4") ? "video/mp4" : key.endsWith(".png") ? "image/png" : key.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
		send(ex, data == null ? 404 : 200, type, data == null ? new byte[0] : data);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static void form(String text, Map<String, String> into) throws UnsupportedEncodingException {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** Reads multipart/form-data: fields into r.p, file parts into r.files. */
	private static void multipart(byte[] body, String boundary, Req r) {
		byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, mark, 0);
		while (at >= 0) {
			int start = at + mark.length + 2; // skip CRLF after the boundary
			int next = indexOf(body, mark, start);
			if (next < 0 || start >= body.length) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = new byte[Math.max(0, next - 2 - (headEnd + 4))];
			System.arraycopy(body, headEnd + 4, data, 0, data.length);
			String name = attr(head, "name");
			if (name != null) {
				if (attr(head, "filename") != null) {
					r.files.put(name, data);
				} else {
					r.p.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	private static String attr(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + name + "=\"");
		}
		return i < 0 ? null : head.substring(i + name.length() + 3, head.indexOf('"', i + name.length() + 3));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
