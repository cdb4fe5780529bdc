/*
 * Waits five seconds on a background thread, then binds the current user id as the push alias
 * through the push SDK's PushManager and returns 0.
 */
package com.renvaVia.task;

import android.os.AsyncTask;

import com.igexin.sdk.PushManager;
import com.renvaVia.controller.GlobalBuffer;

public class StartPushTask extends AsyncTask<String, Integer, Integer>{

	@Override
	protected Integer doInBackground(String... input) {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		PushManager.getInstance().bindAlias(GlobalBuffer.mContext, GlobalBuffer.userId);
		return 0;
	}

}
