/*
 * Shows the address passed as the address extra under a titled header; back closes the screen.
 */
package com.renvaVia.controller.order;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

/**
 * 收费地址（地图区域为占位）
 */
public class AddressMapActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, AddressMapActivity.class);
		// Views are looked up right after setContentView, and a missing address extra leaves the
		// text empty.
		setContentView(R.layout.address_map);
		((TextView) findViewById(R.id.main_head_title)).setText("收费地址");
		LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.mAddressMapText)).setText(getIntent().getStringExtra("address"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
}
