/*
 * Application object that holds session state and list-refresh flags in static fields. It also
 * builds a lazily created Volley queue whose URLs are rewritten to the configured server and keeps
 * string settings in private SharedPreferences. onCreate must run before the static helpers are
 * used, because the preferences and the queue's cache directory come from the instance and context
 * it stores.
 */
package com.renvaVia.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.baidu.location.LocationClient;
import com.renvaVia.controller.mine.InstallActivity;

import java.io.File;
import java.net.URL;

/**
 * 全局缓存：登录状态、设置与请求队列
 */
public class GlobalBuffer extends Application {

	public static GlobalBuffer mInstance;
	public static Context mContext;

	public static String userId = "";
	public static String token = "";
	public static String userInfo = "";
	public static String hotPhone = "";
	public static boolean isLogin = false;
	public static int signStatus = 0;
	// 是否接收推送
	public static boolean NowChoose = true;

	public static boolean isUpdateMine = false;
	public static boolean isUpdateOrdersAll = false;
	public static boolean isUpdateOrdersReceiving = false;
	public static boolean isUpdateOrdersNursing = false;
	public static boolean isUpdateOrdersFinish = false;

	public LocationClient mLocationClient;
	public boolean mIsLocationStarted = false;

	private static RequestQueue requestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mContext = getApplicationContext();
		// Push stays enabled unless the stored flag is exactly "0"; a missing value counts as
		// enabled.
		NowChoose = !"0".equals(getProperty(InstallActivity.PUSH_FLAG));
		mLocationClient = new LocationClient(mContext);
	}

	public static RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// Built once on first use, and every request URL passes through toServer before
			// connecting, so callers can keep fixed URLs.
			requestQueue = new RequestQueue(new DiskBasedCache(new File(mContext.getCacheDir(), "volley")),
					new BasicNetwork(new HurlStack(new HurlStack.UrlRewriter() {
						@Override
						public String rewriteUrl(String originalUrl) {
							return toServer(originalUrl);
						}
					})));
			requestQueue.start();
		}
		return requestQueue;
	}

	/**
	 * 把请求地址的主机与端口换成设置 server 所指的服务器（未设置时为 127.0.0.1:7001）
	 */
	public static String toServer(String url) {
		try {
			URL u = new URL(url);
			// Preferences are read only once the application instance exists, so calls before
			// onCreate fall back to the default server.
			String server = mInstance == null ? null : getProperty("server");
			if (server == null || server.length() == 0) {
				server = "127.0.0.1:7001";
			}
			return u.getProtocol() + "://" + server + url.substring(url.indexOf(u.getAuthority()) + u.getAuthority().length());
		} catch (Exception e) {
			return url;
		}
	}

	private static SharedPreferences preferences() {
		return mInstance.getSharedPreferences("renvaVia", Context.MODE_PRIVATE);
	}

	public static void setProperty(String key, String value) {
		// commit writes synchronously, so the value is stored by the time this returns.
		preferences().edit().putString(key, value).commit();
	}

	public static String getProperty(String key) {
		return preferences().getString(key, null);
	}

	/**
	 * 检测网络是否可用
	 */
	public boolean ifConnectNetWork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and having no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 退出登录：清除会话，重新打开主界面
	 */
	public void logout(Activity activity) {
		isLogin = false;
		token = "";
		userId = "";
		userInfo = "";
		Intent intent = new Intent(activity, WondersMainActivity.class);
		// Clearing the task removes every existing screen, so the main screen starts alone with
		// the emptied session.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
