/*
 * Shows the support line from GlobalBuffer.hotPhone and opens the dialer with it when tapped; back
 * closes the screen.
 */
package com.renvaVia.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

/**
 * 未签约提示：显示客服热线，点击拨号
 */
public class SignActivity extends BaseActivity implements View.OnClickListener {

	private TextView main_head_title;
	private LinearLayout btn_back;
	private TextView tv_servicePhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, SignActivity.class);
		setContentView(R.layout.activity_sign_detail);
		setView();
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("签约提示");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		tv_servicePhone = (TextView) findViewById(R.id.tv_servicePhone);
		// The label is read once at creation, so a later change is not shown until the screen is
		// rebuilt, while the dialer always uses the current value.
		tv_servicePhone.setText(GlobalBuffer.hotPhone);
		tv_servicePhone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_servicePhone:
			// ACTION_DIAL only fills the number into the dialer and places no call, so no call
			// permission is needed.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + GlobalBuffer.hotPhone));
			startActivity(intent);
			break;
		}
	}
}
