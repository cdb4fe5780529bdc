/*
 * Shows a titled page of image viewers with a back button that only closes the page. On create it
 * adds one ImageShower built from the "photoList" intent extra. initDataTypesResponse can add
 * further viewers by matching server-sent image types against the "images" intent extra. Each
 * viewer is added to mEditorsLayout and to editorList in the same order.
 */
package com.renvaVia.controller;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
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
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;
import com.renvaVia.view.ImageShower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片资料
 * 
 */
public class CommittedImagesActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * 左上角
	 */
	private TextView main_head_title;
	private LinearLayout btn_back;

	/**
	 * Vertical container for the viewers; a viewer's position here matches its position in
	 * editorList.
	 */
	private LinearLayout mEditorsLayout;
	private List<ImageShower> editorList;
	private View parentView;

	private ImageShower processingEditor;

	private String takePhotoPath;
	private Dialog progressDialog;
	private String feedBackId;
	private JSONArray typesDataJsonArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this,
				CommittedImagesActivity.class);
		// Inflated with a null parent, then kept in parentView as the root content view.
		parentView = getLayoutInflater()
				.inflate(R.layout.committed_images, null);
		setContentView(parentView);
		Init();
	}

	/**
	 * 初始化
	 */
	public void Init() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("图片资料");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		mEditorsLayout = (LinearLayout) findViewById(R.id.mEditorsLayout);
		editorList = new ArrayList<ImageShower>();
		// Must run last, because initData adds to both editorList and mEditorsLayout, which are
		// assigned just above.
		initData();
	}

	/**
	 * 加载数据
	 */
	private void initData() {

		ImageShower tempShower = new ImageShower(this);
		// The "photoList" extra is handed to the viewer as an unparsed string.
		tempShower.init(this, getIntent().getStringExtra("photoList"));
		// The number 1 matches the 1-based position that initDataTypesResponse gives to each image
		// entry.
		tempShower.setName("图片资料", 1);
		editorList.add(tempShower);
		mEditorsLayout.addView(tempShower);

	}

	public String getString(String s) {
		String path = null;
		if (s == null) {
			return "";
		}
		for (int i = s.length() - 1; i > 0; i--) {
			s.charAt(i);
		}
		return path;
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v) {
		// Only the back button is wired to this listener; any other id falls through to the empty
		// default branch.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取数据
	 */
	private void getDataTypesByVolley() {
		if (progressDialog == null)
			progressDialog = DialogTool.getQueryLoadingDialog(this);
		progressDialog.show();
		StringRequest sr = new StringRequest(
				Request.Method.POST,
				"https://203.0.113.10:7001/yyrhpt/rest/bills/dataList?applyType="
						+ getIntent().getStringExtra("code"),
				new Response.Listener<String>() {

					public void onResponse(String response) {
						progressDialog.dismiss();
						initDataTypesResponse(response);
					}
				}, new Response.ErrorListener() {

					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						showCustomToast("获取账户失败");
						Trace.e(error.toString());
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				if (TextUntil.isValidate(GlobalBuffer.userId)) {
					params.put("userId", GlobalBuffer.userId);
				} else {
					params.put("userId", "2");
				}
				params.put("token", GlobalBuffer.token);
				return params;
			}
		};
		sr.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		GlobalBuffer.getRequestQueue().add(sr);
	}

	/**
	 * 解析数据
	 * 
	 * @param response
	 */
	protected void initDataTypesResponse(String response) {
		try {
			Trace.e("getCashesDataByVolley---------    " + response);
			JSONObject jo = new JSONObject(response);
			// A lost session is checked before success, so it shows the login dialog even if the
			// response also looks successful.
			if (Res.isSessionLost(jo)) {
				UIHelper.showLoginDialog(this);
			} else if (Res.isSuccess(jo)) {
				// The "response" field is a JSON array stored as text; if the field is absent,
				// optString gives "", which the JSONArray constructor rejects with a
				// JSONException, handled below.
				typesDataJsonArray = new JSONArray(jo.optString("response"));
				if (typesDataJsonArray != null && typesDataJsonArray.length() > 0) {
					// Each element of the "images" extra is an object whose first key is a type id
					// and whose value is passed to the viewer.
					JSONArray imagesArray = new JSONArray(getIntent()
							.getStringExtra("images"));
					for (int typesNum = 0; typesNum < typesDataJsonArray
							.length(); typesNum++) {
						JSONObject tempTypeJson = typesDataJsonArray
								.getJSONObject(typesNum);
						for (int imagesArrayNum = 0; imagesArrayNum < imagesArray
								.length(); imagesArrayNum++) {
							JSONObject tempImagesJson = imagesArray
									.getJSONObject(imagesArrayNum);
							Iterator<String> tempImageKeys = tempImagesJson
									.keys();
							// Only the first key of each image object is compared; any further
							// keys in that object are ignored.
							if (tempImageKeys.hasNext()) {
								String tempImagesKey = tempImageKeys.next();
								// Example: types [{"id":"3","name":"X"}] and images
								// [{"5":"a"},{"3":"b"}] give a single viewer named X, numbered 2
								// (imagesArrayNum 1 + 1), holding "b". Viewers are ordered first
								// by type, then by image position.
								if (tempImagesKey.equals(tempTypeJson
										.optString("id"))) {
									ImageShower tempShower = new ImageShower(
											this);
									tempShower.init(this,
											tempImagesJson
													.optString(tempImagesKey));
									tempShower.setName(
											tempTypeJson.optString("name"),
											imagesArrayNum + 1);
									editorList.add(tempShower);
									mEditorsLayout.addView(tempShower);
								}
							}

						}
					}
				} else {
					showCustomToast("数据内容为空");
				}
			} else {
				showCustomToast(jo.optString("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showCustomToast("数据解析错误");
		}
	}

}
