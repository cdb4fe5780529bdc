/*
 * Edits the guardian's phone number with the same layout as the name editor. The field is filled
 * from the "mobilePhone" extra, cleared by the delete icon, and saved when TextUntil accepts it.
 * LoadData posts keeperPhone to the same update endpoint in the background and reduces the reply
 * to a status code. It delivers that code through publishProgress to the UI thread, where the
 * loading dialog is dismissed. The code then picks a toast, closes the screen, or asks the user to
 * log in again.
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

public class ModiftyKeeperPhoneActivity extends BaseActivity implements View.OnClickListener {

	private TextView cancel, save;
	private TextView main_head_title; // 顶部标题
	private EditText name;
	private RelativeLayout rl_imgDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, ModiftyKeeperPhoneActivity.class);
		// Reuses activity_modifty_keeper, so the EditText keeps the id name even though it holds a
		// phone number here.
		setContentView(R.layout.activity_modifty_keeper);
		setView();
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("监护人电话");
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(this);
		save = (TextView) findViewById(R.id.save);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(this);
		name = (EditText) findViewById(R.id.name);
		name.setText(getIntent().getStringExtra("mobilePhone"));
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
			// Any text that TextUntil.isValidate accepts is sent as it is; no phone format check
			// is made here.
			if (TextUntil.isValidate(name.getText().toString())) {
				new LoadData().execute();
			} else {
				showCustomToast("电话不能为空");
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
					.getQueryLoadingDialog(ModiftyKeeperPhoneActivity.this);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... input) {
			int result_data;
			// The only parameter is keeperPhone; the endpoint is the same one the name editor
			// posts keeperName to.
			params.put("keeperPhone", name.getText().toString());
			try {
				HttpGetPost httpgetpost = new HttpGetPost(
						ModiftyKeeperPhoneActivity.this);
				returnResult = httpgetpost
						.http_post(
								"https://203.0.113.10:7001/yyrhpt/rest/users/clientUpdate.action",
								params);

				System.out.println("列表       returnResult:" + returnResult);
				// Checks run in order: a connectionerror reply gives -3, a raw "result":"failure"
				// substring gives -1, and only after both is the text parsed as JSON.
				if (returnResult.equals("connectionerror")) {
					result_data = -3;
				} else {
					if (returnResult
							.contains("\"result\":\"failure\"")) {
						result_data = -1;
					} else {
						JSONObject jo = new JSONObject(returnResult);
						// After parsing, success gives 1 and sets GlobalBuffer.isUpdateMine, a
						// lost session gives 999, and anything else gives -1.
						if (Res.isSuccess(jo)) {
							result_data = 1;
							GlobalBuffer.isUpdateMine = true;
						} else if (Res.isSessionLost(jo)) {
							result_data = 999;
						} else {
							result_data = -1;
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including a JSON parse error, is reported as -3.
				result_data = -3;
				Trace.e("DiscussActivity ==" + e.toString());
			}
			publishProgress(result_data);
			return returnResult;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The dialog created in onPreExecute is dismissed first, whatever the code.
			progressDialog.dismiss();
			if (values[0] == 1) {
				HpToast.showMessageBottom(ModiftyKeeperPhoneActivity.this, "修改成功");
				// Only code 1 closes the screen; failures leave the typed number in place.
				finish();
			} else if (values[0] == -1) {
				HpToast.showMessageBottom(ModiftyKeeperPhoneActivity.this, "修改失败");
			} else if (values[0] == -2) {
				HpToast.showMessageBottom(ModiftyKeeperPhoneActivity.this, "解析错误");
			} else if (values[0] == -3) {
				HpToast.showMessageBottom(ModiftyKeeperPhoneActivity.this, "网络错误");
			} else if (values[0] == 999) {
				UIHelper.showLoginDialog(ModiftyKeeperPhoneActivity.this);
			}
		}

		@Override
		protected void onPostExecute(String returnResult) {
			super.onPostExecute(returnResult);
		}
	}
}
