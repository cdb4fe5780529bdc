/*
 * Lets the user rate and comment on a work order passed in as JSON through the "json" extra.
 * setView fills in the server-side person's details from that JSON. Tapping the form area fetches
 * the order detail with a Volley POST and opens MedicalOptionBaseActivity with the result. Tapping
 * the confirm button checks the star rating and the text, then runs LoadData, which posts the
 * comment from a background thread. On success, LoadData closes this screen and
 * ListDiscussActivity, sets the GlobalBuffer refresh flags, and opens a screen chosen by the "all"
 * extra.
 */
package com.renvaVia.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.controller.operationStep.MedicalOptionBaseActivity;
import com.renvaVia.controller.order.OrdersGroupActivity;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;
import com.renvaVia.util.image.LoadImageB;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussActivity extends BaseActivity implements View.OnClickListener {
	private TextView main_head_title;
	private View btn_back;
	private ImageView img_headIcon;
	private Button add_ok;
	private LinearLayout ll_doctor;
	private TextView discuss_wufu_count;
	private TextView discuss_name;
	private TextView discuss_age;
	private TextView discuss_doctor;
	private RatingBar rb_appraise_love;
	private EditText et_evaluation_description;
	/**
	 * Order object parsed from the "json" extra; its "id" is used as workOrderNo in both the
	 * detail request and the comment post.
	 */
	private JSONObject dataJson;
	private String id;
	/**
	 * stars, content and comments are set in onClick before LoadData starts, and doInBackground
	 * reads them from its worker thread.
	 */
	private String stars;
	private String content;
	private String comments;
	/**
	 * The value "notall" sends the user to WondersMainActivity after a successful post; any other
	 * value sends them to OrdersGroupActivity.
	 */
	private String all;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, DiscussActivity.class);
		setContentView(R.layout.activity_discuss);
		setView();
	}

	private void setView() {
		String json = getIntent().getStringExtra("json");
		type = getIntent().getStringExtra("type");
		try {
			dataJson = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		id = dataJson.optString("id");
		all = getIntent().getStringExtra("all");
		System.out.println(dataJson);
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("提交评论");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		findViewById(R.id.ll_form).setOnClickListener(this);
		img_headIcon = (ImageView) findViewById(R.id.img_headIcon);
		ll_doctor = (LinearLayout) findViewById(R.id.ll_doctor);
		discuss_wufu_count = (TextView) findViewById(R.id.discuss_wufu_count);
		// The server count is shown with the unit suffix 次 appended.
		discuss_wufu_count.setText(dataJson.optString("servercount") + "次");
		discuss_name = (TextView) findViewById(R.id.discuss_name);
		discuss_name.setText(dataJson.optString("servername"));
		discuss_age = (TextView) findViewById(R.id.discuss_age);
		discuss_age.setText(dataJson.optString("serverage"));
		discuss_doctor = (TextView) findViewById(R.id.discuss_doctor);
		String doctor = dataJson.optString("servertitle");
		// The doctor row is shown only when "serverid" passes TextUntil.isValidate; otherwise it
		// is removed from the layout.
		if (TextUntil.isValidate(dataJson.optString("serverid"))) {
			ll_doctor.setVisibility(View.VISIBLE);
		} else {
			ll_doctor.setVisibility(View.GONE);
			
		}
		// Loads the "servertx" image into the head icon, with R.drawable.default_s as the default
		// image.
		LoadImageB.getInstance().setImageForView(this,
				dataJson.optString("servertx"), img_headIcon,
				R.drawable.default_s);
		discuss_doctor.setText(doctor);
		rb_appraise_love = (RatingBar) findViewById(R.id.rb_appraise_love);
		et_evaluation_description = (EditText) findViewById(R.id.et_evaluation_description);
		add_ok = (Button) findViewById(R.id.add_ok);
		add_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_form:
			getOptionValuesByVolley(); // 详情
			break;
		case R.id.add_ok:
			// The cast truncates the rating, so 3.5 becomes "3" and 0.5 becomes "0", which the
			// check below rejects.
			stars = String.valueOf((int) rb_appraise_love.getRating());
			content = et_evaluation_description.getText().toString();
			// content is the copy that is validated, and comments is the copy sent as the
			// "content" parameter; both hold the same text.
			comments = et_evaluation_description.getText().toString();
			try {
				comments = new String(comments.getBytes("UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The star check runs before the text check, so a post with neither shows only the
			// star message.
			if (stars.equals("0")) {
				showCustomToast("星级不可为空");
				return;
			}
			if (!TextUntil.isValidate(content)) {
				showCustomToast("评论不可为空");
				return;
			}

			// Posting runs off the UI thread; the result comes back through onProgressUpdate.
			new LoadData().execute();

			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	// 查询订单详情数据
	private void getOptionValuesByVolley() {
		// A new dialog is created for each call and held in a final local, so each call's
		// listeners dismiss that call's own dialog.
		final Dialog progressDialog = DialogTool
				.getQueryLoadingDialog(DiscussActivity.this);
		progressDialog.show();
		StringRequest sr = new StringRequest(
				Request.Method.POST,
				"https://203.0.113.10:7001/yyrhpt/rest/order/orderApplyInfoAction!findOrderExecInfo.action?workOrderNo="
						+ id, new Response.Listener<String>() {

					public void onResponse(String response) {
						progressDialog.dismiss();
						try {
							Trace.e("getOptionValuesByVolley---------    "
									+ response);
							JSONObject jo = new JSONObject(response);
							if (Res.isSessionLost(jo)) {
								UIHelper.showLoginDialog(DiscussActivity.this);
							} else if (Res.isSuccess(jo)) {
								// The detail payload is passed to the next screen as unparsed
								// text.
								getIntoForm(jo.optString("response"));
							} else {
								showCustomToast(jo.optString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showCustomToast("返回数据错误");
						}
					}
				}, new Response.ErrorListener() {

					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						showCustomToast("查询表单失败");
						Trace.e(error.toString());
					}
				}) {
			// Sends the token and userId from GlobalBuffer as request headers.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", GlobalBuffer.token);
				params.put("userId", GlobalBuffer.userId);
				return params;
			}
		};

		// 10-second timeout, one retry, and Volley's default backoff multiplier.
		sr.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		Trace.e("getOptionValuesByVolley URL:==" + sr.getUrl());
		GlobalBuffer.getRequestQueue().add(sr);

	}

	/**
	 * 跳转到详情
	 * 
	 * @param workOrderValues
	 */

	private void getIntoForm(String workOrderValues) {
		// The form type id and name come from the order's "fwnrid" and "fwnrname" fields.
		Intent intent = new Intent(this, MedicalOptionBaseActivity.class);
		intent.putExtra(MedicalOptionBaseActivity.TYPE_ID_FLAG, dataJson.optString("fwnrid"));
		intent.putExtra(MedicalOptionBaseActivity.TYPE_NAME_FLAG,
				dataJson.optString("fwnrname"));
		intent.putExtra("workOrderNo", id);
		intent.putExtra("workOrderValues", workOrderValues);
		startActivity(intent);
	}

	/**
	 * HTTP请求
	 * 
	 */
	public class LoadData extends AsyncTask<String, Integer, String> {
		Dialog progressDialog;
		private HashMap<String, String> params = new HashMap<String, String>();
		public String returnResult = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogTool
					.getQueryLoadingDialog(DiscussActivity.this);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... input) {
			String request_url = "https://203.0.113.10:7001/yyrhpt//rest/admin/order/comment.action";// 评论

			params.put("workOrderNo", id);
			params.put("starNum", stars);
			params.put("content", comments);
			// Result codes are 1 for success, 999 for a lost session, -1 for an empty or
			// unsuccessful reply, and -3 for any exception.
			int statusCode;
			HttpGetPost httpgetpost = null;
			try {
				httpgetpost = new HttpGetPost(mImplContext);
				returnResult = httpgetpost.http_post(request_url, params);
				Trace.e("DiscussActivity       returnResult:"
						+ returnResult);
				if (!TextUntil.isValidate(returnResult)) {
					statusCode = -1;
				} else {
					JSONObject jo = new JSONObject(returnResult);
					// Here success is checked before a lost session, the reverse of the order used
					// in the Volley handler.
					if (Res.isSuccess(jo)) {
						statusCode = 1;
					} else if (Res.isSessionLost(jo)) {
						statusCode = 999;
					} else if (Res.isNoData(jo)) {
						statusCode = -1;
					} else {
						statusCode = -1;
					}
				}
			} catch (Exception e) {
				statusCode = -3;
				Trace.e("DiscussActivity" + " ==" + e.toString());
			}
			// The status is delivered through publishProgress so that it is handled on the UI
			// thread; onPostExecute adds nothing beyond the base call.
			publishProgress(statusCode);
			return returnResult;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The dialog is dismissed before any code is examined, so it closes for every outcome.
			progressDialog.dismiss();
			if (values[0] == 1) {
				UIHelper.showMyToast(DiscussActivity.this, "评论成功");

				// Closes the comment list through its static instance and then closes this screen
				// before starting the next one.
				ListDiscussActivity.instance.finish();
				DiscussActivity.this.finish();
				if (all.equals("notall")) {
					// Both branches set the same refresh flags; they differ only in the target
					// activity and the "from" extra.
					GlobalBuffer.isUpdateOrdersFinish = true;
					GlobalBuffer.isUpdateOrdersAll = true;
				Intent intent = new Intent(DiscussActivity.this,WondersMainActivity.class);

				intent.putExtra("from", "DiscussActivity");

				startActivity(intent);
				}else {
					GlobalBuffer.isUpdateOrdersFinish = true;
					GlobalBuffer.isUpdateOrdersAll = true;
					Intent intent = new Intent(DiscussActivity.this,OrdersGroupActivity.class);

					intent.putExtra("from", "AllDiscussActivity");
					
					startActivity(intent);
				}
			}
			if (values[0] == -1) {
				UIHelper.showMyToast(DiscussActivity.this, "没有返回数据");
			}
			if (values[0] == -3) {
				UIHelper.showMyToast(DiscussActivity.this, "评论失败");
			}
			if (values[0] == 999) {
				UIHelper.showLoginDialog(DiscussActivity.this);
			}
		}

		protected void onPostExecute(String returnResult) {
			super.onPostExecute(returnResult);
		}
	}

}
