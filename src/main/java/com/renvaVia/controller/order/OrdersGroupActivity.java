/*
 * Hosts the order screen as an ActivityGroup that embeds one child order list at a time under four
 * tabs. When logged in, setView shows the tab bar and embeds the receiving list in the content
 * area; otherwise only a login prompt is visible. Each tab click empties the content area,
 * recolors the tabs so only the chosen one is highlighted, and embeds that child's window through
 * the local activity manager. onNewIntent maps a "from" extra to a tab click, and creation, resume
 * and new intents all show and drop queued push notices.
 */
package com.renvaVia.controller.order;

import android.annotation.TargetApi;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvaVia.AppManager;
import com.renvaVia.PushDemoReceiver;
import com.renvaVia.R;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.LoginActivity;
import com.renvaVia.util.DialogTool;
import com.renvaVia.view.SystemBarTintManager;

import java.util.Set;

/*
 * 订单Group页面
 */
@SuppressWarnings("deprecation")
public class OrdersGroupActivity extends ActivityGroup implements View.OnClickListener {

    private TextView main_head_title;
    private LinearLayout groupContent;
    private LinearLayout ll_order;
    private RelativeLayout rl_login;
    private TextView Login; // 登录
    /* tab */
	private RelativeLayout Receiving_rl;
	private RelativeLayout Nursing_rl;
	private RelativeLayout fininsh_rl;
	private RelativeLayout all_rl;
	
	private TextView Receiving_tx;
	private View Receiving_line;
	private TextView Nursing_tx;
	private View Nursing_line;
	private TextView fininsh_tx;
	private View fininsh_line;
	private TextView all_tx;
	private View all_line;

	/**
	 * 1 until setView runs while logged in, then 2; onResume rebuilds the view only while it is 1,
	 * so a login finished elsewhere loads the orders once.
	 */
	private int i=1;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_group);

		// Translucent status bar and tint are applied only from KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);tintManager.setStatusBarTintResource(R.color.transparent);
		}
		AppManager.getAppManager().addActivity(this);
		setView();
		showNoticeDialog();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// The translucent flag is set with OR or cleared with AND-NOT, leaving the other window
		// flags as they were.
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 首次登录成功后加载订单页面
		if (GlobalBuffer.isLogin&&i==1) {
			setView();
		} 
		// Pending notices are checked on every resume.
		showNoticeDialog();

	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("订单");
		groupContent = (LinearLayout) findViewById(R.id.listView);
		rl_login = (RelativeLayout) findViewById(R.id.rl_login);
		Login = (TextView) findViewById(R.id.Login);
		Login.setOnClickListener(this);
		ll_order = (LinearLayout) findViewById(R.id.ll_order);
		
		Receiving_rl = (RelativeLayout) findViewById(R.id.Receiving_rl);
		Receiving_rl.setOnClickListener(this);
		Receiving_tx = (TextView) findViewById(R.id.Receiving_tx);
		Receiving_line = findViewById(R.id.Receiving_line);
		fininsh_rl = (RelativeLayout) findViewById(R.id.fininsh_rl);
		fininsh_rl.setOnClickListener(this);
		fininsh_tx = (TextView) findViewById(R.id.fininsh_tx);
		fininsh_line = findViewById(R.id.fininsh_line);
		Nursing_rl = (RelativeLayout) findViewById(R.id.Nursing_rl);
		Nursing_rl.setOnClickListener(this);
		Nursing_tx = (TextView) findViewById(R.id.Nursing_tx);
		Nursing_line = findViewById(R.id.Nursing_line);
		all_rl = (RelativeLayout) findViewById(R.id.all_rl);
		all_rl.setOnClickListener(this);
		all_tx = (TextView) findViewById(R.id.all_tx);
		all_line = findViewById(R.id.all_line);
		// 显示隐藏登录页面
		if (!GlobalBuffer.isLogin) {
			rl_login.setVisibility(View.VISIBLE);
			ll_order.setVisibility(View.GONE);
			groupContent.setVisibility(View.GONE);
		} else {
			i=2;
			rl_login.setVisibility(View.GONE);
			ll_order.setVisibility(View.VISIBLE);
			groupContent.setVisibility(View.VISIBLE);
			Intent intent = new Intent(OrdersGroupActivity.this,
					OrdersReceivingActivity.class);
			// This tag differs from the "OrdersReceivingActivity" tag used by the tab click, so
			// the manager keeps them as separate children.
			String tag = "ReceivingActivity";
			Window subActivity = getLocalActivityManager().startActivity(tag,
					intent);
			groupContent.addView(subActivity.getDecorView(),
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		String tag;
		Window subActivity;
		// The content is emptied before the switch, so the Login button also leaves it empty until
		// a tab is chosen.
		groupContent.removeAllViews();
		switch (v.getId()) {
		case R.id.Login:
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			break;
		    case R.id.Receiving_rl:
		    	// The chosen tab gets the blue text and its underline; the other three are greyed
		    	// with underlines hidden.
		    	Receiving_tx.setTextColor(Color.parseColor("#009cff"));
		    	Receiving_line.setVisibility(View.VISIBLE);
		    	Nursing_tx.setTextColor(Color.parseColor("#666666"));
		    	Nursing_line.setVisibility(View.GONE);
		    	fininsh_tx.setTextColor(Color.parseColor("#666666"));
		    	fininsh_line.setVisibility(View.GONE);
		    	all_tx.setTextColor(Color.parseColor("#666666"));
		    	all_line.setVisibility(View.GONE);
				intent = new Intent(OrdersGroupActivity.this,
						OrdersReceivingActivity.class);
				tag = "OrdersReceivingActivity";
				subActivity = getLocalActivityManager().startActivity(tag,
						intent);
				groupContent.addView(subActivity.getDecorView(),
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				break;
		    case R.id.Nursing_rl:
		    	Receiving_tx.setTextColor(Color.parseColor("#666666"));
		    	Receiving_line.setVisibility(View.GONE);
		    	Nursing_tx.setTextColor(Color.parseColor("#009cff"));
		    	Nursing_line.setVisibility(View.VISIBLE);
		    	fininsh_tx.setTextColor(Color.parseColor("#666666"));
		    	fininsh_line.setVisibility(View.GONE);
		    	all_tx.setTextColor(Color.parseColor("#666666"));
		    	all_line.setVisibility(View.GONE);
				intent = new Intent(OrdersGroupActivity.this,
						OrdersNursingActivity.class);
				tag = "OrdersNursingActivity";
				subActivity = getLocalActivityManager().startActivity(tag,
						intent);
				groupContent.addView(subActivity.getDecorView(),
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		    	break;
		    case R.id.fininsh_rl:
		    	Receiving_tx.setTextColor(Color.parseColor("#666666"));
		    	Receiving_line.setVisibility(View.GONE);
		    	Nursing_tx.setTextColor(Color.parseColor("#666666"));
		    	Nursing_line.setVisibility(View.GONE);
		    	fininsh_tx.setTextColor(Color.parseColor("#009cff"));
		    	fininsh_line.setVisibility(View.VISIBLE);
		    	all_tx.setTextColor(Color.parseColor("#666666"));
		    	all_line.setVisibility(View.GONE);
				intent = new Intent(OrdersGroupActivity.this,
						OrdersFinishActivity.class);
				tag = "OrdersFinishActivity";
				subActivity = getLocalActivityManager().startActivity(tag,
						intent);
				groupContent.addView(subActivity.getDecorView(),
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		    	break;
		    case R.id.all_rl:
		    	Receiving_tx.setTextColor(Color.parseColor("#666666"));
		    	Receiving_line.setVisibility(View.GONE);
		    	Nursing_tx.setTextColor(Color.parseColor("#666666"));
		    	Nursing_line.setVisibility(View.GONE);
		    	fininsh_tx.setTextColor(Color.parseColor("#666666"));
		    	fininsh_line.setVisibility(View.GONE);
		    	all_tx.setTextColor(Color.parseColor("#009cff"));
		    	all_line.setVisibility(View.VISIBLE);
				intent = new Intent(OrdersGroupActivity.this,
						OrdersALLActivity.class);
				tag = "allActivity";
				subActivity = getLocalActivityManager().startActivity(tag,
						intent);
				groupContent.addView(subActivity.getDecorView(),
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		    	break;
				default:
				break;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// 根据获取的标识选择性点击显示的

		if (intent.hasExtra("from")) {
			// "two" opens the receiving tab, "problem" the nursing tab, "DiscussActivity" the
			// finished tab and "AllDiscussActivity" the all tab, by replaying the tab's click.
			if (intent.getStringExtra("from").equals("two")) {
				 onClick(Receiving_rl);
			} else if (intent.getStringExtra("from").equals("problem")) {
				 onClick(Nursing_rl);
			}
			if (intent.getStringExtra("from").equals("DiscussActivity")) {
				 onClick(fininsh_rl);
			}
			if (intent.getStringExtra("from").equals("AllDiscussActivity")) {
				 onClick(all_rl);
			}
		}
		super.onNewIntent(intent);
		showNoticeDialog();
	} 
	
	
	  /*弹出广播框*/
	private void showNoticeDialog() {
		// Each queued notice is shown in a dialog with its key and then removed from the map.
		if(PushDemoReceiver.noticeMap.size()>0){
			Set<String> keysSet = PushDemoReceiver.noticeMap.keySet();
			for(String string:keysSet){
				DialogTool.showNoticeDialog(OrdersGroupActivity.this,PushDemoReceiver.noticeMap.get(string),string);
				PushDemoReceiver.noticeMap.remove(string);
			}
		}
	}
}
