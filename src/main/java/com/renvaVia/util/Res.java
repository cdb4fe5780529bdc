package com.renvaVia.util;

import org.json.JSONObject;

/**
 * 服务器返回状态：1 成功，2 无数据，99 会话失效，0 其他失败
 */
public class Res {

	public static boolean isSuccess(JSONObject jo) {
		return "1".equals(jo.optString("status"));
	}

	public static boolean isNoData(JSONObject jo) {
		return "2".equals(jo.optString("status"));
	}

	public static boolean isSessionLost(JSONObject jo) {
		return "99".equals(jo.optString("status"));
	}
}
