/*
 * Shows short toasts at a chosen gravity with zero offsets, and showMessageBottom fixes the
 * gravity to the bottom edge.
 */
package com.renvaVia.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 提示消息
 */
public class HpToast {

	public static void showCustomToast(Context context, String text, int gravity) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static void showMessageBottom(Context context, String text) {
		showCustomToast(context, text, Gravity.BOTTOM);
	}
}
