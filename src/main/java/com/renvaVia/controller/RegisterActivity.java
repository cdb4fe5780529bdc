/*
 * Reuses the forgot-password flow with a new title. regFrom is set only after the parent's
 * onCreate has already built the phone step, so steps must read it when they act, not while they
 * are being constructed.
 */
package com.renvaVia.controller;

import android.os.Bundle;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.controller.password.ForgetPwdActivity;

/**
 * 开通：凭手机验证码设置首次登录密码
 */
public class RegisterActivity extends ForgetPwdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		regFrom = "register";
		((TextView) findViewById(R.id.main_head_title)).setText("开通");
	}
}
