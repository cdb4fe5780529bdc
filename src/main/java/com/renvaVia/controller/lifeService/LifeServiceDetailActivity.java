/*
 * Shows a detail page with a fixed title, a back button that closes it, and a phone row that opens
 * the dialer with a fixed number already filled in. setView runs after setContentView because
 * every findViewById lookup reads the inflated layout.
 */
package com.renvaVia.controller.lifeService;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

public class LifeServiceDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView main_head_title;
	private LinearLayout btn_back;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this,
				LifeServiceDetailActivity.class);
		setContentView(R.layout.life_service_detail);
		setView();
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("中风康复");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		findViewById(R.id.phoneLayout).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// intent stays null for the back case; only the phone row builds one.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.phoneLayout:
			// ACTION_DIAL only fills the number into the dialer, so the user still has to place
			// the call.
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ "000-0000000"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;

		}
	}
}
