/*
 * Handles push broadcasts whose extras carry action GET_MSG_DATA by parsing the payload bytes as
 * JSON and storing title to content in noticeMap. If the main screen instance exists, it is then
 * told to refresh its accept-order status. Broadcasts with other actions or no payload are
 * ignored, and unparsable payloads are only logged.
 */
package com.renvaVia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvaVia.controller.WondersMainActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息接收: 透传消息的 payload 是含 title 和 content 的 JSON, 按 title 存入 noticeMap,
 * 主界面在时显示护理页的提醒.
 */
public class PushDemoReceiver extends BroadcastReceiver {
	/** 推送服务发消息广播的 action */
	public static final String ACTION = "com.igexin.sdk.action.renvaVia";
	/** extras "action" 的值: 收到透传消息 */
	public static final int GET_MSG_DATA = 10001;
	/** 未显示的通知: title -> content (订单页弹出时边遍历边删除, 故用并发Map) */
	public static Map<String, String> noticeMap = new ConcurrentHashMap<String, String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null || bundle.getInt("action") != GET_MSG_DATA) {
			return;
		}
		byte[] payload = bundle.getByteArray("payload");
		if (payload == null) {
			return;
		}
		try {
			JSONObject jo = new JSONObject(new String(payload));
			// optString yields an empty string for a missing key, so notices without a title share
			// one entry, and a repeated title overwrites the earlier content.
			noticeMap.put(jo.optString("title"), jo.optString("content"));
			if (WondersMainActivity.getInstance() != null) {
				WondersMainActivity.getInstance().updateAcceptOrderStatus();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
