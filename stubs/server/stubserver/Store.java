// Stand-in for the app's server (https://www.app-server.example): the in-memory store behind it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One generic store: a list of JSON objects per collection, each collection with its own id key
 * and ids given out from one counter per collection. Data the app never creates comes from
 * /seed.json on the class path. Callers lock the store while they work on it.
 */
public final class Store {
	/** How long an access token lives. */
	public static long tokenTtlMs = 2 * 60 * 60 * 1000L;

	private final Map<String, List<JsonObject>> cols = new HashMap<>();
	private final Map<String, Long> counters = new HashMap<>();
	/** Uploaded files by key. */
	public final Map<String, byte[]> files = new HashMap<>();
	/** Plain seed values that are not collections (e.g. label limits). */
	public final JsonObject config = new JsonObject();
	private final Random random = new SecureRandom();

	public Store() {
		InputStream in = Store.class.getResourceAsStream("/seed.json");
		if (in == null) {
			return;
		}
		JsonObject seed = JsonParser.parseString(fillTimes(new String(read(in), StandardCharsets.UTF_8))).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			if (e.getValue().isJsonArray()) {
				List<JsonObject> list = all(e.getKey());
				for (JsonElement item : e.getValue().getAsJsonArray()) {
					list.add(item.getAsJsonObject());
				}
			} else {
				config.add(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Seed times are written relative to the start: ${month} is the current yyyy-MM, "${s:+N}" and
	 * "${ms:+N}" (quotes included) become the number now plus N days, in seconds or milliseconds.
	 */
	static String fillTimes(String text) {
		long now = System.currentTimeMillis();
		text = text.replace("${month}", new SimpleDateFormat("yyyy-MM").format(new Date(now)));
		Matcher m = Pattern.compile("\"?\\$\\{(s|ms):([+-]?\\d+)}\"?").matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			long t = now + Long.parseLong(m.group(2).replace("+", "")) * 86400000L;
			m.appendReplacement(out, String.valueOf(m.group(1).equals("s") ? t / 1000 : t));
		}
		m.appendTail(out);
		return out.toString();
	}

	// ---- collections

	/** The live list of a collection (created empty on first use). */
	public List<JsonObject> all(String col) {
		List<JsonObject> list = cols.get(col);
		if (list == null) {
			list = new ArrayList<>();
			cols.put(col, list);
		}
		return list;
	}

	/** Adds o, giving it the next id under key (one more than any id the collection holds). */
	public JsonObject add(String col, String key, JsonObject o) {
		long max = counters.containsKey(col) ? counters.get(col) : 0;
		for (JsonObject x : all(col)) {
			max = Math.max(max, num(x, key));
		}
		counters.put(col, max + 1);
		o.addProperty(key, max + 1);
		all(col).add(o);
		return o;
	}

	public JsonObject find(String col, String key, Object value) {
		for (JsonObject o : all(col)) {
			if (same(o.get(key), value)) {
				return o;
			}
		}
		return null;
	}

	/** Objects whose fields equal the given key/value pairs. */
	public List<JsonObject> where(String col, Object... kv) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : all(col)) {
			boolean ok = true;
			for (int i = 0; i < kv.length && ok; i += 2) {
				ok = same(o.get((String) kv[i]), kv[i + 1]);
			}
			if (ok) {
				out.add(o);
			}
		}
		return out;
	}

	public void remove(String col, Collection<JsonObject> gone) {
		all(col).removeAll(gone);
	}

	// ---- users, codes and tokens

	public JsonObject user(Object ui) {
		return find("users", "ui", ui);
	}

	public JsonObject userByPhone(String p) {
		return p == null ? null : find("users", "p", p);
	}

	/** The last SMS code sent to this phone, whatever form the app sent the number in. */
	public synchronized String smsCode(String phone) {
		JsonObject o = lastCode(phone);
		return o == null ? null : str(o, "code");
	}

	JsonObject lastCode(String phone) {
		JsonObject last = null;
		for (JsonObject o : all("sms")) {
			if (same(o.get("phone"), phone) || same(o.get("phone"), coded(phone))) {
				last = o;
			}
		}
		return last;
	}

	/** The form LoginHelper sends a number in when it asks for a code: hex of twice the number. */
	static String coded(String phone) {
		try {
			return Long.toHexString(Long.parseLong(phone) * 2);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	JsonObject sendCode(String phone, String purpose) {
		JsonObject o = new JsonObject();
		o.addProperty("phone", phone);
		o.addProperty("purpose", purpose);
		o.addProperty("code", String.format("%04d", random.nextInt(10000)));
		o.addProperty("time", System.currentTimeMillis());
		return add("sms", "id", o);
	}

	/** Checks a code sent for purpose (by either phone form); a matching code is used up. */
	boolean useCode(String phone, String purpose, String code) {
		JsonObject o = lastCode(phone);
		if (o == null || !purpose.equals(str(o, "purpose")) || !str(o, "code").equals(code)
				|| System.currentTimeMillis() - num(o, "time") > 30 * 60 * 1000L) {
			return false;
		}
		all("sms").remove(o);
		return true;
	}

	String secret() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	/** A new access and refresh token pair for the user. */
	public JsonObject issue(JsonObject user) {
		JsonObject t = new JsonObject();
		t.addProperty("tk", secret());
		t.addProperty("rt", secret());
		t.addProperty("ui", num(user, "ui"));
		t.addProperty("exp", System.currentTimeMillis() + tokenTtlMs);
		all("tokens").add(t);
		return t;
	}

	/** The user an access token belongs to, or null when it is unknown or expired. */
	public JsonObject userOfToken(String tk) {
		JsonObject t = find("tokens", "tk", tk);
		return t == null || num(t, "exp") < System.currentTimeMillis() ? null : user(num(t, "ui"));
	}

	/** Makes an access token expire now (it can still be refreshed with its refresh token). */
	public synchronized void expire(String tk) {
		JsonObject t = find("tokens", "tk", tk);
		if (t != null) {
			t.addProperty("exp", 0);
		}
	}

	static String hash(String pw) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(pw.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- JSON helpers

	static boolean same(JsonElement e, Object v) {
		return e != null && !e.isJsonNull() && v != null && text(e.isJsonPrimitive() ? e.getAsString() : e.toString()).equals(text(v));
	}

	/** Numbers compare by value: 3, 3.0 and "3" are the same id. */
	private static String text(Object v) {
		String s = String.valueOf(v);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? text(e.getAsString()) : e.toString();
	}

	static long num(JsonObject o, String k) {
		try {
			return (long) Double.parseDouble(str(o, k));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static JsonArray arr(Collection<JsonObject> list) {
		JsonArray a = new JsonArray();
		for (JsonObject o : list) {
			a.add(o);
		}
		return a;
	}

	/** Parses JSON text the app sent; plain text stays a string. */
	static JsonElement json(String s) {
		if (s == null) {
			return JsonNull.INSTANCE;
		}
		try {
			return JsonParser.parseString(s);
		} catch (RuntimeException e) {
			return new JsonPrimitive(s);
		}
	}

	/** Ids sent as "1,2,3" or as a JSON array. */
	static List<String> ids(String s) {
		List<String> out = new ArrayList<>();
		if (s == null || s.trim().isEmpty()) {
			return out;
		}
		if (s.trim().startsWith("[")) {
			for (JsonElement e : JsonParser.parseString(s).getAsJsonArray()) {
				out.add(text(e.getAsString()));
			}
		} else {
			for (String p : s.split(",")) {
				if (!p.trim().isEmpty()) {
					out.add(text(p.trim()));
				}
			}
		}
		return out;
	}

	static Comparator<JsonObject> newest(final String key) {
		return new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(num(b, key), num(a, key));
			}
		};
	}

	/**
	 * One page of a list shown newest first: with no cursor the first items, with direction 1
	 * the items after (older than) the cursor id, with direction 0 the ones before (newer).
	 */
	static List<JsonObject> cursor(List<JsonObject> list, String key, long from, int direction, int size) {
		List<JsonObject> sorted = new ArrayList<>(list);
		sorted.sort(newest(key));
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : sorted) {
			long v = num(o, key);
			if (out.size() < size && (from <= 0 || (direction == 0 ? v > from : v < from))) {
				out.add(o);
			}
		}
		return out;
	}

	/** Page (from 1) of a list. */
	static List<JsonObject> page(List<JsonObject> list, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		return from >= list.size() ? new ArrayList<JsonObject>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
	}

	static int maxPage(int count, int size) {
		return Math.max(1, (count + size - 1) / size);
	}

	static byte[] read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
