/*
 * Loads a care item's operation-step form over HTTP and shows it as five swipeable pages, one per
 * step. init reads the work order number and saved results from the Intent, then posts a Volley
 * request. Only a successful response stores the steps array in optionsArray and calls initViews
 * to build the ViewPager. initPageView(pageNo) needs both optionsArray and views set; it adds one
 * MedicalListItemView per item and marks saved selections. A comment tap opens CommentActivity
 * with that step's memo and options.
 */
package com.renvaVia.controller.operationStep;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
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
import com.renvaVia.adapter.WorkOrderOptionPagerAdapter;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;
import com.renvaVia.view.MedicalListItemView;
import com.renvaVia.view.MedicalOptionItemListener;
import com.renvaVia.view.MedicalOptionLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalOptionBaseActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, MedicalOptionItemListener {
	/**
	 * Intent extra holding the id sent as the fwnrid query parameter.
	 */
	public static final String TYPE_ID_FLAG = "type_id";
	/**
	 * Intent extra whose value prefixes the page title.
	 */
	public static String TYPE_NAME_FLAG = "type_name";

	protected ViewPager vp;
	protected WorkOrderOptionPagerAdapter vpAdapter;
	/**
	 * Page views indexed by step, the same index used for optionsArray and workOrderValues.
	 */
	protected List<View> views;
	protected String title;

	protected GlobalBuffer globalBuffer;
	protected String workOrderNo = "0";
	/**
	 * Saved results per step: each object holds "execresult", a string with one character per
	 * item, and "execmemo"; stays null when the extra is missing or unparsable.
	 */
	protected JSONArray workOrderValues;
	protected JSONArray optionsArray;

	private LinearLayout back;
	
	/**
	 * Last selected page index, written only by setCurrentDot.
	 */
	private int currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this,
				MedicalOptionBaseActivity.class);
		setContentView(R.layout.medical_option_base);

		init();
	}
	
	public void initPageView(int pageNo) {
		if(optionsArray!=null){
			String selectValues = initPageValue(pageNo);
			MedicalOptionLayout medicalOptionLayout = (MedicalOptionLayout) views
					.get(pageNo);
			JSONObject targetObject;
			try {
				targetObject = optionsArray.getJSONObject(pageNo);
				if(optionsArray!=null){
					int sourceId = 0;
					// xh values 1 to 5 pick the step image; any other value leaves sourceId at 0.
					switch (targetObject.optInt("xh")) {
					case 1:
						sourceId = R.drawable.bg_shengmenzhunbei;
						break;
					case 2:
						sourceId = R.drawable.bg_pinggu;
						break;
					case 3:
						sourceId = R.drawable.bg_caozuozhunbei;
						break;
					case 4:
						sourceId = R.drawable.bg_caozuoguocheng;
						break;
					case 5:
						sourceId = R.drawable.bg_caozuohou;
						break;
					default:
						break;
					}
					medicalOptionLayout.setHeadImage(sourceId);
					// execresult is itself JSON text, a list of [title, [option strings]] pairs;
					// for example [["Wash",["a","b"]]] gives one item titled Wash with two option
					// lines.
					JSONArray itemArray = new JSONArray(targetObject.optString("execresult"));
					if (itemArray.length() > 0) {
						for (int i = 0; i < itemArray.length(); i++) {
							JSONArray tempArray = itemArray.getJSONArray(i);
							if(tempArray!=null){
								MedicalListItemView tempItemView = new MedicalListItemView(this);
								tempItemView.setTitle(tempArray.optString(0));
								JSONArray itemContentArray = tempArray.getJSONArray(1);
								if(itemContentArray != null && itemContentArray.length()>0){
									for (int j = 0; j < itemContentArray.length(); j++) {
										tempItemView.addOptionText(this,itemContentArray.optString(j));
									}
								}
								tempItemView.setStepNo(pageNo);
								tempItemView.setListener(this);
								if(TextUntil.isValidate(selectValues)){
									// Character i of the saved string controls item i: "0101"
									// selects items 1 and 3 (zero-based), and any digit other than
									// 1 leaves the item unselected.
									if(Integer.valueOf(selectValues.substring(i,i+1)) == 1){
										tempItemView.setSelectBtnStatus(true);
									}
								}
								medicalOptionLayout.addItemView(tempItemView);
							}
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	
	/**
	 * initData runs first so saved values are ready; pages exist only after the request succeeds.
	 */
	protected void init() {
		initData();
		getOptionsByVolley(getIntent().getStringExtra(TYPE_ID_FLAG));
	}

	protected void initData() {
		globalBuffer = (GlobalBuffer) getApplication();
		workOrderNo = getIntent().getStringExtra("workOrderNo");
		if (getIntent().hasExtra("workOrderValues")) {
			try {
				workOrderValues = new JSONArray(
						getIntent().getStringExtra("workOrderValues"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void initViews() {
		back = (LinearLayout) findViewById(R.id.btn_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);

		views = new ArrayList<View>();
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setOnPageChangeListener(this);
		// A type name "Dressing" gives "Dressing操作步骤"; this title is also passed to
		// CommentActivity.
		title = getIntent().getStringExtra(TYPE_NAME_FLAG) + "操作步骤";
		((TextView) findViewById(R.id.main_head_title)).setText(title);
		// Always five pages, whatever the length of optionsArray.
		for (int i = 0; i < 5; i++) {
			views.add(new MedicalOptionLayout(this));
		}
		vpAdapter = new WorkOrderOptionPagerAdapter(views, this);
		vp.setAdapter(vpAdapter);
	}
	

	// 初始化每个step 中各个子项的选中状态
	protected String initOptionValues(int stepNo) {
		return null;
	}

	/**
	 * Returns the step's "execresult", an empty string when the key is missing, or null when there
	 * are no saved values or the index is out of range, since the JSONException is caught.
	 */
	protected String initPageValue(int pageNo) {
		String selectValues = null;
		try {
			if (workOrderValues != null) {
				selectValues = workOrderValues
						.getJSONObject(pageNo)
						.optString("execresult");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return selectValues;
	}

	/**
	 * Same lookup as initPageValue but for the step's "execmemo" comment text.
	 */
	protected String initPageCommentValue(int pageNo) {
		String selectValues = null;
		try {
			if (workOrderValues != null) {
				selectValues = workOrderValues
						.getJSONObject(pageNo)
						.optString("execmemo");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return selectValues;
	}
	
	// 按钮点击事件监听器
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}

	/**
	 * 设置当前的引导页
	 */
	private void setCurrentDot(int position) {
		// Ignores out-of-range positions and repeats of the current page.
		if (position < 0 || position > views.size() - 1
				|| currentIndex == position) {
			return;
		}
		currentIndex = position;
	}

	@Override
	public void selectBtnClick(int stepNo, int itemPosition,
			boolean isClicked) {
	}

	@Override
	public void commentBtnClick(int stepNo, int itemPosition,boolean isClicked, String optionTitle) {
		// The page index is passed as the step number, so CommentActivity's 0 to 4 image mapping
		// applies. The options extra is the second element of item itemPosition in the step's
		// execresult. If parsing fails, that extra is left out and CommentActivity shows no option
		// rows.
		Intent intent = new Intent(this,CommentActivity.class);
		intent.putExtra("commentTitle", title);
		intent.putExtra("commentOptionTitle", optionTitle);
		intent.putExtra("workOrderComment", initPageCommentValue(stepNo));
		intent.putExtra(CommentActivity.COMMENT_STEP_NO_KEY, stepNo);
		try {
			intent.putExtra(CommentActivity.COMMENT_OPTIONS_KEY, new JSONArray(optionsArray.getJSONObject(stepNo)
					.optString("execresult")).getJSONArray(itemPosition).optString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(intent);
	}

	
	/**
	 * 根据护理内容id 查询表单内容
	 */
	private void getOptionsByVolley(String nodeId) {
		// The dialog is dismissed in both the success and error callbacks.
		final Dialog progressDialog = DialogTool.getQueryLoadingDialog(this);
		progressDialog.show();
		StringRequest sr = new StringRequest(Request.Method.POST,
				"https://203.0.113.1:7001/yyrhpt/rest/order/execDemo.action?fwnrid=" + nodeId,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						try {
							Trace.e("getOptionValuesByVolley---------    "
									+ response);
							JSONObject jo = new JSONObject(response);
							// A lost session is checked before success and shows the login dialog
							// instead of reading data.
							if (Res.isSessionLost(jo)) {
								UIHelper.showLoginDialog(MedicalOptionBaseActivity.this);
							} else {
								if (Res.isSuccess(jo)) {
									// The "response" field holds the steps array as JSON text;
									// without success no pages are built.
									optionsArray = new JSONArray(jo
											.optString("response"));
									initViews();
								} else {
									showCustomToast(jo.optString("message"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showCustomToast("返回数据错误");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						showCustomToast("查询表单失败");
						Trace.e(error.toString());
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Token and userId are read from GlobalBuffer's static fields each time Volley
				// asks for headers.
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", GlobalBuffer.token);
				params.put("userId", GlobalBuffer.userId);
				return params;
			}
		};
		// 10,000 ms timeout, one retry, default backoff multiplier.
		sr.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		GlobalBuffer.getRequestQueue().add(sr);
	}
}
