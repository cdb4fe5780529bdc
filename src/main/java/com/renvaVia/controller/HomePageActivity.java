package com.renvaVia.controller;

import com.renvaVia.controller.order.OrdersNursingActivity;

/**
 * 护理页: 服务中的订单
 */
public class HomePageActivity extends OrdersNursingActivity {
}
