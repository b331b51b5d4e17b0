/*
 * Runs HttpUtils.testMilinkNetworkStatus for the URL given at construction on its own thread; a
 * caller that needs the result joins it.
 */
package cn.com.evteria.basetool.io;

/** Probes the MiLink network status after a transfer reply that could not be used. */
public class MiLinkRetryThread extends Thread {
	private final String url;

	public MiLinkRetryThread(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		HttpUtils.testMilinkNetworkStatus(url);
	}
}
