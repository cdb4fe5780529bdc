/*
 * Nursing-order screen that, if created before login, sets isUpdateOrdersNursing on the first
 * resume after login; the flag is set before the parent's onResume so that call can see it.
 */
package com.renvaVia.controller;

import android.os.Bundle;

import com.renvaVia.controller.order.OrdersNursingActivity;

/**
 * 护理页: 服务中的订单
 */
public class HomePageActivity extends OrdersNursingActivity {

	// 列表是否已为登录的护理员加载：未登录时建的本页，登录后再显示时加载
	private boolean loaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		loaded = GlobalBuffer.isLogin;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		if (GlobalBuffer.isLogin && !loaded) {
			loaded = true;
			GlobalBuffer.isUpdateOrdersNursing = true;
		}
		super.onResume();
	}
}
