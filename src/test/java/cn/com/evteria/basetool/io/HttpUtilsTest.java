/*
 * Checks HttpUtils.sendRequest against a LocalServer under Robolectric: a plain GET and POST, the
 * lastErrorCode for each kind of failure, and the WAP gateway rewrite. Each test gets a fresh
 * server. The static helpers request and setNetwork are shared with HttpUtilsExample and
 * MiLinkTest; setNetwork replaces the shadow ConnectivityManager's active network, which
 * SystemConfig reads.
 */
package cn.com.evteria.basetool.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.evteria.basetool.utils.Pair;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		// The proxy is cleared even in tests that never set it, since system properties outlive
		// the test and would redirect the next test's requests.
		LocalServer.proxyTo(0);
		server.close();
	}

	static QHttpRequest request(String url) {
		QHttpRequest request = new QHttpRequest();
		request.a = url;
		return request;
	}

	static void setNetwork(Context context, int type, String apn, boolean connected) {
		// The connected flag chooses the State, so false gives a network that exists but is not
		// connected, which is the case that expects error 60.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
				0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The APN goes into extra info, where SystemConfig compares it ignoring case; null means
		// no APN.
		shadowOf(info).setExtraInfo(apn);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
	}

	@Test
	public void getReturnsStatusAndBody() {
		QHttpResponse response = HttpUtils.sendRequest(context, request(server.url("/get?x=1")));

		assertEquals(200, response.c);
		// LocalServer answers hello with no newline; the trailing newline comes from the HTTP read
		// path.
		assertEquals("hello\n", new String(response.a, StandardCharsets.UTF_8));
		assertEquals("GET /get?x=1", server.requests.get(0));
	}

	@Test
	public void postSendsBodyContentTypeAndHeaderPairs() {
		QHttpRequest request = request(server.url("/post"));
		request.b = "a=1".getBytes(StandardCharsets.UTF_8);
		request.e = "application/x-www-form-urlencoded";
		request.c = Collections.singletonList(new Pair<String, String>("X-Token", "t1"));

		QHttpResponse response = HttpUtils.sendRequest(context, request);

		assertEquals(200, response.c);
		assertEquals("POST /post", server.requests.get(0));
		assertEquals("a=1", server.lastBody);
		assertEquals("application/x-www-form-urlencoded", server.lastHeaders.getFirst("Content-Type"));
		assertEquals("t1", server.lastHeaders.getFirst("X-Token"));
	}

	@Test
	public void failuresReportTheirReason() throws Exception {
		server.status = 404;
		assertNull(HttpUtils.sendRequest(context, request(server.url("/missing"))));
		assertEquals(404, HttpUtils.lastErrorCode);

		// A port that was just bound and then closed refuses the connection, which is reported as
		// 56.
		assertNull(HttpUtils.sendRequest(context,
				request("http://127.0.0.1:" + LocalServer.closedPort() + "/")));
		assertEquals(56, HttpUtils.lastErrorCode);

		// A string with no scheme fails before any connection is made, which is reported as 58.
		assertNull(HttpUtils.sendRequest(context, request("not a url")));
		assertEquals(58, HttpUtils.lastErrorCode);

		// The network is changed only after the URL cases, so those run on Robolectric's default
		// network; a disconnected network gives 60, and no network at all gives 59.
		setNetwork(context, ConnectivityManager.TYPE_MOBILE, null, false);
		assertNull(HttpUtils.sendRequest(context, request(server.url("/"))));
		assertEquals(60, HttpUtils.lastErrorCode);

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertNull(HttpUtils.sendRequest(context, request(server.url("/"))));
		assertEquals(59, HttpUtils.lastErrorCode);
	}

	@Test
	public void wapGatewayGetsRewrittenUrlAndOriginalHostButNotOnWifi() {
		// The local server stands in for the 10.0.0.172 gateway through the JVM's proxy setting.
		LocalServer.proxyTo(server.port());
		// The uppercase CMWAP still matches, because the APN check ignores case.
		setNetwork(context, ConnectivityManager.TYPE_MOBILE, "CMWAP", true);

		assertEquals(200, HttpUtils.sendRequest(context, request("http://origin.example:81/p%2Fx?q=a%26b")).c);
		assertEquals("GET http://10.0.0.172:81/p%2Fx?q=a%26b", server.requests.get(0));
		// The host that was replaced travels in X-Online-Host, without its port.
		assertEquals("origin.example", server.lastHeaders.getFirst("X-Online-Host"));

		setNetwork(context, ConnectivityManager.TYPE_WIFI, "uniwap", true);
		assertEquals(200, HttpUtils.sendRequest(context, request(server.url("/wifi"))).c);
		assertEquals("GET /wifi", server.requests.get(1));
	}
}
