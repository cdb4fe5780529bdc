/*
 * Forgot-password step that reads a phone number, checks it, and asks the server to send a
 * verification code to it. LoadData sends mPhone, which only a successful validate() sets, so
 * validate() has to pass before doNext() runs. Editing the field sets mIsChange, and only a
 * successful request clears it, just before the next step is started through
 * mOnNextActionListener.
 */
package com.renvaVia.controller.password;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.renvaVia.R;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.Trace;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 手机号码
 *
 */
public class StepPhone extends PwdStep implements View.OnClickListener, TextWatcher {

    /**
     * Fixed prefix that getPhoneNumber() wraps in brackets, so mPhone 13800000000 gives
     * (+86)13800000000.
     */
    private String mAreaCode = "+86"; // 区号
    private String mPhone; // 手机号

    /**
     * True until a code request succeeds and set back to true by any edit, so isChange() tells
     * whether the number changed since a code was last sent.
     */
    private boolean mIsChange = true;

    public EditText mEtPhone;

    public StepPhone(ForgetPwdActivity activity, View contentRootView) {
        super(activity, contentRootView);
    }

    @Override
    public String getPhoneNumber() {
        return "(" + mAreaCode + ")" + mPhone;
    }

    @Override
    public void initViews() {
        mEtPhone = (EditText) findViewById(R.id.et_phone);
    }

    @Override
    public void initEvents() {
        mEtPhone.addTextChangedListener(this);
    }

    @Override
    public void doNext() {
        // 请求发送验证码
        new LoadData().execute();
    }

    @Override
    public boolean validate() {
        // Cleared first so that a failed check leaves no earlier number behind for LoadData to
        // send.
        mPhone = null;
        boolean result = false;

        if (isNull(mEtPhone)) {
            showCustomToast("请填写手机号码");
            mEtPhone.requestFocus();

        } else {
            String phone = mEtPhone.getText().toString().trim();

            if (matchPhone(phone)) {
                mPhone = phone;
                result = true;

            } else {
                showCustomToast("手机号码不正确");
                mEtPhone.requestFocus();
            }
        }

        return result;
    }

    @Override
    public boolean isChange() {
        return mIsChange;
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

    @Override
    public void onClick(View v) {
    }

    /**
     * Posts the number to the verification-code action off the UI thread. It reports true only
     * when the reply is not the connectionerror marker, holds no failure result, parses as JSON
     * and has status 1.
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
			params.put("phoneNo", mPhone);
			try {
				HttpGetPost httpgetpost = new HttpGetPost(mContext);
				returnResult = httpgetpost
						.http_post("https://203.0.113.10:7001/yyrhpt/rest/users/userLoginAction!usersYzm.action?phoneNo="
								+ mPhone + "&type=1", params);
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
				// Any exception, such as unparsable JSON or a missing status, counts as failure.
				return false;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dismissLoadingDialog();
			// Runs on the UI thread after the request; mIsChange is cleared before next() so the
			// sent number counts as current.
			if(result){
				mIsChange = false;
				mOnNextActionListener.next();
			}else{
				showCustomToast("手机号码不可用或不存在");
			}
		}
		
    }
}
