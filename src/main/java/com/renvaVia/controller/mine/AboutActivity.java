/*
 * Shows a static About page with a back button that calls finish; it passes InstallActivity.class,
 * not its own class, to the base onCreate.
 */
package com.renvaVia.controller.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private TextView main_head_title;
	private LinearLayout btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, InstallActivity.class);
		setContentView(R.layout.activity_about);
		setView();
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("关于我们");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button has this listener, so the switch has a single case.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

}
