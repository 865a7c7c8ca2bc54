/*
 * Runs an in-process JDK HttpServer whose one handler serves three paths. /refresh/token/ counts
 * refreshes and issues numbered tokens, /test/feed accepts only the current validToken, and
 * /test/get records the raw request. Each test sets validToken, sends requests through HttpHelper
 * or XNet, and polls the main looper with await until a listener or the stored user shows the
 * answer. setUp resets the counters and the stored user before every test, while the server and
 * the lordara.server property live for the whole class.
 */
package com.lordara.lordara.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.lordara.libs.net.NetTask;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.XNet;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request answered with -10 refreshes the token and is sent again; after more than five
 * refreshes the next -10 signs the user out. The server runs on this machine, and the app is
 * pointed at it through "lordara.server" before its classes load (own sandbox, see @Config).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lordara.lordara.http")
public class HttpHelperTest {
	private static HttpServer server;
	/**
	 * Counts every /test/feed call, both the first try and each resend after a refresh.
	 */
	private static final AtomicInteger feedHits = new AtomicInteger();
	private static final AtomicInteger refreshHits = new AtomicInteger();
	/** The token /test/feed accepts, replaced by each refresh; null accepts none, ever. */
	private static volatile String validToken;
	/**
	 * The refresh_token the client sent on the latest refresh, so a test can check which stored
	 * value was used.
	 */
	private static volatile String lastRefreshToken;
	/** Method and query of the last /test/get request. */
	private static volatile String lastGet;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system choose a free port; the chosen one is read back once the server
		// runs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String body = scanner.hasNext() ? scanner.next() : "";
				String path = exchange.getRequestURI().getPath();
				// Any other path, such as /test/upload, gets a bare success.
				String answer = "{\"s\":1}";
				if (path.equals("/refresh/token/")) {
					int n = refreshHits.incrementAndGet();
					lastRefreshToken = param(body, "refresh_token");
					// A null validToken stays null, so every feed keeps being refused; otherwise
					// the token just issued becomes the only one accepted, e.g. the second refresh
					// makes new2 valid.
					validToken = validToken == null ? null : "new" + n;
					answer = "{\"s\":1,\"access_token\":{\"key\":\"new" + n + "\"},\"refresh_token\":{\"key\":\"ref" + n + "\"}}";
				} else if (path.equals("/test/get")) {
					lastGet = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body;
				} else if (path.equals("/test/feed")) {
					feedHits.incrementAndGet();
					// The token is read only from the form field tk in the body, so a token sent
					// anywhere else counts as refused.
					boolean ok = validToken != null && validToken.equals(param(body, "tk"));
					answer = ok ? "{\"s\":1,\"m\":\"ok\"}" : "{\"s\":-10,\"m\":\"token\"}";
				}
				byte[] bytes = answer.getBytes("UTF-8");
				// The length given is that of the UTF-8 bytes, not the character count.
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		System.setProperty("lordara.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		// Cleared so that classes run later in the same JVM do not see this server's address.
		System.clearProperty("lordara.server");
	}

	/**
	 * Returns the URL-decoded value of the first name=value pair, or null when the body lacks it;
	 * e.g. for "tk=old&ui=5" and name tk it returns old.
	 */
	private static String param(String body, String name) throws IOException {
		for (String pair : body.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	/**
	 * Set by the listener in post on the main thread; stays null if that listener is never called.
	 */
	private Response answer;

	@Before
	public void setUp() {
		feedHits.set(0);
		refreshHits.set(0);
		answer = null;
		// Every test starts signed in as user 5 with token old and refresh token r0; the refresh
		// test checks that r0 is the value sent.
		User user = new User();
		user.ui = 5;
		user.tk = "old";
		user.refresh_token = "r0";
		SharePrefUtil.getInstance().saveLoginUser(user);
	}

	private void post() throws InterruptedException {
		// Fails fast if HttpHelper picked up a server address other than this server's.
		assertTrue(HttpHelper.SERVER.startsWith("http://127.0.0.1:"));
		new HttpHelper(RuntimeEnvironment.getApplication()).post(Request.getRequset("/test/feed"),
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						answer = response;
					}
				});
	}

	/** Runs the main looper until the check holds or 10 s pass. */
	private void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Idles the main looper each round so that results posted back to the UI thread get
		// delivered; on timeout it just returns and the assertions that follow report the failure.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void eachRequestAndUploadOnOneHelperReachesItsOwnListener() throws Exception {
		// old matches the stored token, so no refresh takes place and each call gets exactly one
		// answer.
		validToken = "old";
		final int[] got = new int[3];
		HttpHelper helper = new HttpHelper(RuntimeEnvironment.getApplication());
		// Three calls, the middle one an upload, share one helper; each counter must reach exactly
		// 1, so an answer routed to the wrong listener shows as something like [2, 0, 1].
		helper.post(Request.getRequset("/test/feed"), counting(got, 0));
		// An empty temp file is enough, because the server answers /test/upload with a plain
		// success.
		File file = File.createTempFile("photo", ".jpg");
		file.deleteOnExit();
		helper.upload(Request.getRequset("/test/upload"), file, counting(got, 1));
		helper.post(Request.getRequset("/test/feed"), counting(got, 2));
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return got[0] + got[1] + got[2] == 3;
			}
		});
		assertEquals("[1, 1, 1]", java.util.Arrays.toString(got));
	}

	@Test
	public void aGetSendsItsParametersInTheQuery() throws Exception {
		final Response[] got = new Response[1];
		// The URL ends with '?' and the parameter comes from addParam; the expected record "GET
		// code=a+b& " shows the space form-encoded as '+', a trailing '&' and an empty body.
		new XNet(HttpHelper.SERVER + "/test/get?").addParam("code", "a b").doGet(new NetTask(RuntimeEnvironment.getApplication()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				got[0] = response;
			}
		});
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return got[0] != null;
			}
		});
		assertEquals("GET code=a+b& ", lastGet);
	}

	private static AbstractHttpListener counting(final int[] got, final int i) {
		return new AbstractHttpListener() {
			@Override
			public void doInUI(Request request, Response response) {
				got[i]++;
			}
		};
	}

	@Test
	public void aRefusedTokenIsRefreshedAndTheRequestSentAgain() throws Exception {
		// An empty string never equals the stored old, so the first feed is refused; being
		// non-null, it becomes new1 on the refresh and the resend succeeds.
		validToken = "";
		post();
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return answer != null;
			}
		});
		assertNotNull(answer);
		assertEquals(1, answer.getSuccess());
		assertEquals(1, refreshHits.get());
		assertEquals("r0", lastRefreshToken);
		// Two feed calls: the refused one and the resend with new1.
		assertEquals(2, feedHits.get());
		User user = SharePrefUtil.getInstance().getLoginUser();
		assertEquals(5, user.ui);
		// The refreshed tokens are written back to preferences and user id 5 is kept.
		assertEquals("new1", user.tk);
		assertEquals("ref1", user.refresh_token);
	}

	@Test
	public void afterSixRefreshesTheNextRefusalSignsOut() throws Exception {
		// Null makes every feed fail and keeps validToken null across all refreshes.
		validToken = null;
		post();
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The sign-out is detected as an empty stored token.
				return TextUtils.isEmpty(SharePrefUtil.getInstance().getLoginUser().tk);
			}
		});
		// Six refreshes each followed by a resend, plus the first call, give seven feeds; the
		// seventh refusal signs the user out instead of refreshing again.
		assertEquals(6, refreshHits.get());
		assertEquals(7, feedHits.get());
		// The listener is never called when the request ends in a sign-out.
		assertEquals(null, answer);
		User user = SharePrefUtil.getInstance().getLoginUser();
		assertEquals(0, user.ui);
		assertTrue(TextUtils.isEmpty(user.tk));
		// The sign-out is seen through the activity the application itself started.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals("com.lordara.lordara.ui.user.LoginActivity", next.getComponent().getClassName());
	}
}
