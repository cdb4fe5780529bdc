/*
 * Screen with only a titled header and a visible back button that closes it.
 */
package com.renvaVia.controller.address;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

/**
 * Address list screen: nothing opens it yet, so it shows only its header and back.
 */
public class ListOfAddressActivityActivity extends BaseActivity implements View.OnClickListener {

	private TextView main_head_title;
	private LinearLayout btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, ListOfAddressActivityActivity.class);
		// The layout is inflated, but nothing in it besides the header is read or filled here.
		setContentView(R.layout.list_of_address_activity);
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("我的地址");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click other than back falls through and is ignored.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
