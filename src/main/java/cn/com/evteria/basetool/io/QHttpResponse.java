/*
 * Holds one reply's status and body bytes as the send path returns them.
 */
package cn.com.evteria.basetool.io;

public class QHttpResponse {
	/** The body. */
	public byte[] a;
	/** The status. */
	public int c;
}
