/*
 * Reads this package's version code and name from the package manager, returning -1 or an empty
 * string if the lookup throws.
 */
package com.renvaVia.util;

import android.content.Context;

/**
 * 应用版本信息
 */
public class Config {

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
