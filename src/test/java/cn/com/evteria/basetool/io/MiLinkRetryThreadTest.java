/*
 * Runs the MiLink status probe with the JVM proxy pointed first at a LocalServer and then at a
 * dead port, and checks the status the probe logs and the time it reports.
 */
package cn.com.evteria.basetool.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MiLinkRetryThreadTest {
	@After
	public void tearDown() {
		LocalServer.proxyTo(0);
	}

	private static String probe() throws InterruptedException {
		ShadowLog.clear();
		MiLinkRetryThread thread = new MiLinkRetryThread("http://127.0.0.1/game/config");
		thread.start();
		// The join waits at most 20 seconds, and the logs are read whether or not the probe
		// finished.
		thread.join(20000);
		// Joins the first status line logged under SDK-HttpUtils with the first report, giving for
		// example status:1 | reportMilink code=7514 ....
		return ShadowLog.getLogsForTag("SDK-HttpUtils").stream().map(item -> item.msg)
				.filter(msg -> msg.startsWith("test milink network status:")).findFirst().get()
				+ " | " + ShadowLog.getLogsForTag("ReporterUtils").get(0).msg;
	}

	@Test
	public void probeLogsStatusAndReportsTime() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.body = "<p>milink.test</p>";
			LocalServer.proxyTo(server.port());
			String result = probe();
			assertTrue(result, result.startsWith("test milink network status:1 | reportMilink code=7514 "));
			assertFalse(result, result.contains("useTime=100000000"));
			// The probe goes through the proxy to its own status URL with a time query, not to the
			// URL it was given.
			assertTrue(server.requests.get(0).startsWith("GET http://status.example/t.html?time="));
		}

		LocalServer.proxyTo(LocalServer.closedPort());
		// An unreachable proxy gives status 3 and a useTime of 100000000, a value that the
		// reachable case above is asserted not to report.
		assertEquals("test milink network status:3 | reportMilink code=7514 useTime=100000000"
				+ " url=http://127.0.0.1/game/config", probe());
	}
}
