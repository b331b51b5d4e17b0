/*
 * Answers questions about the device's active network by reading ConnectivityManager's active
 * NetworkInfo again on every call, with nothing cached. The APN checks compare the network's extra
 * info, ignoring case, against fixed names, and a is true when either the cmwap check or the
 * uniwap/3gwap check is. No check looks at the network type, so a Wi-Fi network that reports one
 * of these names also matches.
 */
package cn.com.evteria.basetool.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Facts about the active network; each is false when there is no active network. */
public final class SystemConfig {
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	private static boolean apnIs(Context context, String... apns) {
		NetworkInfo info = activeNetwork(context);
		if (info == null)
			return false;
		for (String apn : apns) {
			// A network with no extra info matches no name, because equalsIgnoreCase on null gives
			// false.
			if (apn.equalsIgnoreCase(info.getExtraInfo()))
				return true;
		}
		return false;
	}

	/** Whether the APN is one of the 10.0.0.172 gateway, which needs X-Online-Host. */
	public static boolean a(Context context) {
		return c(context) || d(context);
	}

	/** Whether the APN is ctwap, whose HTTP proxy is 10.0.0.200. */
	public static boolean b(Context context) {
		return apnIs(context, "ctwap");
	}

	public static boolean c(Context context) {
		return apnIs(context, "cmwap");
	}

	public static boolean d(Context context) {
		return apnIs(context, "uniwap", "3gwap");
	}

	/** Whether there is an active network and it is connected. */
	public static boolean e(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}
}
