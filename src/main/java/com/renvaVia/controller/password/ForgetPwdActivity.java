/*
 * Runs a two-step flow in a ViewFlipper. A StepPhone on the first child handles the shared next
 * button, and when it calls back through next, the activity builds a StepSetPassword on the second
 * child, flips to it and relabels the button. The button always delegates to whichever step is
 * current and runs doNext only after validate passes.
 */
package com.renvaVia.controller.password;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

/**
 * 找回密码：先填手机号码取验证码，再凭验证码设置密码
 *
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener,
		PwdStep.onNextActionListener {

	private TextView main_head_title;
	private LinearLayout btn_back;
	private ViewFlipper mVfFlipper;
	private Button mBtnNext;

	/**
	 * Public so the later step can read the entered phone number back through getPhoneNumber.
	 */
	public StepPhone mStepPhone;
	private StepSetPassword mStepSetPassword;
	private PwdStep mCurrentStep;

	public String regFrom; // 从开通过来时不为空

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, ForgetPwdActivity.class);
		setContentView(R.layout.activity_pwd);
		setView();
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("找回密码");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		mVfFlipper = (ViewFlipper) findViewById(R.id.vf_viewflipper);
		mBtnNext = (Button) findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(this);

		mStepPhone = new StepPhone(this, mVfFlipper.getChildAt(0));
		mStepPhone.setOnNextActionListener(this);
		mCurrentStep = mStepPhone;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_next:
			if (mCurrentStep.validate()) {
				mCurrentStep.doNext();
			}
			break;
		}
	}

	/**
	 * 验证码已发出，进入设置密码
	 */
	@Override
	public void next() {
		// Built only when reached, so its constructor runs initViews and initEvents after the
		// phone step has finished.
		mStepSetPassword = new StepSetPassword(this, mVfFlipper.getChildAt(1));
		mCurrentStep = mStepSetPassword;
		mVfFlipper.showNext();
		mBtnNext.setText("确定");
	}
}
