/*
 * Writes messages to the Android log: e always under BaseTool, d under BaseTool and c under the
 * caller's tag, only while a is set.
 */
package cn.com.evteria.basetool.log;

import android.util.Log;

public final class Logger {
	private static final String TAG = "BaseTool";

	/** Debug switch: while it is off, d and c write nothing. */
	public static boolean a = false;

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void d(String msg) {
		if (a)
			Log.d(TAG, msg);
	}

	public static void c(String tag, String msg) {
		if (a)
			Log.d(tag, msg);
	}
}
