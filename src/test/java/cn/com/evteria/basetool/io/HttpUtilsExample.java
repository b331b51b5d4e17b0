/*
 * Runs HttpUtils from the command line under Robolectric, setting the shadow network from -D
 * properties before any send. Each url is sent through sendRequest with the same body, header and
 * h, and the result is printed: either the status and body, or null together with lastErrorCode.
 * With probe set, a MiLinkRetryThread is started and joined for each url instead, so its logs are
 * complete before the next url.
 */
package cn.com.evteria.basetool.io;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.com.evteria.basetool.utils.Pair;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app: sends the request that -D properties describe through HttpUtils and prints
 * the answer. url (several, comma-separated, are sent in order in one run), body (makes it a
 * POST), contentType, header (Name:Value), h (MiLink may fall back to HTTP), network (mobile,
 * wifi, disconnected or none) and apn (the mobile network's APN). With -Dprobe=true it runs the
 * MiLink status probe for each url instead.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsExample {
	@Test
	public void send() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String network = System.getProperty("network", "mobile");
		String apn = System.getProperty("apn");
		if (apn != null && (apn.equalsIgnoreCase("ctwap") || System.getProperty("http.proxyHost") == null))
			throw new IllegalArgumentException("an APN needs -Dhttp.proxyHost/-Dhttp.proxyPort at a local"
					+ " server; ctwap, whose proxy is fixed, is not run here");
		// none removes the active network entirely, which SystemConfig reports as having no
		// network.
		if (network.equals("none")) {
			shadowOf(manager).setActiveNetworkInfo(null);
		} else {
			// Every value other than wifi and none is treated as mobile, and disconnected keeps a
			// network that is present but not connected.
			HttpUtilsTest.setNetwork(context, network.equals("wifi") ? ConnectivityManager.TYPE_WIFI
					: ConnectivityManager.TYPE_MOBILE, apn, !network.equals("disconnected"));
		}
		// url is required: without it getProperty gives null and split throws a
		// NullPointerException.
		for (String url : System.getProperty("url").split(",")) {
			if (Boolean.getBoolean("probe")) {
				MiLinkRetryThread probe = new MiLinkRetryThread(url);
				probe.start();
				probe.join();
				continue;
			}
			QHttpRequest request = HttpUtilsTest.request(url);
			if (System.getProperty("body") != null)
				request.b = System.getProperty("body").getBytes(StandardCharsets.UTF_8);
			request.e = System.getProperty("contentType", "text/plain");
			String header = System.getProperty("header");
			if (header != null)
				request.c = Collections.singletonList(new Pair<String, String>(
						header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1)));
			request.h = Boolean.getBoolean("h");
			QHttpResponse response = HttpUtils.sendRequest(context, request);
			if (response == null) {
				System.out.println(url + " -> null, lastErrorCode " + HttpUtils.lastErrorCode);
			} else {
				System.out.println(url + " -> status " + response.c + "\n"
						+ new String(response.a, StandardCharsets.UTF_8));
			}
		}
	}
}
