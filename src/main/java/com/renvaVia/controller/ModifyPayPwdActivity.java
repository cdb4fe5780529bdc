/*
 * Screen showing only a titled header and a visible back button that closes it.
 */
package com.renvaVia.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

/**
 * Pay password screen: nothing opens it yet, so it shows only its header and back.
 */
public class ModifyPayPwdActivity extends BaseActivity implements View.OnClickListener {

	private TextView main_head_title;
	private LinearLayout btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, ModifyPayPwdActivity.class);
		// Reuses the modify-password layout; only the title text is changed here.
		setContentView(R.layout.activity_modify_password);
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("修改支付密码");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is wired, so any other click falls through and is ignored.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
