/*
 * Lets the signed-in user change the phone number bound to the account. Each of the two phone
 * fields has its own code-request button, which posts that number through Volley with the session
 * userId and token as headers and, on success, starts a 60-second countdown on the button. The
 * confirm button checks that all four fields are non-empty, then runs LoadData. LoadData posts
 * both numbers with MD5-hashed codes off the UI thread and turns the JSON reply into a result
 * code. The UI thread maps that code to a toast, a finish, or a login prompt, and success also
 * sets GlobalBuffer.isUpdateMine.
 */
package com.renvaVia.controller.mine;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.controller.GlobalBuffer;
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

public class ModiftyPhoneActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout btn_back;
	private TextView main_head_title,tv_ok;
	
	private EditText phone_old_number,old_confirm,phone_new_number,new_confirm;
	private Button old_mabutton,new_mabutton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Uses the BaseActivity overload that also receives this instance and its class, not the
		// plain Activity onCreate.
		super.onCreate(savedInstanceState, this, ModiftyPhoneActivity.class);
		setContentView(R.layout.modifty_phone);
		// Must follow setContentView, because every findViewById in setView searches the inflated
		// layout and would return null before it.
		setView();
	}

	private void setView(){
		main_head_title = (TextView)this.findViewById(R.id.main_head_title); 
		main_head_title.setText("绑定手机号码修改");
		
		btn_back = (LinearLayout)findViewById(R.id.btn_back);
		// The back control is shown and routed to onClick, whose btn_back case simply finishes the
		// activity.
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		
		phone_old_number = (EditText)findViewById(R.id.phone_old_number);
		old_confirm = (EditText)findViewById(R.id.old_confirm);
		old_mabutton = (Button)findViewById(R.id.old_mabutton);
		old_mabutton.setOnClickListener(this);
		
		phone_new_number = (EditText)findViewById(R.id.phone_new_number);
		new_confirm = (EditText)findViewById(R.id.new_confirm);
		new_mabutton = (Button)findViewById(R.id.new_mabutton);
		new_mabutton.setOnClickListener(this);
		
		tv_ok = (TextView)findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(this);
	}
	
	/**
	 * One-shot submit task: onClick creates a new instance for each tap, since an AsyncTask can be
	 * executed only once.
	 */
	public class LoadData extends AsyncTask<String, Integer, String> {

		/**
		 * Created and shown in onPreExecute on the UI thread, and dismissed in onProgressUpdate
		 * once a result code arrives.
		 */
		Dialog progressDialog;
		private HashMap<String, String> params = new HashMap<String, String>();
		/**
		 * Holds the raw response body, and stays "" if http_post throws before assigning it.
		 */
		public String returnResult = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogTool.getQueryLoadingDialog(ModiftyPhoneActivity.this);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... input) {
			// Result codes are 1 for success, -1 for an empty or unsuccessful reply, -3 for any
			// exception, and 999 for a lost session; every branch below overwrites the initial 0.
			int resultCode = 0;
			params.put("oldsj", phone_old_number.getText().toString());
			// Both verification codes are sent as MD5 hashes of the typed text, while the phone
			// numbers go as plain text.
			params.put("oldyzm", MD5.MD5(old_confirm.getText().toString()));
			params.put("newsj", phone_new_number.getText().toString());
			params.put("newyzm", MD5.MD5(new_confirm.getText().toString()));
			try {
				HttpGetPost httpgetpost = new HttpGetPost(ModiftyPhoneActivity.this);
				returnResult =  httpgetpost.http_post("https://203.0.113.10:7001/yyrhpt/rest/users/phoneConfirm.action", params);
				Trace.e("ModifyPasswordActivity" + "       returnResult:" + returnResult);
				// An empty or invalid body skips JSON parsing and counts as -1.
				if (TextUntil.isValidate(returnResult)) {
					JSONObject jo = new JSONObject(returnResult);
					// Checked in order: success, then lost session, then no data; no-data and any
					// other reply both end as -1.
					if (Res.isSuccess(jo)) {
						resultCode = 1;
						GlobalBuffer.isUpdateMine = true;
					}else if(Res.isSessionLost(jo)){
						resultCode = 999;
					} else if (Res.isNoData(jo)) {
						resultCode = -1;
					} else {
						resultCode = -1;
					}
				} else {
					resultCode = -1;
				}
			} catch (Exception e) {
				Trace.e("ModifyPasswordActivity" + " ==" + e.toString());
				resultCode = -3;
			}
			// The code reaches the UI thread through publishProgress, so onProgressUpdate, not
			// onPostExecute, handles the outcome.
			publishProgress(resultCode);

			return returnResult;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Dismissed before branching, so the dialog closes for every code.
			progressDialog.dismiss();
			if (values[0] == 1) {
				UIHelper.showMyToast(ModiftyPhoneActivity.this,"修改电话成功");
				// Only success closes the screen; on failure the typed values stay for another
				// attempt.
				finish();
			} else if (values[0] == -1) {
				UIHelper.showMyToast(ModiftyPhoneActivity.this,"修改电话失败");
			} else if (values[0] == -3) {
				UIHelper.showMyToast(ModiftyPhoneActivity.this,"修改电话失败");
			}else if(values[0]==999){
				// A lost session opens the login dialog instead of a toast.
				UIHelper.showLoginDialog(ModiftyPhoneActivity.this);
			}
		}

		@Override
		protected void onPostExecute(String returnResult) {
			super.onPostExecute(returnResult);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ok:
			// Fields are checked in order: old phone, old code, new phone, new code. The first
			// empty one shows its toast and stops, so LoadData starts only when all four pass.
			if (!TextUntil.isValidate(phone_old_number.getText().toString()))
				showCustomToast("旧手机不能为空");
			else if (!TextUntil.isValidate(old_confirm.getText().toString()))
				showCustomToast("旧验证码不能为空");
			else if (!TextUntil.isValidate(phone_new_number.getText().toString()))
				showCustomToast("新手机不能为空");
			else if (!TextUntil.isValidate(new_confirm.getText().toString()))
				showCustomToast("新验证码不能为空");
			else {
				new LoadData().execute();
			}
			break;
		case R.id.new_mabutton:
			// Requesting a code needs only the matching phone number, not the code field.
			if (!TextUntil.isValidate(phone_new_number.getText().toString()))
				showCustomToast("新手机不能为空");
			else {
				confirmPhoneByVolley(phone_new_number.getText().toString(), new_mabutton);
			}
			break;
		case R.id.old_mabutton:
			if (!TextUntil.isValidate(phone_old_number.getText().toString()))
				showCustomToast("旧手机不能为空");
			else {
				confirmPhoneOldByVolley(phone_old_number.getText().toString(), old_mabutton);
			}

			break;
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 请求旧手机验证数据
	 */
	private void confirmPhoneOldByVolley(String phoneString,final Button button) {
		// Shown while the request is in flight and dismissed in both the success and error
		// listeners.
		final Dialog progressDialog = DialogTool.getQueryLoadingDialog(this);
		progressDialog.show();
		// The number is URI-encoded into the query string; this request sends no body parameters.
		StringRequest sr = new StringRequest(Method.POST, "https://203.0.113.10:7001/yyrhpt/rest/users/userLoginAction!usersYzm.action?phoneNo="+Uri.encode(phoneString), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				try {
					Trace.e("confirmPhoneByVolley---------    " + response);
					JSONObject jo = new JSONObject(response);
					if (Res.isSuccess(jo)) {
						// TimeCountUtil gets 60000 ms in total and a 1000 ms tick for the same
						// button that was tapped.
						new TimeCountUtil(ModiftyPhoneActivity.this, 60000, 1000, button).start();
						UIHelper.showMyToast(ModiftyPhoneActivity.this, "发送验证成功!");
					} else {
						// Any reply without success shows the server's message field as the toast.
						UIHelper.showMyToast(ModiftyPhoneActivity.this, jo.optString("message"));
					}
				} catch (JSONException e) {
					Trace.e(e.toString());
					UIHelper.showMyToast(ModiftyPhoneActivity.this, "发送验证失败");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				UIHelper.showMyToast(ModiftyPhoneActivity.this, "发送验证失败");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", GlobalBuffer.userId);
				params.put("token", GlobalBuffer.token);
				return params;
			}
		};
		// 10000 ms initial timeout, with Volley's default retry count and backoff multiplier.
		sr.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		GlobalBuffer.getRequestQueue().add(sr);
	}
	
	/**
	 * 获取验证码
	 */
	private void confirmPhoneByVolley(String phoneString,final Button button) {
		final Dialog progressDialog = DialogTool.getQueryLoadingDialog(this);
		progressDialog.show();
		// Same flow as confirmPhoneOldByVolley, but this action targets the new number.
		StringRequest sr = new StringRequest(Method.POST, "https://203.0.113.10:7001/yyrhpt/rest/users/userLoginAction!newYzm.action?phoneNo="+Uri.encode(phoneString), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				try {
					Trace.e("confirmPhoneByVolley---------    " + response);
					JSONObject jo = new JSONObject(response);
					if (Res.isSuccess(jo)) {
						new TimeCountUtil(ModiftyPhoneActivity.this, 60000, 1000, button).start();
						UIHelper.showMyToast(ModiftyPhoneActivity.this, "发送验证成功!");
					} else {
						UIHelper.showMyToast(ModiftyPhoneActivity.this, jo.optString("message"));
					}
				} catch (JSONException e) {
					Trace.e(e.toString());
					UIHelper.showMyToast(ModiftyPhoneActivity.this, "发送验证失败");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				UIHelper.showMyToast(ModiftyPhoneActivity.this, "发送验证失败");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", GlobalBuffer.userId);
				params.put("token", GlobalBuffer.token);
				return params;
			}
		};
		sr.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		GlobalBuffer.getRequestQueue().add(sr);
	}
}
