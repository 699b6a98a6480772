/*
 * Thin static wrappers that pass straight to android.util.Log.
 */
package com.fenberen.imuapp.utils;

import android.util.Log;

/**
 * SDK日志
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
