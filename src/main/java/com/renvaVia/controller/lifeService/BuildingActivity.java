/*
 * Displays the static activity_building layout; it passes RecoveryActivity.class, not its own
 * class, to the base onCreate.
 */
package com.renvaVia.controller.lifeService;

import android.os.Bundle;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

public class BuildingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, BuildingActivity.this,
				RecoveryActivity.class);
		setContentView(R.layout.activity_building);
	}
}
