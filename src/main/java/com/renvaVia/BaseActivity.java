/*
 * Base screen for the app: subclasses call the three-argument onCreate, which passes the activity
 * to Configure.inits and pushes it onto the AppManager stack that app exit walks.
 */
package com.renvaVia;

import android.app.Activity;
import android.os.Bundle;

import com.renvaVia.util.Configure;
import com.renvaVia.util.HpToast;

/**
 * 界面基类：记录屏幕参数并加入任务栈
 */
public class BaseActivity extends Activity {

	protected Activity mImplContext;

	protected void onCreate(Bundle savedInstanceState, Activity activity, Class<?> cls) {
		super.onCreate(savedInstanceState);
		mImplContext = activity;
		Configure.inits(activity);
		AppManager.getAppManager().addActivity(activity);
	}

	protected void showCustomToast(String text) {
		HpToast.showMessageBottom(this, text);
	}
}
