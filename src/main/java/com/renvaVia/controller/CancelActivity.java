/*
 * Shows the order number from the orderNo extra and, when OK is tapped, posts a cancel request
 * through the shared Volley queue. A lost session opens the login dialog, and success sets the
 * refresh flags for the receiving and all-orders lists and closes the screen. Any other reply
 * shows the server's message. A loading dialog covers the request and is dismissed on every
 * outcome.
 */
package com.renvaVia.controller;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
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
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.Res;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取消订单: 确认后提交取消, 成功后通知待接单和全部列表刷新并关闭
 */
public class CancelActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout btn_back;
	private TextView main_head_title, tv_orderno, tv_ok;
	private String orderNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, CancelActivity.class);
		setContentView(R.layout.activity_cancel);
		// Read once here and reused by both the label and the request parameters.
		orderNo = getIntent().getStringExtra("orderNo");
		setView();
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("取消订单");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_orderno = (TextView) findViewById(R.id.tv_orderno);
		tv_orderno.setText("订单号：" + orderNo);
		tv_ok = (TextView) findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ok:
			cancelOrderByVolley();
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 取消订单
	 */
	private void cancelOrderByVolley() {
		final Dialog progressDialog = DialogTool.getQueryLoadingDialog(this);
		progressDialog.show();
		StringRequest sr = new StringRequest(Method.POST, "https://203.0.113.10:7001/yyrhpt/rest/users/orderAction!cancelOrder.action", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				try {
					Trace.e("cancelOrderByVolley---------    " + response);
					JSONObject jo = new JSONObject(response);
					// Session loss is checked before success, so an expired login leads to the
					// login dialog rather than a message.
					if (Res.isSessionLost(jo)) {
						UIHelper.showLoginDialog(CancelActivity.this);
					} else if (Res.isSuccess(jo)) {
						showCustomToast("订单已取消");
						// Only shared flags are set here; the lists are not called directly, so
						// the refresh happens wherever these flags are checked.
						GlobalBuffer.isUpdateOrdersReceiving = true;
						GlobalBuffer.isUpdateOrdersAll = true;
						finish();
					} else {
						showCustomToast(jo.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON finds the dialog already dismissed and leaves
					// the screen open for another try.
					showCustomToast("解析错误");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				showCustomToast("取消失败");
				Trace.e(error.toString());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderNo", orderNo);
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Credentials go out as headers read from GlobalBuffer when Volley builds the
				// request, so a logout before sending sends empty values.
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", GlobalBuffer.token);
				params.put("userId", GlobalBuffer.userId);
				return params;
			}
		};
		// Ten-second timeout per attempt, with Volley's default retry count and backoff
		// multiplier, so a timed-out POST can be sent again.
		sr.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		GlobalBuffer.getRequestQueue().add(sr);
	}

}
