/*
 * Gives its background worker thread a message Looper, then blocks that thread inside the loop, so
 * doInBackground only returns once the loop quits.
 */
package com.renvaVia.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

public class LogoutTask2 extends AsyncTask<Void, Void, Void> {

	private Context activity;
	private int flag;

	public LogoutTask2(Context act, int flag) {
		this.flag = flag;
		this.activity = act;
	}

	@Override
	protected Void doInBackground(Void... arg) {
		Looper.prepare();
		Looper.loop();
		return null;
	}

}
