/*
 * Lets a user reset a forgotten password in two steps: ask for a verification code for a phone
 * number, then submit the phone number, code and new password. The code button checks the phone
 * field and posts the number with a Volley request. On success a 60-second countdown runs on that
 * button and the reply's "response" value is kept in yzNumber. The confirm text runs the input
 * checks in order and stops at the first failure, then starts LoadData, which hashes the code and
 * password, posts them on a background thread and reports a status code back to the UI thread.
 */
package com.renvaVia.controller;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.MD5;
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.TimeCountUtil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
* type name: ForgetPasswordActivity---忘记密码 
 */
public class ForgetPasswordActivity extends BaseActivity implements
		OnClickListener {
	private TextView tv_ok, main_head_title;
	private EditText confirm_new_pwd, new_pwd, phone_number, new_confirm ;
	private Button new_mabutton;
	private LinearLayout btn_back;
	private String mobile;
	private String newPassword;
	private String confirm_newPassword;
	private String oldPassword;
	
	/**
	 * Set from the "response" field of a successful code-request reply.
	 */
	protected String yzNumber;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, ForgetPasswordActivity.class);
		setContentView(R.layout.activity_forget_password);
		// FLAG_SECURE keeps this window's contents out of screenshots and off non-secure displays
		// while passwords are typed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		// Must run after setContentView, because findViewById only finds views in the inflated
		// layout.
		setView();
	}

	/**
	 * Binds the views and registers this activity as the click listener for the back area, the
	 * confirm text and the code button, so every tap goes through onClick.
	 */
	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("忘记密码");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		
		new_pwd = (EditText) findViewById(R.id.new_pwd);
		confirm_new_pwd = (EditText) findViewById(R.id.confirm_new_pwd);
	    tv_ok = (TextView) findViewById(R.id.tv_ok);
	    tv_ok.setOnClickListener(this);
	    new_confirm = (EditText) findViewById(R.id.new_confirm);
	    
	    phone_number =  (EditText) findViewById(R.id.phone_number);
	    new_mabutton =(Button) findViewById(R.id.new_mabutton);
	    new_mabutton.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		// Each case checks its fields in order and breaks at the first failure, so only one
		// message is shown per tap.
		switch (v.getId()) {
		case R.id.tv_ok:
			
			if(!TextUntil.isValidate(phone_number.getText().toString())){
				showCustomToast("请输入正确的手机号码");
				break;
	    	}
			// Unlike the other checks, a missing code is reported in an alert dialog instead of a
			// toast.
			if(!TextUntil.isValidate(new_confirm.getText().toString())){
				DialogTool.showAlterDialog(this, "请输入验证码");
				
				break;		
	    	}
			if(!TextUntil.isValidate(new_pwd.getText().toString())){
				showCustomToast("请输入新密码");
				break;
		    }
			if(!TextUntil.isValidate(confirm_new_pwd.getText().toString())){
				showCustomToast("确认新密码不能为空");
				break;
			}
			if(!TextUntil.isValidate(new_pwd.getText().toString())){
				showCustomToast("新密码格式不正确，请重新输入");
				break;
			}
			// Accepts lengths 6 to 16 inclusive: 5 characters is rejected, 16 is accepted and 17
			// is rejected.
			if(new_pwd.getText().toString().length() < 6 | new_pwd.getText().toString().length() > 16){
				showCustomToast("新密码格式不正确，请重新输入");
				break;
			}
			// The comparison is exact and case-sensitive; once it passes, LoadData is started to
			// submit the reset.
			if(!new_pwd.getText().toString().equals(confirm_new_pwd.getText().toString())){
				showCustomToast("两次密码不一致");
				break;
			}
			
			//如果都满足条件，调修改密码接口
			new LoadData().execute();
		 break;
		// Only the phone field is checked here; the code and passwords are not needed to request a
		// code.
		case R.id.new_mabutton:
			if (!TextUntil.isValidate(phone_number.getText().toString())) {
				showCustomToast("请输入正确的手机号码");
				break;
			}
			mobile = phone_number.getText().toString();
			// The button is passed on so the countdown can drive that same button after a
			// successful send.
			confirmPhoneByVolley(mobile, new_mabutton);
			break;	
		case R.id.btn_back:
			finish();
			break;
		default:
			return;
		}
	}

	/**
	 * Shows a loading dialog and posts the phone number as a URL query parameter, escaped with
	 * Uri.encode. The userId and token headers come from GlobalBuffer. Volley runs both callbacks
	 * on the main thread, and each callback dismisses the dialog first.
	 */
	private void confirmPhoneByVolley(String phoneString , final Button button){
		final Dialog progressDialog = DialogTool.getQueryLoadingDialog(this);
		progressDialog.show();
		StringRequest sr = new StringRequest(Request.Method.POST, 
				"https://203.0.113.10:7001/yyrhpt/rest/users/userLoginAction!usersYzm.action?phoneNo="+Uri.encode(phoneString),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						try {
							Trace.e("confirmPhoneByVolley---------    " +response  );
							JSONObject jo = new JSONObject(response);
							if(Res.isSuccess(jo)){
								// 60000 ms total with a 1000 ms interval gives 60 one-second
								// ticks.
								new TimeCountUtil(ForgetPasswordActivity.this, 60000, 1000,button).start();//倒计时一分钟
								UIHelper.showMyToast(ForgetPasswordActivity.this, "发送验证成功!");
								// If the reply has no "response" key, get throws JSONException and
								// the catch below shows the failure toast.
								yzNumber= jo.get("response").toString();
							}else{
								// optString returns an empty string when "message" is absent.
								UIHelper.showMyToast(ForgetPasswordActivity.this, jo.optString("message"));
							}
						
						} catch (JSONException e) {
							Trace.e(e.toString());
							UIHelper.showMyToast(ForgetPasswordActivity.this,"发送验证失败");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						UIHelper.showMyToast(ForgetPasswordActivity.this,"发送验证失败");
					}
				}) {
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", GlobalBuffer.userId);
				params.put("token", GlobalBuffer.token);
				return params;
			}
		};
		// Timeout of 10000 ms with one retry. With the default multiplier of 1, the retry's
		// timeout grows to 20000 ms, so there are at most two attempts.
		sr.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		GlobalBuffer.getRequestQueue().add(sr);
	}
	
	
	
	
	
	
	
	/**
	 * 忘记密码
	 *
	 */
	public class LoadData extends AsyncTask<String, Integer, String> {
 
		/**
		 * Filled in doInBackground and sent as the POST body.
		 */
		private HashMap<String, String> params = new HashMap<String, String>();
		/**
		 * Raw reply body, returned as the task result.
		 */
		public String returnResult = "";
		Dialog progressDialog;
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogTool.getQueryLoadingDialog(ForgetPasswordActivity.this);
			progressDialog.show();

		}
		@Override
		protected String doInBackground(String... input) {
			params.put("phoneNo", phone_number.getText().toString());
			params.put("confirmCode",  MD5.MD5( new_confirm.getText().toString()));
			// MD5加密,新密码
			params.put("password",  MD5.MD5( new_pwd.getText().toString()));
			
			
			int code = -1;
			try {
				HttpGetPost httpgetpost=new HttpGetPost(ForgetPasswordActivity.this);
				returnResult=httpgetpost.http_post("https://203.0.113.10:7001/yyrhpt//rest/users/userLoginAction!forgetCommit.action",params);
				Trace.e(   "ModifyPasswordActivity       returnResult:" + returnResult);
				// An empty reply counts as a failure without parsing.
				if (TextUntil.isValidate(returnResult)) {
					JSONObject jo = new JSONObject(returnResult);
					if (Res.isSuccess(jo)) {
						
						code=1;
					} else if (Res.isSessionLost(jo)){
						code = 999;
					} else if (Res.isNoData(jo)) {
						code=-1;
					} else {
						code=-1;
					}
				}else {
					code=-1;
				}
			} catch (Exception e) {
				Trace.e( "ModifyPasswordActivity ==" +e.toString());
				code=-3;
			}
			// The status code reaches the UI thread through publishProgress, while the body is
			// returned separately.
			publishProgress(code);
			return returnResult;
		}
 
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.dismiss();	
			if (values[0]==1) {
				UIHelper.showMyToast(ForgetPasswordActivity.this, "修改密码成功");
				// A successful reset closes this screen and returns to the previous activity.
				finish();
			} else if (values[0]==-1) {
				UIHelper.showMyToast(ForgetPasswordActivity.this, "修改密码失败");
			} else if (values[0]==-3) {
				UIHelper.showMyToast(ForgetPasswordActivity.this, "修改密码失败");
				
			}else if ( values[0]==999 ){
				// A lost session shows the login dialog instead of a toast.
				UIHelper.showLoginDialog(ForgetPasswordActivity.this);
			}
		}
 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
		}
	}
	
	

}
