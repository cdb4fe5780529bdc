package com.renvaVia.util;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * 订单状态名称
	 */
	public static String translateOrderStatus(int status) {
		switch (status) {
		case 0:
		case 1:
			return "待接单";
		case 2:
			return "待服务";
		case 3:
			return "待评价";
		case 4:
			return "已完成";
		case 9:
			return "撤销";
		default:
			return "";
		}
	}
}
