/*
 * Edits the guardian's name: the field is filled from the "name" intent extra, the delete icon
 * clears it, and save posts it if TextUntil accepts it. LoadData shows a loading dialog and posts
 * keeperName to the update endpoint off the UI thread. It maps the reply to a status code and
 * passes it to onProgressUpdate. That method dismisses the dialog and shows a toast, closes the
 * screen on success, or opens the login dialog when the session is lost.
 */
package com.renvaVia.controller.mine;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.HpToast;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class ModiftyKeeperActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView cancel, save;
	private TextView main_head_title; // 顶部标题
	private EditText name;
	private RelativeLayout rl_imgDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, ModiftyKeeperActivity.class);
		setContentView(R.layout.activity_modifty_keeper);
		setView();
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("监护人姓名");
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(this);
		save = (TextView) findViewById(R.id.save);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(this);
		name = (EditText) findViewById(R.id.name);
		name.setText(getIntent().getStringExtra("name"));
		rl_imgDelete = (RelativeLayout) findViewById(R.id.rl_imgDelete);
		rl_imgDelete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.rl_imgDelete:
			name.setText("");
			break;
		case R.id.save:
			// A request starts only when TextUntil.isValidate accepts the text; otherwise a toast
			// reports the name as empty.
			if (TextUntil.isValidate(name.getText().toString())) {
				new LoadData().execute();
			} else {
				showCustomToast("姓名不能为空");
			}
			break;
		}
	}

	public class LoadData extends AsyncTask<String, Integer, String> {
		private HashMap<String, String> params = new HashMap<String, String>();
		public String returnResult = "";
		Dialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogTool
					.getQueryLoadingDialog(ModiftyKeeperActivity.this);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... input) {
			// Status codes set below: 1 success, -1 rejected, -3 connection error or any
			// exception, 999 session lost.
			int result_data;
			params.put("keeperName", name.getText().toString());
			try {
				HttpGetPost httpgetpost = new HttpGetPost(
						ModiftyKeeperActivity.this);
				returnResult = httpgetpost
						.http_post(
								"https://203.0.113.10:7001/yyrhpt/rest/users/clientUpdate.action",
								params);

				System.out.println("列表       returnResult:" + returnResult);
				// The reply is compared to the exact text connectionerror before any parsing; a
				// match maps to -3.
				if (returnResult.equals("connectionerror")) {
					result_data = -3;
				} else {
					// A reply containing "result":"failure" is treated as -1 by a plain text check
					// without parsing. Other replies are parsed and judged by Res.isSuccess first,
					// then Res.isSessionLost.
					if (returnResult
							.contains("\"result\":\"failure\"")) {
						result_data = -1;
					} else {
						JSONObject jo = new JSONObject(returnResult);
						if (Res.isSuccess(jo)) {
							result_data = 1;
							// Set only on success; a failed save leaves the flag unchanged.
							GlobalBuffer.isUpdateMine = true;
						} else if (Res.isSessionLost(jo)) {
							result_data = 999;
						} else {
							result_data = -1;
						}
					}
				}

			} catch (Exception e) {
				// A JSON parse error on a non-JSON reply also lands here and is reported as -3.
				result_data = -3;
				Trace.e("DiscussActivity ==" + e.toString());
			}
			// The code goes through publishProgress so that onProgressUpdate, which runs on the UI
			// thread, can dismiss the dialog and show the result.
			publishProgress(result_data);
			return returnResult;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.dismiss();
			// For 1 the toast is shown and finish closes the editor; every other code leaves the
			// screen open.
			if (values[0] == 1) {
				HpToast.showMessageBottom(ModiftyKeeperActivity.this, "修改成功");
				finish();
			} else if (values[0] == -1) {
				HpToast.showMessageBottom(ModiftyKeeperActivity.this, "修改失败");
			} else if (values[0] == -2) {
				HpToast.showMessageBottom(ModiftyKeeperActivity.this, "解析错误");
			} else if (values[0] == -3) {
				HpToast.showMessageBottom(ModiftyKeeperActivity.this, "网络错误");
			} else if (values[0] == 999) {
				// 999 shows no toast and opens the login dialog instead.
				UIHelper.showLoginDialog(ModiftyKeeperActivity.this);
			}
		}

		@Override
		protected void onPostExecute(String returnResult) {
			super.onPostExecute(returnResult);
		}
	}
}
