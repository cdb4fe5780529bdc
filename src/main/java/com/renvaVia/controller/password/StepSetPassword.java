/*
 * Second forgot-password step: it shows the number the code was sent to, runs a 60-second
 * countdown before another code can be requested, and submits the code with a new password. The
 * countdown lives in handler, with mReSendTime as its shared state; the constructor starts it and
 * resending restarts it. doNext() checks the fields with validate() and then runs UserUpdateTask.
 * That task posts the phone number from the activity's StepPhone, the code and an MD5 hash of the
 * password. It maps the reply to a numeric code that decides the toast and whether the activity
 * finishes.
 */
package com.renvaVia.controller.password;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvaVia.R;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.HpToast;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.MD5;
import com.renvaVia.util.StringUtils;
import com.renvaVia.util.Trace;
import com.renvaVia.view.HandyTextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码
 *
 */
public class StepSetPassword extends PwdStep implements View.OnClickListener, TextWatcher {

    private EditText mEtPwd;

    private EditText mEtVerifyCode; // 验证码

    private HandyTextView mHtvPhoneNumber; // 手机号码

    private String mVerifyCode;

    private Button mBtnResend; // 重发
    String verificationCode = "";
    /**
     * Seconds left before a resend is allowed; handler counts it down and resets it to 60.
     */
    private int mReSendTime = 60; // 重发时间
    public String code = "";
    private final static String PROMPT = "验证码已经发送到* "; // 提示

    private boolean isHidden = true; // 是否隐藏

    private ImageView ivHV;

    private boolean mIsChange = true;

    public StepSetPassword(ForgetPwdActivity activity, View contentRootView) {
        super(activity, contentRootView);
        // Kept for UserUpdateTask, which builds its progress dialog from this activity.
        this.activity = activity;
        
        // Starts the resend countdown as soon as the step is built; the message is handled later
        // by handler, one tick per second.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void initViews() {
        mEtPwd = (EditText) findViewById(R.id.et_pwd);
        mHtvPhoneNumber = (HandyTextView) findViewById(R.id.verify_htv_phonenumber);
        mHtvPhoneNumber.setText(PROMPT + getPhoneNumber());

        mEtVerifyCode = (EditText) findViewById(R.id.et_verifycode);
        ivHV = (ImageView) findViewById(R.id.iv_pwd_hidden_visible);
        mBtnResend = (Button) findViewById(R.id.btn_resend);
        // Disabled until the countdown ends; handler rewrites this label on every tick.
        mBtnResend.setEnabled(false);
        mBtnResend.setText("(60)秒后重发");
    }

    @Override
    public void initEvents() {
        mEtPwd.addTextChangedListener(this);
        mBtnResend.setOnClickListener(this);
        mEtVerifyCode.addTextChangedListener(this);

        ivHV.setOnClickListener(this);
    }

    @Override
    public void doNext() {
        // 判断验证码是否正确
        if (validate()) {
            // Runs only after validate() passes, so the request carries a code and a password
            // whose trimmed length is at least 6.
            new UserUpdateTask().execute();
        }
    }

    /**
     * Requests a fresh code with the number typed in the phone step, using the same reply checks
     * as SendMsg. On success it restarts the countdown, and on any failure it shows a toast.
     */
    public class LoadData extends AsyncTask<Void, Void, Boolean> {
    	private HashMap<String, String> params = new HashMap<String, String>();
    	String returnResult = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog("验证中,请稍后...");
		}
		
		@Override
		protected Boolean doInBackground(Void... input) {
			String phone = mActivity.mStepPhone.mEtPhone.getText().toString();
			params.put("phoneNo", phone);
			params.put("encodedParams", "123");
			try {
				HttpGetPost httpgetpost = new HttpGetPost(mContext);
				returnResult = httpgetpost
						.http_post("https://203.0.113.10:7001/yyrhpt/rest/users/userLoginAction!usersYzm.action?phoneNo="
								+ phone + "&type=1", params);
				System.out.println("返回：returnResult："+returnResult);
				if (returnResult.equals("connectionerror"))
					return false;
				if (returnResult.contains("\"result\":\"failure\""))
					return false;
				else {
					JSONObject allObj = new JSONObject(returnResult);
					if (allObj != null) {
						if (allObj.getInt("status") == 1) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				return false;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dismissLoadingDialog();
			if(result){
				handler.sendEmptyMessage(0);
			}else{
				showCustomToast("获取验证码失败");
			}
		}
		
    }
    
    /**
     * Countdown tick: while more than one second remains it decrements, shows the new value and
     * schedules the next tick 1000 ms later. Starting from 60 the label runs 59, 58 and so on down
     * to 1. The tick after that resets the counter to 60 and enables the button.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mReSendTime > 1) {

                mReSendTime--;

                mBtnResend.setEnabled(false);
                mBtnResend.setText("(" + mReSendTime + ")秒后重发");

                handler.sendEmptyMessageDelayed(0, 1000);

            } else {
                mReSendTime = 60;
                mBtnResend.setEnabled(true);
                mBtnResend.setText("重新获取验证码");
            }
        };
    };

    @Override
    public boolean isChange() {
        // Always false, so this step never reports a change, whatever mIsChange holds.
        return false;
    }

    @Override
    public boolean validate() {
        boolean result = false;

        // Read before the checks, so mVerifyCode holds the trimmed code even when validation
        // fails.
        mVerifyCode = mEtVerifyCode.getText().toString().trim();

        if (isNull(mEtVerifyCode)) {
            showCustomToast("请输入验证码");
            mEtVerifyCode.requestFocus();

        } else if (isNull(mEtPwd)) {
            showCustomToast("请输入密码");
            mEtPwd.requestFocus();

        } else if (mEtPwd.getText().toString().trim().length() < 6) {

            // Only the trimmed length counts: a password of three letters padded with spaces has
            // length 3 and is rejected.
            showCustomToast("密码不能小于6位");
            mEtPwd.requestFocus();

        } else {

            result = true;
        }

        return result;
    }

    @Override
    public void afterTextChanged(Editable s) {
       
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
       
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mIsChange = true;
    }

    private ForgetPwdActivity activity;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_pwd_hidden_visible: // 密码可见 与隐藏显示
            	if (isHidden) {
                    mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    ivHV.setImageResource(0);
                    ivHV.setImageResource(R.drawable.pwd_visible);
                } else {
                    mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ivHV.setImageResource(0);
                    ivHV.setImageResource(R.drawable.pwd_hidden);
                }
                isHidden = !isHidden;
                mEtPwd.postInvalidate();

                CharSequence charSequence = mEtPwd.getText();
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                if (charSequence instanceof Spannable) { // 定位光标在文本末尾
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
                break;
            case R.id.btn_resend: // 重发
            	
            	// Requests a new code and restarts the countdown at once, without waiting for the
            	// reply. The button is clickable only after the previous countdown has ended and
            	// reset mReSendTime to 60.
            	new SendMsg().execute();
                handler.sendEmptyMessage(0);
                break;
        }
    }

    /**
     * Resend request: unlike LoadData, its query carries only phoneNo and it shows no loading
     * dialog; a toast appears only on failure.
     */
    public class SendMsg extends AsyncTask<Void, Void, Boolean> {
    	private HashMap<String, String> params = new HashMap<String, String>();
    	String returnResult = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... input) {
			String phone = mActivity.mStepPhone.mEtPhone.getText().toString();
			params.put("phoneNo", phone);
			params.put("encodedParams", "123");
			try {
				HttpGetPost httpgetpost = new HttpGetPost(mContext);
				returnResult = httpgetpost
						.http_post("https://203.0.113.10:7001/yyrhpt/rest/users/userLoginAction!usersYzm.action?phoneNo="
								+ phone, params);
				Trace.d("返回：returnResult："+returnResult);
				if (returnResult.equals("connectionerror"))
					return false;
				if (returnResult.contains("\"result\":\"failure\""))
					return false;
				else {
					JSONObject allObj = new JSONObject(returnResult);
					if (allObj != null) {
						if (allObj.getInt("status") == 1) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				return false;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				showCustomToast("获取验证码失败");
			}
		}
		
    }
    
    /**
     * Submits the reset and returns a code as a string. That code is the server status for a
     * parsed reply, -3 for the connectionerror marker or any other exception, -10 for a reply with
     * a failure result, and -2 when JSON parsing or reading status fails.
     */
    class UserUpdateTask extends AsyncTask<String, Integer, String> {

        Dialog progressDialog;
        private HashMap<String, String> params = new HashMap<String, String>();
        public String returnResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogTool
                    .getQueryLoadingDialog(activity);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... input) {
            String phone = mActivity.mStepPhone.mEtPhone.getText().toString();
            String confirmCode = mEtVerifyCode.getText().toString();// 验证码
            params.put("phoneNo", phone);
            params.put("confirmCode", confirmCode);
            // The untrimmed password is hashed here; validate() trimmed it only for its length
            // check.
            params.put("password", MD5.MD5(mEtPwd.getText().toString()).toLowerCase());
            try {
                HttpGetPost httpgetpost = new HttpGetPost(mContext);
                returnResult = httpgetpost
                        .http_post("https://203.0.113.10:7001/yyrhpt//rest/users/userLoginAction!forgetCommit.action",
                                        params);
                System.out.println("returnResult:" +
                		returnResult);
                if (returnResult.equals("connectionerror"))
                    return "-3";
                if (returnResult.contains("\"result\":\"failure\""))
                    return "-10";
                else {
                    // This inner catch takes JSONException before the outer catch can, so parse
                    // problems give -2 rather than -3.
                    try {
                        JSONObject allObj;
                       
                            allObj = new JSONObject(returnResult);
                            
                            if (allObj != null) {
                            	int status = allObj.getInt("status");
                                return status+"";
                            }
                        
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        return "-2";
                    }
                }
            } catch (Exception e) {
                return "-3";
            }
            return "-10";
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Every path in doInBackground returns an integer string, so this parse cannot fail.
            int resultCode = Integer.parseInt(result);
            
            // Status 1 means success, and the other listed codes each pick a message. Values not
            // listed, such as 2, only close the dialog with no toast.
            if (resultCode == 1) {
                HpToast.showMessageBottom(mContext, "修改成功！");
                // When regFrom is empty, the caller receives result code 200 with the account and
                // the entered password as extras.
                if(StringUtils.isEmpty(mActivity.regFrom)){
                	Intent data=new Intent();
                	data.putExtra("account",mActivity.mStepPhone.mEtPhone.getText().toString());
                	data.putExtra("pwd", mEtPwd.getText().toString());
                	mActivity.setResult(200,data);
                }
                mActivity.finish();

            } else if (resultCode == -1 || resultCode == -10) {
                HpToast.showMessageBottom(mContext, "服务器异常！");
            } else if (resultCode == 0) {
                HpToast.showMessageBottom(mContext, "验证码错误，请重新输入！");
            } else if (resultCode == -2) {
                HpToast.showMessageBottom(mContext, "解析错误！");
            } else if (resultCode == -3) {
                HpToast.showMessageBottom(mContext, "网络异常！");
            }
            super.onPostExecute(result);
        }
    }

}
