/*
 * Drives HttpUtils.sendRequest through the MiLink path: the channel stub performs transfers over
 * HTTP to a LocalServer, and ReporterUtils codes are read back from the log. setUp resets the
 * static needOnlyUseHttp flag and the singleton's client, because both outlive a test. Within each
 * test the steps depend on their order: a plain request logs the channel in, after which a URL
 * that has a command goes through the transfer, or, when that fails, over HTTP if h allows it.
 */
package cn.com.evteria.basetool.io;

import static cn.com.evteria.basetool.io.HttpUtilsTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.evteria.basetool.utils.Pair;

import com.mi.milink.sdk.client.MiLinkChannelClient;
import com.xiaomi.gamecenter.sdk.milink.MiLinkManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MiLinkTest {
	// The HTTP path rejoins lines with "\n"; the MiLink transfer hands the body on as it came.
	private static final String OVER_HTTP = "hello\n";
	private static final String OVER_MILINK = "hello";

	private final Context context = RuntimeEnvironment.getApplication();
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
		resetMiLink();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private static void resetMiLink() {
		MiLinkManager.needOnlyUseHttp = false;
		MiLinkManager.getInstance().miLinkChannelClient = new MiLinkChannelClient();
	}

	private QHttpRequest commandRequest(boolean h) {
		// /game/config has a command, so these requests go to MiLink first; the query is ignored
		// in the lookup.
		QHttpRequest request = request(server.url("/game/config?v=2"));
		request.h = h;
		return request;
	}

	private static String body(QHttpResponse response) {
		return new String(response.a, StandardCharsets.UTF_8);
	}

	/**
	 * The trailing space stops code=753 from matching a logged code=7538.
	 */
	private static boolean reported(int code) {
		return ShadowLog.getLogsForTag("ReporterUtils").stream()
				.anyMatch(item -> item.msg.contains("code=" + code + " "));
	}

	@Test
	public void transferCarriesRequestOnceLoggedIn() {
		// A URL with no command goes over HTTP and starts the channel.
		assertEquals(OVER_HTTP, body(HttpUtils.sendRequest(context, request(server.url("/plain")))));
		assertTrue(MiLinkManager.getInstance().isMilinkLogined());

		QHttpRequest request = commandRequest(false);
		request.b = "a=1".getBytes(StandardCharsets.UTF_8);
		request.e = "text/plain";
		request.c = Collections.singletonList(new Pair<String, String>("X-Token", "t1"));
		QHttpResponse response = HttpUtils.sendRequest(context, request);

		assertEquals(200, response.c);
		assertEquals(OVER_MILINK, body(response));
		// The /plain request was index 0; the transfer reaches the server with its query kept.
		assertEquals("POST /game/config?v=2", server.requests.get(1));
		assertEquals("a=1", server.lastBody);
		assertEquals("text/plain", server.lastHeaders.getFirst("Content-Type"));
		assertEquals("t1", server.lastHeaders.getFirst("X-Token"));
		// A successful transfer reports 7538.
		assertTrue(reported(7538));
	}

	@Test
	public void failedAttemptsFallBackOnlyWhenAllowed() {
		// Not logged in: the attempt starts the channel and fails.
		assertNull(HttpUtils.sendRequest(context, commandRequest(false)));
		// The server received nothing, so the failed attempt sent no transfer, and with h false
		// there was no HTTP try either.
		assertTrue(server.requests.isEmpty());
		assertTrue(MiLinkManager.getInstance().isMilinkLogined());
		assertTrue(MiLinkManager.needOnlyUseHttp);

		// The reset brings back a logged-out client and a cleared flag, so this h request fails
		// MiLink again and falls back to HTTP, reporting 7540.
		resetMiLink();
		assertEquals(OVER_HTTP, body(HttpUtils.sendRequest(context, commandRequest(true))));
		assertTrue(reported(7540));

		// Logged in, but the transfer cannot reach the URL: 515, then HTTP.
		MiLinkManager.needOnlyUseHttp = false;
		// The transfer's request is cut off, so the stub answers 515; that dropped request and the
		// HTTP retry bring the count to 3.
		server.dropNext = 1;
		assertEquals(OVER_HTTP, body(HttpUtils.sendRequest(context, commandRequest(true))));
		assertTrue(reported(7534));
		assertEquals(3, server.requests.size());

		// After a failure, h requests skip MiLink; others still take it.
		assertTrue(MiLinkManager.needOnlyUseHttp);
		// With the flag set, an h request goes straight to HTTP as the fourth request.
		assertEquals(OVER_HTTP, body(HttpUtils.sendRequest(context, commandRequest(true))));
		server.status = 404;
		// Without h the request still takes MiLink, and the 404 it gets back gives null; that
		// makes 5 requests in all.
		assertNull(HttpUtils.sendRequest(context, commandRequest(false)));
		assertTrue(reported(7511));
		assertEquals(5, server.requests.size());
	}
}
