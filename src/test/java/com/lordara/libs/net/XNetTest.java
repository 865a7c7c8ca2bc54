/*
 * Exercises XNet against a real local HTTP server under Robolectric: each test sets the body the
 * server will answer, runs an XNet with a cache policy through run, and checks which codes reached
 * the task's callbacks, what the server saw and what the cache holds afterward. Codes seen here:
 * -400 for a network answer given to doInUI, -403 for a cached answer, and -800 for onError. The
 * hit counter and lastRequest show whether the network was used.
 */
package com.lordara.libs.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.lordara.libs.AppContainer;
import com.lordara.libs.net.cache.CacheManager;
import com.lordara.libs.net.cache.CachePolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XNetTest {
	private HttpServer server;
	private String base;
	/**
	 * Counts every request the server handles; tests compare it to prove a policy did or did not
	 * touch the network.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Volatile because the server handles requests on its own thread while the test changes the
	 * reply between runs.
	 */
	private volatile String body = "{\"s\":1}";
	/**
	 * Method plus the raw request body, e.g. "POST k=v%20w", or "GET " with an empty body.
	 */
	private volatile String lastRequest;
	private boolean backgroundCalled;

	/**
	 * Target of the JSON mapping checks; its fields match the keys un and ui in the test payloads.
	 */
	static class Item {
		String un;
		int ui;
	}

	@Before
	public void setUp() throws IOException {
		AppContainer.getInstance().initApplication(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				hits.incrementAndGet();
				InputStream in = exchange.getRequestBody();
				// The \A delimiter makes the Scanner return the whole body as one token; an empty
				// body gives no token and so an empty string.
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				lastRequest = exchange.getRequestMethod() + " " + (scanner.hasNext() ? scanner.next() : "");
				byte[] bytes = body.getBytes("UTF-8");
				// The exact byte length is sent so the client reads a fixed-length reply; every
				// request gets status 200 whatever the body says.
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Runs net, waits for its background work, delivers the main-thread posts; returns [code, response]s. */
	private List<Object[]> run(XNet net, CachePolicy policy) throws Exception {
		final List<Object[]> got = new ArrayList<Object[]>();
		// Reset per run so a test can check that a failed answer skipped doInBackground.
		backgroundCalled = false;
		net.useCache(policy);
		net.doPost(new NetTask(RuntimeEnvironment.getApplication()) {
			@Override
			public void doInBackground(Response response) {
				backgroundCalled = true;
			}

			@Override
			public void doInUI(Response response, Integer transfer) {
				got.add(new Object[] { transfer, response });
			}

			@Override
			public void onError(Response response) {
				// onError results are recorded as -800 so codes() can list them beside the
				// transfer codes from doInUI.
				got.add(new Object[] { -800, response });
			}
		});
		// The background future, if any, is awaited for up to 10 seconds, then the main looper is
		// drained so UI posts land in got before returning.
		if (net.feture != null)
			net.feture.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	private static List<Integer> codes(List<Object[]> got) {
		List<Integer> codes = new ArrayList<Integer>();
		for (Object[] o : got)
			codes.add((Integer) o[0]);
		return codes;
	}

	private static Response last(List<Object[]> got) {
		return (Response) got.get(got.size() - 1)[1];
	}

	private static String cached(String url) {
		return CacheManager.getInstance().get(url, new TreeMap<String, Object>());
	}

	@Test
	public void placeholdersAndParamsFollowXNetRules() {
		// Every occurrence of a placeholder is replaced for a non-null value; a null value leaves
		// <page> as is, and surrounding spaces are trimmed.
		XNet net = new XNet("  http://h/<id>/x/<id>?p=<page>  ");
		net.fixURl("id", 7).fixURl("page", null);
		assertEquals("http://h/7/x/7?p=<page>", net.getUrl());

		TextView text = new TextView(RuntimeEnvironment.getApplication());
		text.setText("first");
		// The TextView's text is read when added, so changing it later does not change the param;
		// keys are trimmed and kept in sorted order.
		net.addParam(" name ", text).addParam("b", "x&y");
		text.setText("second");
		assertEquals("first", net.getParams().get("name"));
		assertEquals(Arrays.asList("b", "name"), new ArrayList<String>(net.getParams().keySet()));
		assertEquals("b=x%26y&name=first&", OkHttpUtil.encodeUrl(net.getParams()));
	}

	@Test
	public void responseReadsEnvelopeListsAndModels() {
		Response r = new Response("{\"s\":1,\"m\":\"ok\",\"users\":[{\"un\":\"a\",\"ui\":3},{\"un\":\"b\"}],"
				+ "\"user\":{\"un\":\"c\"},\"n\":5,\"id\":\"x 9\",\"o\":{\"k\":1}}");
		assertEquals(1, r.getSuccess());
		assertEquals("ok", r.getMsg());
		assertNull(r.getCode());
		List<Item> list = r.listFrom(Item.class, "users");
		assertEquals(2, list.size());
		assertEquals("a", list.get(0).un);
		assertEquals(3, list.get(0).ui);
		assertEquals("c", r.modelFrom(Item.class, "user").un);
		assertEquals(Integer.valueOf(5), r.modelFrom(Integer.class, "n"));
		assertEquals("x 9", r.modelFrom(String.class, "id"));
		assertEquals(1, r.jSONFrom("o").optInt("k"));
		assertNull(r.listFrom(Item.class, "missing"));
		assertNull(r.modelFrom(Item.class, "missing"));
		assertEquals(3, r.listFrom(Item.class, r.jSON(), "users").get(0).ui);

		Response error = new Response("{'s':-2,'m':'没有可用的网络','code':'noNetError'}");
		assertEquals(-2, error.getSuccess());
		assertEquals("没有可用的网络", error.getMsg());
		assertEquals("noNetError", error.getCode());

		// Non-JSON text has no JSON form and success 0, but plain still returns it unchanged.
		Response text = new Response("not json");
		assertNull(text.jSON());
		assertEquals(0, text.getSuccess());
		assertEquals("not json", text.plain());
	}

	@Test
	public void netOnlyPostsAndStoresSuccessesButNeverReadsThem() throws Exception {
		String url = base + "/a";
		body = "{\"s\":1,\"v\":\"one\"}";
		// With parameters the request is a POST with a URL-encoded body, and the stored cache key
		// includes those parameters.
		List<Object[]> got = run(new XNet(url).addParam("k", "v w"), CachePolicy.POLICY_NET_ONLY);
		assertEquals(Arrays.asList(-400), codes(got));
		assertEquals("POST k=v%20w", lastRequest);
		assertEquals(body, CacheManager.getInstance().get(url, new TreeMap<String, Object>(
				java.util.Collections.<String, Object>singletonMap("k", "v w"))));

		body = "{\"s\":1,\"v\":\"two\"}";
		got = run(new XNet(url), CachePolicy.POLICY_NET_ONLY);
		assertEquals("two", JSONUtil.getString(last(got).jSON(), "v"));
		// Without parameters the same XNet sends GET with an empty body.
		assertEquals("GET ", lastRequest);
		assertEquals(2, hits.get());

		// a failed answer (s != 1) reaches the task but is not stored
		body = "{\"s\":0,\"m\":\"bad\"}";
		got = run(new XNet(base + "/b"), CachePolicy.POLICY_NET_ONLY);
		assertEquals(Arrays.asList(-400), codes(got));
		assertEquals(0, last(got).getSuccess());
		assertNull(cached(base + "/b"));
	}

	@Test
	public void cacheFirstPoliciesDeliverCacheAs403() throws Exception {
		String url = base + "/c";
		String old = "{\"s\":1,\"v\":\"cached\"}";
		body = "{\"s\":1,\"v\":\"fresh\"}";
		CacheManager.getInstance().creata(url, new TreeMap<String, Object>(), old);

		List<Object[]> got = run(new XNet(url), CachePolicy.POLICY_CACHE_ELSE_NET);
		// A cache hit under cache-else-net and cache-only is delivered once as -403, and the
		// server stays at zero hits.
		assertEquals(Arrays.asList(-403), codes(got));
		assertEquals(true, last(got).isCache());
		got = run(new XNet(url), CachePolicy.POLICY_CACHE_ONLY);
		assertEquals(Arrays.asList(-403), codes(got));
		assertEquals(0, hits.get());

		got = run(new XNet(url), CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
		// Before-and-after-net delivers the cached answer first, then the network one, and stores
		// the fresh body.
		assertEquals(Arrays.asList(-403, -400), codes(got));
		assertEquals("fresh", JSONUtil.getString(last(got).jSON(), "v"));
		assertEquals(body, cached(url));

		// the refresh only updates the cache
		CacheManager.getInstance().creata(url, new TreeMap<String, Object>(), old);
		got = run(new XNet(url), CachePolicy.POLICY_CACHE_ANDREFRESH);
		assertEquals(Arrays.asList(-403), codes(got));
		// Refresh makes a second server hit and updates the cache, but the task only hears the
		// cached -403.
		assertEquals(2, hits.get());
		assertEquals(body, cached(url));

		// a miss goes to the network
		got = run(new XNet(base + "/d"), CachePolicy.POLICY_CACHE_ELSE_NET);
		assertEquals(Arrays.asList(-400), codes(got));
		assertEquals(false, last(got).isCache());
	}

	@Test
	public void errorsArriveAs800WithTheirCode() throws Exception {
		body = "{\"s\":0,\"m\":\"参数错误\",\"code\":\"paramError\"}";
		List<Object[]> got = run(new XNet(base + "/e"), CachePolicy.POLICY_NET_ONLY);
		assertEquals(Arrays.asList(-800), codes(got));
		assertEquals("paramError", last(got).getCode());
		assertEquals("参数错误", last(got).getMsg());
		// An error answer reaches onError only; doInBackground is skipped and nothing is cached.
		assertFalse(backgroundCalled);
		assertNull(cached(base + "/e"));

		// a server that cannot be reached: cache first when there is one
		server.stop(0);
		String url = base + "/f";
		got = run(new XNet(url), CachePolicy.POLICY_ON_NET_ERROR);
		assertEquals(Arrays.asList(-800), codes(got));
		assertEquals("netError", last(got).getCode());
		CacheManager.getInstance().creata(url, new TreeMap<String, Object>(), "{\"s\":1,\"v\":\"kept\"}");
		got = run(new XNet(url), CachePolicy.POLICY_ON_NET_ERROR);
		// With the server stopped and a cache entry present, the cached answer comes first as
		// -403, then onError with code netErrorButCache.
		assertEquals(Arrays.asList(-403, -800), codes(got));
		assertEquals("kept", JSONUtil.getString(((Response) got.get(0)[1]).jSON(), "v"));
		assertEquals("netErrorButCache", last(got).getCode());
	}

	@Test
	public void noNetworkGivesNoNetErrorAfterAnyCache() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		String url = base + "/g";
		List<Object[]> got = run(new XNet(url), CachePolicy.POLICY_NOCACHE);
		assertEquals(Arrays.asList(-800), codes(got));
		assertEquals("noNetError", last(got).getCode());

		CacheManager.getInstance().creata(url, new TreeMap<String, Object>(), "{\"s\":1}");
		got = run(new XNet(url), CachePolicy.POLICY_ON_NET_ERROR);
		assertEquals(Arrays.asList(-403, -800), codes(got));
		// Success -2 and zero hits show the offline check stops the request before the network is
		// tried.
		assertEquals(-2, last(got).getSuccess());
		assertEquals(0, hits.get());
	}
}
