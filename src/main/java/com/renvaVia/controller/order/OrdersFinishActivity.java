/*
 * Shows the signed-in user's finished orders as a paged list with pull-to-refresh. Each load runs
 * a LoadData task that fetches one page of ten by page index, appends the returned JSON objects to
 * jsonList, and feeds them to one adapter created on the first non-empty result. A load can be
 * started by initData, by the retry or empty panels, by a pull-down gesture, or by the scroll
 * listener when the list stops at its last row. mMoreProcessing is set before each start and
 * cleared at the end of onPostExecute, and isEnd decides whether the footer stays and whether
 * paging goes on.
 */
package com.renvaVia.controller.order;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.adapter.OrdersFinishAdapter;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.UIHelper;
import com.renvaVia.view.MyListView;
import com.renvaVia.view.ptr.PtrClassicFrameLayout;
import com.renvaVia.view.ptr.PtrDefaultHandler;
import com.renvaVia.view.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 已完成的订单页面
 */
public class OrdersFinishActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView listView;
	private ProgressBar foot_progress;
	private TextView foot_more;
	private LinearLayout llNetError;
	private LinearLayout ll_load_empty;
	private LinearLayout progressLoad;

	// 数据
	private int page = 0;
	/**
	 * Taken from the server's isEnd field, or forced true when a success carries no response;
	 * while true the footer is removed and scrolling loads no further pages.
	 */
	private boolean isEnd = false;
	private OrdersFinishAdapter adapter;
	private List<JSONObject> jsonList;

	// 下啦刷新
	private PtrClassicFrameLayout ptrFrame;
	/**
	 * True only during a pull-down load: onPreExecute then restarts at page 0, and onPostExecute
	 * clears the old rows before adding new ones and closes the refresh header.
	 */
	private boolean isPullDown = false;
	/**
	 * Recomputed on every scroll; true only when the last adapter row, counting the footer, is on
	 * screen and the list is not empty.
	 */
	private boolean isShowAllHaveData;
	/**
	 * Guard for one load at a time: pull-down and scroll paging start nothing while it is true.
	 */
	private boolean mMoreProcessing = false;
	private View footer;
	/**
	 * Tracks whether the footer is attached, so onPostExecute never adds it twice after removing
	 * it at the last page.
	 */
	private boolean hadFooterView = false;

	// 身份证号和身份证类型
	private String idType;
	private String idNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, OrdersFinishActivity.class);
		setContentView(R.layout.activity_orders_finish);
		init();
	}

	private void init() {
		setView();
		setListener();
		initData();
	}

	private void initData() {
		// 重置刷新标记并加载数据
		if (GlobalBuffer.isUpdateOrdersFinish) {
			GlobalBuffer.isUpdateOrdersFinish = false;
		}
		// Marked before the task starts so a pull-down or scroll during the first load does not
		// start a second one.
		mMoreProcessing = true;
		new LoadData().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 如果是从评价页面 评价返回的就刷新数据
		if (GlobalBuffer.isUpdateOrdersFinish) {
			GlobalBuffer.isUpdateOrdersFinish = false;
			// Rows are emptied and paging reset before reloading, otherwise page 0 would be
			// appended after the old rows.
			if (jsonList != null) {
				jsonList.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			page = 0;
			isEnd = false;
			initData();
		}
	}

	private void setView() {
		listView = (ListView) findViewById(R.id.Compensate_listView);
		jsonList = new ArrayList<JSONObject>();
		progressLoad = (LinearLayout) findViewById(R.id.progress_load);
		llNetError = (LinearLayout) findViewById(R.id.ll_neterror);
		llNetError.setOnClickListener(this);
		ll_load_empty = (LinearLayout) findViewById(R.id.ll_load_empty);
		ll_load_empty.setOnClickListener(this);
		
		// If the stored user info does not parse, the error is only logged and both id fields stay
		// null.
		try {
			JSONObject json = new JSONObject(GlobalBuffer.userInfo);
			idType = json.optString("idType");
			idNo = json.optString("idNo");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The footer is attached before any adapter is set, so it shows under the list from the
		// first load.
		footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) footer.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) footer
				.findViewById(R.id.listview_foot_progress);
		footer.setClickable(false);
		listView.addFooterView(footer);
		hadFooterView = true;// 已经添加了底部

		// 下啦刷新
		ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view);
		ptrFrame.setLastUpdateTimeRelateObject(this);
		ptrFrame.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}

			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				// If a load is already running, no fetch starts; the header is simply closed after
				// 1500 ms.
				if (mMoreProcessing == false) {
					mMoreProcessing = true;
					isPullDown = true;
					new LoadData().execute("");
				} else {
					frame.postDelayed(new Runnable() {
						@Override
						public void run() {
							isPullDown = false;
							ptrFrame.refreshComplete();
						}
					}, 1500);
				}
			}
		});

		// 条目点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击底部加载条时不跳转
				if (position >= jsonList.size()) {
					return;
				}
				Intent orderIntent = new Intent(OrdersFinishActivity.this,
						OrderDetailActivity.class);
				// The whole order object goes to the detail screen as a JSON string.
				orderIntent.putExtra("json", jsonList.get(position).toString());
				startActivity(orderIntent);
			}
		});
	}

	private void setListener() {
		listView.setOnScrollListener(new NextEqOnScrollListener(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both panels act as retry: back to page 0 with an empty list, then a fresh load.
		case R.id.ll_neterror:
			page = 0;
			isEnd = false;
			jsonList.clear();
			initData();
			break;
		case R.id.ll_load_empty:
			page = 0;
			isEnd = false;
			jsonList.clear();
			initData();
			break;

		default:
			break;
		}
	}

	/**
	 * 加载数据
	 */
	public class LoadData extends AsyncTask<String, Integer, Integer> {
		private JSONArray jsonArray = null;
		public String returnResult = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jsonArray = null;
			if (llNetError.getVisibility() == View.VISIBLE) {
				llNetError.setVisibility(View.GONE);
			}
			if (ll_load_empty.getVisibility() == View.VISIBLE) {
				ll_load_empty.setVisibility(View.GONE);
			}
			// A pull-down restarts from page 0 with no progress view; other loads show the footer
			// spinner for later pages and the full-screen progress for page 0.
			if (isPullDown) {// 如果是下啦刷新 不显示加载进度条
				page = 0;
				isEnd = false;
			} else {
				if (page > 0) {
					foot_more.setText(R.string.load_ing);
					foot_progress.setVisibility(View.VISIBLE);
				} else {
					progressLoad.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected Integer doInBackground(String... input) {
			int result;
			try {
				HttpGetPost httpgetpost = new HttpGetPost(mImplContext);
				returnResult = httpgetpost
						.getContent(
								"https://203.0.113.10:7001/yyrhpt/"
										+ "/rest/users/orderAction!currentOrder.action?"
										+ "pageIndex=" + page
										+ "&pageSize=10&type=3,4",1);
				System.out.println("列表       returnResult:"+returnResult);

				// Result codes: -3 for a connection error or any exception, -1 for a failure
				// reply, 999 for a lost session, 1 for success.
				if (returnResult.equals("connectionerror")) {
					result = -3;
				} else if (returnResult
						.contains("\"result\":\"failure\"")) {
					result = -1;
				} else {
					JSONObject jo = new JSONObject(returnResult);
					// isEnd is read before the success check, so it is updated even when the reply
					// reports a failure.
					if (jo.optString("isEnd").equals("1")) {
						isEnd = true;
					} else {
						isEnd = false;
					}
					if (Res.isSuccess(jo)) {
						result = 1;
						String jsons = jo
								.optString("response");
						if (TextUntil.isValidate(jsons)) {
							jsonArray = new JSONArray(jsons);
						}else{
							// A success with an empty response is treated as the last page.
							isEnd = true; // 没有数据
						}
					} else {
						if (Res.isSessionLost(jo)) { // session过期 返回登录页面去登录
							result = 999;
						} else {
							result = -1;
						}
					}
				}
			} catch (Exception e) {
				result = -3;
			}
			// The code goes to onProgressUpdate for the status views and is also returned to
			// onPostExecute for the list itself.
			publishProgress(result);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			foot_more.setText(R.string.load_more);
			foot_progress.setVisibility(View.GONE);
			progressLoad.setVisibility(View.GONE);
			if (values[0] == 1) {

				// 判断数据是否为空 为空显示没有数据的页面
				if (page == 0 && (jsonArray == null)) {
					publishProgress(-1);
				}
				listView.setVisibility(View.VISIBLE);
			} else if (values[0] == -1) {
				listView.setVisibility(View.GONE);
				ll_load_empty.setVisibility(View.VISIBLE);
				showCustomToast("没有数据");
			} else if (values[0] == -2) {
				listView.setVisibility(View.GONE);
				showCustomToast("解析错误");
			} else if (values[0] == -3) {
				listView.setVisibility(View.GONE);
				llNetError.setVisibility(View.VISIBLE);
			} else if (values[0] == 999) {
				// For a lost session the login dialog is shown and onPostExecute leaves the list
				// and footer untouched.
				UIHelper.showLoginDialog(OrdersFinishActivity.this);
			}
		}

		@Override
		protected void onPostExecute(Integer returnResult) {
			super.onPostExecute(returnResult);

			// Even for 999, the pull-down state and mMoreProcessing below are still reset.
			if(999 != returnResult){
			if (isEnd) {// 如果是没有更多的数据了
				listView.removeFooterView(footer);
				hadFooterView = false;
			} else {
				if (hadFooterView == false) {// 如果已经存在底部，就不在添加
					listView.addFooterView(footer);
					hadFooterView = true;
				}
			}

			// 判断是否是下啦刷新
			if (isPullDown == true && jsonList != null) {
				jsonList.clear();
			}
			if (jsonArray != null) {
				for (int j = 0; j < jsonArray.length(); j++) {
					try {
						jsonList.add((JSONObject) jsonArray.get(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			

			if (jsonList != null && jsonList.size() > 0) {
				// The adapter is built once around jsonList; later loads only add to that list and
				// notify.
				if (adapter == null) {
					adapter = new OrdersFinishAdapter(
							OrdersFinishActivity.this, jsonList, listView);
					listView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
			} 
			}
			// 下啦刷新
			if (isPullDown) {
				isPullDown = false;
				ptrFrame.refreshComplete();
			}
			
			// Cleared last so the next pull-down or scroll can start a load.
			mMoreProcessing = false;
		}
	}

	// 下啦分页
	class NextEqOnScrollListener extends MyListView {

		public NextEqOnScrollListener(Context context) {
			super(context);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			// Example: first visible 5, 6 visible, total 11 means the last row is on screen.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (totalItemCount != 0) {
					isShowAllHaveData = true;
				} else {
					isShowAllHaveData = false;
				}
			} else {
				isShowAllHaveData = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			// The next page loads only when scrolling stops at the bottom, more pages exist and no
			// load is running; page is raised first so onPreExecute shows the footer spinner.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& isShowAllHaveData == true && !isEnd && mMoreProcessing == false) {
				mMoreProcessing = true;
				page++;
				new LoadData().execute();
			}
		}
	}

}
