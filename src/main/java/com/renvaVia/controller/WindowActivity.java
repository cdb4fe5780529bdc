/*
 * Opens the system share chooser with a fixed plain-text invitation and finishes at once, so it
 * never shows a screen of its own.
 */
package com.renvaVia.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 分享: 把一段介绍文字交给系统的分享面板, 然后关闭
 */
public class WindowActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "我在用居家护理服务App接单，上门护理、生活服务，欢迎一起来体验！");
		startActivity(Intent.createChooser(intent, "分享到"));
		finish();
	}
}
