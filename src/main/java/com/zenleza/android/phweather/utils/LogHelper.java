package com.zenleza.android.phweather.utils;

import android.util.Log;

import com.zenleza.android.phweather.BuildConfig;

/**
 * Logging over android.util.Log. Debug and info lines are written only in debug builds. A null
 * message is logged as "null", since callers pass exception messages.
 */
public class LogHelper {
	
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}
	
	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}
	
	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
	
	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
	
}
