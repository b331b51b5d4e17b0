// Stand-in for the MiLink SDK's channel client and the MiLink server behind it, which cannot be
// had here. Logging in is immediate, and an HTTP transfer is done in-process: the request is
// decoded and made over HTTP, and its status and body are answered as the server would.
package com.mi.milink.sdk.client;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.mi.milink.sdk.aidl.PacketData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.xiaomi.gamecenter.milink.msg.HttpTransfer;

public class MiLinkChannelClient {
	private static final String TAG = "MiLinkChannelClient";
	private static final int BUSI_CODE_UNREACHABLE = 515;

	private volatile boolean logined;

	public void initUseChannelMode() {
		logined = true;
	}

	public boolean isLogined() {
		return logined;
	}

	/** Answers an HTTP transfer packet: busiCode 0 with a ResponseInfo, or 515 and no data. */
	public PacketData sendSync(PacketData packet, int timeoutMillis) {
		PacketData reply = new PacketData();
		reply.setCommand(packet.getCommand());
		try {
			HttpTransfer.RequestInfo info = HttpTransfer.RequestInfo.parseFrom(packet.getData());
			HttpURLConnection conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			conn.setRequestMethod(info.getMethod());
			for (Map.Entry<String, String> header : info.getHeadersMap().entrySet())
				conn.setRequestProperty(header.getKey(), header.getValue());
			if (info.hasBody()) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					info.getBody().writeTo(out);
				}
			}
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] body = new byte[0];
			if (in != null) {
				try (InputStream stream = in) {
					body = stream.readAllBytes();
				}
			}
			reply.setData(HttpTransfer.ResponseInfo.newBuilder().setCode(code)
					.setBodyBytes(ByteString.copyFrom(body)).build().toByteArray());
		} catch (IOException e) {
			Log.e(TAG, packet.getCommand() + " transfer failed: " + e);
			reply.setBusiCode(BUSI_CODE_UNREACHABLE);
		}
		return reply;
	}
}
