/*
 * Holds one shared stack of activities that screens add on creation, so exiting can finish all
 * recorded screens together.
 */
package com.renvaVia;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 界面任务栈管理
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 退出应用：结束所有记录的界面
	 */
	public void AppExit(Context context) {
		for (Activity activity : activityStack) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Cleared after finishing so a later exit does not revisit activities that are already
		// finished.
		activityStack.clear();
	}
}
