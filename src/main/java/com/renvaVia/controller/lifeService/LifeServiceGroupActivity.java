/*
 * Hosts a two-tab screen whose content area embeds the window of a child activity run by the
 * ActivityGroup's local activity manager. onCreate makes the status bar translucent on KitKat and
 * later, registers the activity with AppManager, and then calls setView. setView wires the tabs
 * and loads the first tab's RecoveryActivity. Each tab click clears the content area, recolors
 * both tab labels and underlines, and starts the matching child under its string key. The child's
 * decor view is then added to the container.
 */
package com.renvaVia.controller.lifeService;

import android.annotation.TargetApi;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvaVia.AppManager;
import com.renvaVia.R;
import com.renvaVia.view.SystemBarTintManager;

public class LifeServiceGroupActivity extends ActivityGroup implements
		View.OnClickListener {
	private TextView main_head_title;
	/**
	 * Container that holds the decor view of whichever child activity is showing; its layout id is
	 * listView.
	 */
	private LinearLayout groupContent;
	private RelativeLayout CompensateIng_rl;
	private TextView CompensateIng_tx;
	private View CompensateIng_line;
	private RelativeLayout CompensateProblem_rl;
	private TextView CompensateProblem_tx;
	private View CompensateProblem_line;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_service_group);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // SDK版本号 19 对应4.4系统
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true); // 是否打开透明化状态栏的功能
			// 设置内置的状态栏图片所代表的背景颜色
			tintManager.setStatusBarTintResource(R.color.transparent);
		}
		AppManager.getAppManager().addActivity(this);
		setView();
	}

	/**
	 * Only the translucent-status bit changes: OR sets it and AND with its complement clears it,
	 * so every other window flag keeps its value.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("生活服务");
		groupContent = (LinearLayout) findViewById(R.id.listView);
		CompensateIng_rl = (RelativeLayout) findViewById(R.id.CompensateIng_rl);
		CompensateIng_rl.setOnClickListener(this);
		CompensateIng_tx = (TextView) findViewById(R.id.CompensateIng_tx);
		CompensateIng_line = findViewById(R.id.CompensateIng_line);

		CompensateProblem_rl = (RelativeLayout) findViewById(R.id.CompensateProblem_rl);
		CompensateProblem_rl.setOnClickListener(this);
		CompensateProblem_tx = (TextView) findViewById(R.id.CompensateProblem_tx);
		CompensateProblem_line = findViewById(R.id.CompensateProblem_line);

		// The first tab's content is loaded here so the screen is filled before any tab is
		// clicked. The key matches the one used in onClick, so LocalActivityManager reuses this
		// child when that tab is later chosen with an equal intent.
		Intent intent = new Intent(this, RecoveryActivity.class);
		String id = "RecoveryActivity";
		Window subActivity = getLocalActivityManager().startActivity(id, intent);
		// FILL_PARENT for both width and height makes the child window fill the container.
		groupContent.addView(subActivity.getDecorView(),
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	public void onClick(View v) {

		Intent intent = null;
		// 先移除之前加载的view
		groupContent.removeAllViews();

		// Because the container is emptied above, before this switch, every click clears the
		// current child view, whichever case runs.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.CompensateIng_rl:
			// The selected tab gets #0084f2 text and a visible underline. The other tab gets
			// #7F7F7F text, and its underline is set to GONE so it takes no space.
			CompensateIng_tx.setTextColor(Color.parseColor("#0084f2"));
			CompensateIng_line.setVisibility(View.VISIBLE);
			CompensateProblem_tx.setTextColor(Color.parseColor("#7F7F7F"));
			CompensateProblem_line.setVisibility(View.GONE);
			intent = new Intent(this, RecoveryActivity.class);
			String id1 = "RecoveryActivity";
			Window subActivity1 = getLocalActivityManager().startActivity(id1,
					intent);
			groupContent.addView(subActivity1.getDecorView(),
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			break;

		case R.id.CompensateProblem_rl:
			CompensateIng_tx.setTextColor(Color.parseColor("#7F7F7F"));
			CompensateIng_line.setVisibility(View.GONE);
			CompensateProblem_tx.setTextColor(Color.parseColor("#0084f2"));
			CompensateProblem_line.setVisibility(View.VISIBLE);
			intent = new Intent(this, BuildingActivity.class);
			// The key "BuildingActivity" names the activity the intent starts; the key only has
			// to be distinct from the first tab's key.
			String id2 = "BuildingActivity";
			Window subActivity2 = getLocalActivityManager().startActivity(id2,
					intent);
			groupContent.addView(subActivity2.getDecorView(),
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			break;
		}

	}

}
