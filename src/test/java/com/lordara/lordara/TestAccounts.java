package com.lordara.lordara;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordara.libs.net.XNet;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.model.User;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

/**
 * For job tests that start behind the login: registers a phone on the backend stand-in (SMS
 * code, then a password), logs in as the app does (/user/login/bp) and stores the user the way
 * LoginFragment does, so the screens run as a signed-in user.
 */
public final class TestAccounts {

	private TestAccounts() {
	}

	/** Signs in as the user of this phone, registering it first when the server does not know it. */
	public static User signIn(String phone) throws Exception {
		if (StubServer.store().userByPhone(phone) == null) {
			post("/user/reg/check", "p", phone);
			post("/user/reg/reg", "p", phone, "vc", StubServer.store().smsCode(phone));
			post("/user/info/add", "p", phone, "pw", "secret1");
		}
		JsonObject answer = post("/user/login/bp", "p", phone, "pw", "secret1");
		User user = new Gson().fromJson(answer.get("user"), User.class);
		user.tk = answer.get("tk").getAsString();
		SharePrefUtil.getInstance().saveLoginUser(user);
		return user;
	}

	/** Posts a form to the backend stand-in and returns its answer. */
	public static JsonObject post(String path, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.base() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JsonParser().parse(s.hasNext() ? s.next() : "{}").getAsJsonObject();
		}
	}

	/**
	 * Waits (10 s at most) until the app's network pool has been idle twice in a row, running
	 * the main looper meanwhile, so the answers a test asked for reach its own screens.
	 */
	public static void settle() throws Exception {
		Field field = XNet.class.getDeclaredField("executorService");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
		for (int i = 0, quiet = 0; pool != null && i < 200 && quiet < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		}
	}

	/** The bytes the backend stand-in holds at url (an upload's /files/ address), or null. */
	public static byte[] uploaded(String url) {
		String prefix = StubServer.base() + "/files/";
		synchronized (StubServer.store()) {
			return url.startsWith(prefix) ? StubServer.store().files.get(url.substring(prefix.length())) : null;
		}
	}
}
