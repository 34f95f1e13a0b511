/*
 * All four methods share the AirLog tag and the same threshold test; with levelCode starting at 0,
 * any level of 0 or more is logged and negative levels are dropped.
 */
package com.mivino.applibrary.util;

import android.util.Log;

/**
 * Leveled logging: a message reaches android.util.Log only when its level is at least levelCode.
 */
public class AirLog {
	private static final String TAG = "AirLog";

	/**
	 * Public and mutable, so raising it at run time, for example to 3, silences calls with levels
	 * 0 to 2.
	 */
	public static int levelCode = ConfigurationFile.AIRLOG_LEVEL_CODE;

	public static void Log_i(String message, int level) {
		if (level >= levelCode)
			Log.i(TAG, message);
	}

	public static void Log_d(String message, int level) {
		if (level >= levelCode)
			Log.d(TAG, message);
	}

	public static void Log_w(String message, int level) {
		if (level >= levelCode)
			Log.w(TAG, message);
	}

	public static void Log_e(String message, int level) {
		if (level >= levelCode)
			Log.e(TAG, message);
	}
}
