/*
 * Caches screen density and pixel size in static fields, read from an Activity's default display;
 * inits reads again only while any of the three is still zero.
 */
package com.renvaVia.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

public class Configure {

	public static int screenHeight = 0;
	/**
	 * Stays 0 until inits runs; UpdateCheckTask sizes its dialog from it.
	 */
	public static int screenWidth = 0;
	public static float screenDensity = 0.0f;
	
	public static DisplayMetrics dm = null;

	public static void inits(Activity context) {
		if (screenDensity == 0.0f || screenWidth == 0 || screenHeight == 0) {
			dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenDensity = dm.density;
			screenHeight = dm.heightPixels;
			screenWidth = dm.widthPixels;
			Log.v("Configure", "Configure.screenDensity:" + screenDensity
					+ "   Configure.screenHeight:" + screenHeight
					+ "  Configure.screenWidth:" + screenWidth);
		}
	}

}
