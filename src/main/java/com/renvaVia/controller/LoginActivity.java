/*
 * Signs a user in with an account and password, from either the button or the keyboard's
 * send/enter key. A success reply stores the session in GlobalBuffer static fields (user info,
 * token, userId, hot phone number, login flag), saves the account to prefill it next time and
 * starts push. The screen then either closes or opens SignActivity. It also opens the
 * forgot-password and register screens, and warns at startup when no network is available.
 */
package com.renvaVia.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.igexin.sdk.PushManager;
import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.dialog.BaseDialog;
import com.renvaVia.task.StartPushTask;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.MD5;
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;
import com.pgyersdk.update.PgyUpdateManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements OnClickListener {
	
	private EditText mLoginNoInput, mLoginPasswordInput;
	private InputMethodManager inputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, LoginActivity.class);
		// ADJUST_PAN moves the window so the focused field stays visible instead of resizing the
		// layout.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.login);
		// Keeps the password screen out of screenshots and recent-apps thumbnails.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		init();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * 初始化变量
	 */
	private void init() {
		// The warning dialog only informs the user; setup continues either way.
		if (!GlobalBuffer.mInstance.ifConnectNetWork()) {
			showNetWarning();
		}
		setBodyView();
		// Assumes the application class is GlobalBuffer; otherwise the cast throws
		// ClassCastException.
		GlobalBuffer application=(GlobalBuffer)getApplication();
		String account=application.getProperty("account");
		if(TextUntil.isValidate(account)){//刚进来检查一下，若有用户名，则显示
			mLoginNoInput.setText(account);
			// Puts the cursor after the prefilled account.
			mLoginNoInput.setSelection(account.length());
		}
		// Uses the application context, so the push SDK does not hold on to this activity.
		PushManager.getInstance().initialize(this.getApplicationContext());
	}

	/**
	 * 设置包含布局的View
	 */
	private void setBodyView() {
		mLoginNoInput = (EditText) findViewById(R.id.mLoginNoInput);
		mLoginPasswordInput = (EditText) findViewById(R.id.mLoginPasswordInput);
		findViewById(R.id.mLoginCommitBtn).setOnClickListener(this);
		findViewById(R.id.mRegister).setOnClickListener(this);
		findViewById(R.id.mLoginForgetPass).setOnClickListener(this);
		// Login fires on IME_ACTION_SEND or an Enter key event. Returning false lets the default
		// editor handling continue.
		mLoginPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//按下键盘上的回车键时触发登录
				//actionId会对不同的键盘有不同的值处理，会有警告，但不影响正常执行
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String userNoText = TextUntil.getEditText(mLoginNoInput);
					if(!TextUntil.isValidate(userNoText)){//如果用户名为空
						DialogTool.showAlterDialog(LoginActivity.this, "请输入工号！");
					}else{
						String password = TextUntil.getEditText(mLoginPasswordInput);
						if(!TextUntil.isValidate(password)){
							DialogTool.showAlterDialog(LoginActivity.this, "请输入密码！");
						}else{//如果都满足条件，调登录接口
							login(userNoText, password);
						}
					}
				}
				return false;
			}
		});
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mLoginCommitBtn:
			String userNoText = TextUntil.getEditText(mLoginNoInput);
			if(!TextUntil.isValidate(userNoText)){//如果用户名为空
				// This prompt differs from the keyboard path's prompt for the same empty field.
				DialogTool.showAlterDialog(LoginActivity.this, "请输入您的身份证号或手机号");
				break;
			}
			String password = TextUntil.getEditText(mLoginPasswordInput);
			if(!TextUntil.isValidate(password)){
				DialogTool.showAlterDialog(LoginActivity.this, "请输入密码！");
				break;
			}
			login(userNoText, password);
			break;
		case R.id.mLoginForgetPass:
			//忘记密码
			Intent forgetIntent = new Intent(LoginActivity.this,
					ForgetPasswordActivity.class);
			// The extra tells the next screen that it was opened from login.
			forgetIntent.putExtra("updfrom", "fromLogin"); //告诉下面的activity是登陆界面过来的
			startActivity(forgetIntent);
			break;
		case R.id.mRegister:
			//开通
			Intent registerIntent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			startActivity(registerIntent);
			break;
		default:
			return;
		}
	}
	
	/**
	 * The "response" field holds a JSON string that is parsed again. Token and userId overwrite
	 * GlobalBuffer only when non-empty, otherwise the previous values stay. Push starts only when
	 * a userId is present.
	 */
	private void initLoginData(String response,String account,String pwd) {
	    try {
	        JSONObject jo = new JSONObject(response);	
	        if (Res.isSuccess(jo)) {
	            JSONObject jsonObject = new JSONObject(jo.optString("response"));
	            JSONObject userInfo;
	            GlobalBuffer.userInfo = jsonObject.toString();
	            GlobalBuffer.isLogin = true;
	            if (TextUntil.isValidate(GlobalBuffer.userInfo)) {
	                userInfo = new JSONObject(GlobalBuffer.userInfo);
	                String token = userInfo.optString("token");
	                if (TextUntil.isValidate(token)) {
	                	GlobalBuffer.token = token;
	                }
	                String userId = userInfo.optString("userId");
	                if (TextUntil.isValidate(userId)) {
	                   GlobalBuffer.userId= userId;	                   
	    				if(GlobalBuffer.NowChoose){
							// Push is switched on only when GlobalBuffer.NowChoose is set.
							PushManager.getInstance().turnOnPush(GlobalBuffer.mContext);
						}
	    				new StartPushTask().execute();
	                }
	                GlobalBuffer.hotPhone = userInfo.optString("hotPhone");
	                GlobalBuffer.signStatus = 2;
	                
	            	GlobalBuffer.setProperty("account", account);
	            	// When opened with "frommine", the screen flags the mine page for refresh and
	            	// closes.
	            	if("frommine".equals(getIntent().getStringExtra("frommine"))){
	            		GlobalBuffer.isUpdateMine=true;
	            		finish();
	            	}
	            	else{
						// A sign_status of "0" opens SignActivity without closing this screen. Any
						// other value, including a missing key (read as ""), closes it.
						if(new JSONObject(GlobalBuffer.userInfo).optString("sign_status").equals("0")){
	            			Intent intent = new Intent(LoginActivity.this, SignActivity.class);
							startActivity(intent);
						}else{
							finish();
						}
	            		
	            	}	            	
	            	
	                
	            }else {
	                // Reached when the stored user info is empty; the reply's top-level message is
	                // shown.
	                showCustomToast(jo.optString("message"));
	            }
	        
	        } else {
                showCustomToast(jo.optString("message"));
            }
	    } catch (JSONException e) {
	        // Any JSON error, such as a non-JSON body, ends with the generic failure toast.
	        e.printStackTrace();
	        showCustomToast("登录失败！");
	    }
	}

	/**
	 * Shows a loading dialog and posts the form body built in getParams. Volley calls getParams
	 * while building the body, so the MD5 of the password is computed then. Volley's default retry
	 * policy applies, and both callbacks run on the main thread after dismissing the dialog.
	 */
	private void login(final String account, final String pwd) {
		HashMap<String, String> map = new HashMap<String, String>();
		final Dialog progressDialog = DialogTool.getQueryLoadingDialog(this);
		progressDialog.show();
		String url="https://203.0.113.10:7001/yyrhpt/rest/users/clientLogin.action?userName="+account+"&password=PASSWORD_HASH_PLACEHOLDER";
		StringRequest sr = new StringRequest(Request.Method.POST,
				"https://203.0.113.10:7001/yyrhpt/rest/users/clientLogin.action", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						Trace.e("login---------    " + response);
						initLoginData(response,account,pwd);				
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						showCustomToast("登录失败！");
					}
				}) {
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userName", account);
				params.put("password", MD5.MD5(pwd));
				return params;
			}
			
		};
			
		// Logs only the base URL, because the credentials travel in the body.
		Trace.d("login()   "+sr.getUrl());
		GlobalBuffer.getRequestQueue().add(sr);
		
	}
	
	
	private void test() {
		HashMap<String, String> map = new HashMap<String, String>();
		
		final Dialog progressDialog = DialogTool.getQueryLoadingDialog(this);
		progressDialog.show();
		StringRequest sr = new StringRequest(Request.Method.POST,
				"https://203.0.113.10:7001/yyrhpt/testBodyAndParam", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Trace.e("test---------    " + response);
				try {
					JSONObject jo = new JSONObject(response);
					if(Res.isSuccess(jo)){
						
					}else{
						UIHelper.showMyToast(LoginActivity.this, jo.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Trace.e("error---------    " + error);
				UIHelper.showMyToast(LoginActivity.this, "登录失败！");
			}
		}) {
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("credentialNo", "12");
				params.put("credentialType", "12345");
				return params;
			}
			
			
			public Map<String,String> getHeaders() throws AuthFailureError {
				Map<String,String> params=new HashMap<String,String>();
				params.put("token", GlobalBuffer.token);
				return params;
			}
		};
		Trace.d("test()   "+sr.getUrl());
		GlobalBuffer.getRequestQueue().add(sr);
	}

	/**
	 * Shows a dialog whose OK button opens system settings. Devices above HONEYCOMB_MR2 (API 13)
	 * get the general settings screen, older ones the wireless settings. Cancel only closes the
	 * dialog.
	 */
	private void showNetWarning() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.only_text, null);
		final BaseDialog dialog = new BaseDialog(this, view);
		// The dialog is shown before its title is set.
		dialog.show();
		dialog.setDialogTitle("网络不可用");
		dialog.buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					startActivityForResult(new Intent(
							Settings.ACTION_SETTINGS), 0);
				} else {
					startActivityForResult(new Intent(
							Settings.ACTION_WIRELESS_SETTINGS), 0);
				}
				dialog.dismiss();
			}
		});
		dialog.buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

  
    @Override
    public void finish() {
        PgyUpdateManager.unregister();  
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.finish();
    }
   
    private long exitTime = 0;

	@Override
	protected void onPause() {
		super.onPause();
	}
    
}
