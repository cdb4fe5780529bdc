/*
 * Recovery services screen where only the ll_one entry is clickable; it opens
 * LifeServiceDetailActivity with no extras.
 */
package com.renvaVia.controller.lifeService;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

/**
 * 康复服务列表，点击条目进入服务详情
 */
public class RecoveryActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, RecoveryActivity.class);
		setContentView(R.layout.activity_recovery);
		// Only ll_one gets a listener; other entries in the layout stay inert.
		findViewById(R.id.ll_one).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_one:
			// 中风康复
			Intent intent = new Intent(this, LifeServiceDetailActivity.class);
			startActivity(intent);
			break;
		}
	}
}
