/*
 * Holds the single MiLink channel client and builds HTTP transfers for it. sendSyncHttpTransfer
 * turns a QHttpRequest into a protobuf RequestInfo, wraps it in a packet tagged with the URL's
 * command and blocks on the client for up to the request's read timeout. needOnlyUseHttp is
 * process-wide state that outlives any one request, so tests reset it.
 */
package com.xiaomi.gamecenter.sdk.milink;

import com.google.protobuf.ByteString;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.MiLinkChannelClient;

import org.xiaomi.gamecenter.milink.msg.HttpTransfer;

import cn.com.evteria.basetool.io.QHttpRequest;
import cn.com.evteria.basetool.utils.Pair;

public final class MiLinkManager {
	/** Set after a failed MiLink attempt: requests that allow HTTP then go straight to it. */
	public static boolean needOnlyUseHttp = false;

	private static final MiLinkManager INSTANCE = new MiLinkManager();

	public MiLinkChannelClient miLinkChannelClient = new MiLinkChannelClient();

	public static MiLinkManager getInstance() {
		return INSTANCE;
	}

	public boolean isMilinkLogined() {
		return miLinkChannelClient.isLogined();
	}

	/** Sends the request as an HTTP transfer under the URL's command and waits for the reply, or null. */
	public PacketData sendSyncHttpTransfer(String url, QHttpRequest request, boolean flag) {
		// An empty body counts the same as a null one: the request becomes a GET, with no body and
		// no Content-Type.
		boolean post = request.b != null && request.b.length > 0;
		HttpTransfer.RequestInfo.Builder info = HttpTransfer.RequestInfo.newBuilder()
				.setUrl(url).setMethod(post ? "POST" : "GET");
		if (post) {
			if (request.e != null)
				info.putHeaders("Content-Type", request.e);
			info.setBody(ByteString.copyFrom(request.b));
		}
		// The pairs are put after Content-Type, so a pair named exactly Content-Type replaces it
		// in the header map.
		if (request.c != null) {
			for (Pair<String, String> pair : request.c)
				info.putHeaders(pair.getKey(), pair.getValue());
		}
		PacketData packet = new PacketData();
		// A URL with no table entry leaves the packet's command null.
		packet.setCommand(MiLinkCommand.a(url));
		packet.setData(info.build().toByteArray());
		return miLinkChannelClient.sendSync(packet, request.d());
	}
}
