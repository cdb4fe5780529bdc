package com.renvaVia.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Trace {

	private static final String TAG = "renvaVia";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
