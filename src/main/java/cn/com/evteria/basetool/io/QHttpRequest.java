/*
 * Carries one outgoing request's URL, body, headers, Content-Type and MiLink fallback flag;
 * MiLinkManager reads them to build a transfer, and d() supplies how long it waits.
 */
package cn.com.evteria.basetool.io;

import java.util.List;

import cn.com.evteria.basetool.utils.Pair;

public class QHttpRequest {
	/** The URL. */
	public String a;
	/** The body: a non-empty one makes the request a POST. */
	public byte[] b;
	/** Header pairs, set after the library's own headers. */
	public List<Pair<String, String>> c;
	/** The Content-Type of the body. */
	public String e;
	/** Whether a failed MiLink attempt may fall back to HTTP. */
	public boolean h;

	/**
	 * Nothing shown changes it, so every request waits up to 15 seconds.
	 */
	private int readTimeout = 15000;

	/** The read timeout in milliseconds. */
	public int d() {
		return readTimeout;
	}
}
