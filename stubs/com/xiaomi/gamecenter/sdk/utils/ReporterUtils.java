// Stand-in for the stats-report service, which cannot be had here: each report is written to
// the Android log under the tag ReporterUtils.
package com.xiaomi.gamecenter.sdk.utils;

import android.util.Log;

public final class ReporterUtils {
	private static final ReporterUtils INSTANCE = new ReporterUtils();

	public static ReporterUtils getInstance() {
		return INSTANCE;
	}

	public void reportMilink(long useTime, int code, String url) {
		Log.i("ReporterUtils", "reportMilink code=" + code + " useTime=" + useTime + " url=" + url);
	}
}
