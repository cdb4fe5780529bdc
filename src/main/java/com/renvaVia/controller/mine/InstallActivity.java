/*
 * Settings screen with links to the suggestion and about pages, a logout button behind a confirm
 * dialog, and a slide switch for push. The switch listener sets GlobalBuffer.NowChoose, calls
 * PushManager to turn push on or off, and saves the choice under PUSH_FLAG as "1" or "0". The
 * switch's starting position is read back from NowChoose.
 */
package com.renvaVia.controller.mine;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.view.sidebutton.OnChangedListener;
import com.renvaVia.view.sidebutton.SlipButton;

public class InstallActivity extends BaseActivity implements View.OnClickListener {

	private TextView main_head_title;
	private LinearLayout btn_back, ll_about, ll_suggestion;
	/**
	 * Key under which the push choice is saved; being public and static, it is reachable as
	 * InstallActivity.PUSH_FLAG.
	 */
	public static String PUSH_FLAG = "push_flag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, InstallActivity.class);
		setContentView(R.layout.activity_install);
		setView();
	}

	private SlipButton mSlipButton;

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("设置");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		ll_about = (LinearLayout) findViewById(R.id.ll_about);
		ll_about.setOnClickListener(this);
		ll_suggestion = (LinearLayout) findViewById(R.id.ll_suggestion);
		ll_suggestion.setOnClickListener(this);
		findViewById(R.id.logoutBtn).setOnClickListener(this);
		mSlipButton = (SlipButton) findViewById(R.id.on);
		mSlipButton.SetOnChangedListener(new OnChangedListener() {

			@Override
			public void OnChanged(boolean CheckState) {
				if (CheckState) {
					GlobalBuffer.NowChoose = true;
					PushManager.getInstance().turnOnPush(GlobalBuffer.mContext);
					// 保存修改结果
					GlobalBuffer.setProperty(PUSH_FLAG, "1");
				} else {
					GlobalBuffer.NowChoose = false;
					PushManager.getInstance().turnOffPush(GlobalBuffer.mContext);
					// 保存修改结果
					GlobalBuffer.setProperty(PUSH_FLAG, "0");
				}

			}
		});
		// Sets the switch from the in-memory NowChoose flag, which the listener above keeps in
		// step with the saved PUSH_FLAG value.
		mSlipButton.setChecked(GlobalBuffer.NowChoose);
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.ll_suggestion:
			i = new Intent(this, SuggestionActivity.class);
			startActivity(i);
			break;
		case R.id.ll_about:
			i = new Intent(this, AboutActivity.class);
			startActivity(i);
			break;
		case R.id.logoutBtn:
			mineLogout();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	private void mineLogout() {
		// The dialog is shown before getWindow().setContentView, so the custom layout replaces the
		// default AlertDialog content, and the three buttons are then looked up in that window.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.alert_dialog_4_exit);

		window.findViewById(R.id.commit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The application context is cast to GlobalBuffer, so this relies on
						// GlobalBuffer being the app's Application class; logout receives this
						// activity, and the dialog is dismissed afterward.
						GlobalBuffer app = (GlobalBuffer) getApplicationContext();
						app.logout(InstallActivity.this);
						dlg.dismiss();
					}
				});

		window.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
		// cancel and cancel_two both only dismiss the dialog, leaving the session as it is.
		window.findViewById(R.id.cancel_two).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
	}
}
