/*
 * Shows the user's current orders as a paged list fetched from the server, with pull-to-refresh,
 * loading more on reaching the bottom, and empty and network-error panels that retry when tapped.
 * onCreate sets up the views and listeners, then starts a LoadData task. LoadData works in steps:
 * onPreExecute shows a spinner, doInBackground fetches one page of 10 and turns the outcome into a
 * result code, onProgressUpdate picks the panel, and onPostExecute appends the rows and shows or
 * hides the footer. All loads share page, isEnd, isPullDown and jsonList, and mMoreProcessing lets
 * only one load run at a time.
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
import com.renvaVia.adapter.OrdersReceivingAdapter;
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

/**
 * 我的订单列表页
 */
public class OrdersReceivingActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView;
	private OrdersReceivingAdapter adapter;
	private List<JSONObject> jsonList;
	private PtrClassicFrameLayout ptrFrame;
	private View footer;
	private boolean hadFooterView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Zero-based page index sent as pageIndex; pull-down and the retry panels reset it to 0, and
	 * each load-more adds one before starting the task.
	 */
	private int page = 0;
	private LinearLayout progressLoad, llNetError, ll_load_empty;
	/**判断数据是否到最后*/
	private boolean isEnd;
	/**判断是否正在加载*/
	private boolean mMoreProcessing;
	private String idType, idNo;
	/***是否下拉刷*/
	private boolean isPullDown;
	/*** 是否显示全部item*/
	private boolean isShowAllHaveData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this,  OrdersReceivingActivity.class);
		setContentView(R.layout.activity_orders_receiving);
		init();

	}

	private void init() {
		setView();
		setListener();
		initData();
	}

	/**
	 * Clearing the global flag here keeps the first onResume from loading the list a second time.
	 * mMoreProcessing is set before the task starts so that pull-down and scrolling cannot start a
	 * second load alongside it.
	 */
	private void initData() {
		if(GlobalBuffer.isUpdateOrdersReceiving){
			GlobalBuffer.isUpdateOrdersReceiving = false;
		}
		mMoreProcessing = true;
		new LoadData().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the flag was set while this screen was away, the shown rows are dropped and the
		// list reloads from page 0.
		if (GlobalBuffer.isUpdateOrdersReceiving) {
			GlobalBuffer.isUpdateOrdersReceiving = false;
			if(jsonList != null){
				jsonList.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			page = 0;
			isEnd = false;
			initData();
		}
	}

	private void setView(){
		listView = (ListView) findViewById(R.id.Compensate_listView);
		jsonList = new ArrayList<JSONObject>();
		progressLoad = (LinearLayout) findViewById(R.id.progress_load);
		llNetError = (LinearLayout) findViewById(R.id.ll_neterror);
		llNetError.setOnClickListener(this);
		ll_load_empty = (LinearLayout) findViewById(R.id.ll_load_empty);
		ll_load_empty.setOnClickListener(this);
		// The footer is added before any adapter is set; later onPostExecute removes or re-adds it
		// as isEnd changes, and hadFooterView records which state it is in.
		footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) footer.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) footer
				.findViewById(R.id.listview_foot_progress);
		footer.setClickable(false);
		listView.addFooterView(footer);
		hadFooterView = true;
		ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view);
		ptrFrame.setLastUpdateTimeRelateObject(this);
		ptrFrame.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// If a load is already running, no task is started; the header just closes after
				// 1500 ms.
				if (!mMoreProcessing) {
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

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
											 View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past jsonList.size() are the footer row, so clicking it does
				// nothing.
				if (position >= jsonList.size())
					return;
				Intent orderIntent = new Intent(OrdersReceivingActivity.this, OrderDetailActivity.class);
				orderIntent.putExtra("json", jsonList.get(position).toString());
				startActivity(orderIntent);
			}
		});
	}

	private void setListener(){
		listView.setOnScrollListener(new NextEqOnScrollListener(OrdersReceivingActivity.this));
	}

	@Override
	public void onClick(View v) {
		// Both panels retry the same way: reset to page 0, mark the list as not ended, drop the
		// rows and load again.
		switch (v.getId()) {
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
			// A pull-down restarts at page 0 and relies on the refresh header for its progress.
			// Otherwise a later page shows the footer spinner and page 0 shows the full-screen
			// progress.
			if (isPullDown) {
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
				returnResult = httpgetpost.getContent("https://203.0.113.3:7001/yyrhpt//rest/users/orderAction!currentOrder.action?pageIndex="
								+ page + "&pageSize=10&type=0,1",
						1);
				System.out.println("列表       returnResult:" + returnResult);

				// Result codes: 1 success, -1 server failure, -3 connection error or any exception
				// (including unparseable JSON), 999 session lost.
				if (returnResult.equals("connectionerror")) {
					result = -3;
				} else if (returnResult.contains("\"result\":\"failure\"")) {
					result = -1;
				} else {
					JSONObject jo = new JSONObject(returnResult);
					// 判断是否到最后一页
					if (jo.optString("isEnd").equals("1")) {
						isEnd = true;
					} else {
						isEnd = false;
					}
					// A success code is still 1 when the response holds no rows; onProgressUpdate
					// handles that case on page 0.
					result = 1;
					if (Res.isSuccess(jo)) {
						String jsons = jo.optString("response");
						if (TextUntil.isValidate(jsons)) {
							jsonArray = new JSONArray(jsons);
						}else{
							isEnd = true;
						}
					} else {
						if (Res.isSessionLost(jo)) {
							result = 999;
						} else {
							result = -1;
						}
					}
				}
			} catch (Exception e) {
				result = -3;
			}
			// Publishing the code lets the UI thread hide the spinners and choose a panel before
			// onPostExecute merges the rows.
			publishProgress(result);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// 菊花停止转
			foot_more.setText(R.string.load_more);
			foot_progress.setVisibility(View.GONE);
			progressLoad.setVisibility(View.GONE);
			if (values[0] == 1) {
				// On page 0 with no rows, the success is turned into the empty panel. For example,
				// if the first request returns an empty response, isEnd becomes true, jsonArray
				// stays null, the empty panel shows and onPostExecute removes the footer.
				if (page == 0 && jsonArray == null) {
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
				UIHelper.showLoginDialog(OrdersReceivingActivity.this);
			}
		}

		@Override
		protected void onPostExecute(Integer returnResult) {
			super.onPostExecute(returnResult);
			// A lost session leaves the list and the footer unchanged; only the login dialog from
			// onProgressUpdate appears.
			if (999 != returnResult) {
				if (isEnd) {
					listView.removeFooterView(footer);
					hadFooterView = false;
				} else {
					if (!hadFooterView) {
						listView.addFooterView(footer);
						hadFooterView = true;
					}
				}
				// Old rows are cleared only after the new first page has arrived, so a pull-down
				// keeps the previous list on screen while it loads.
				if (isPullDown) {
					if (jsonList != null) {
						jsonList.clear();
					}
				}

				if (jsonArray != null) {
					for (int j = 0; j < jsonArray.length(); j++) {
						try {
							// Rows are appended in server order; an element that cannot be read is
							// logged and skipped.
							jsonList.add((JSONObject) jsonArray.get(j));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if (jsonList != null && jsonList.size() > 0) {
					// The adapter is created once, on the first non-empty result, around the
					// shared jsonList; after that it is only notified.
					if (adapter == null) {
						adapter = new OrdersReceivingAdapter(OrdersReceivingActivity.this, jsonList, listView);
						listView.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.VISIBLE);
				}

			}

			if (isPullDown) {
				isPullDown = false;
				ptrFrame.refreshComplete();
			}
			// Cleared for every outcome, including 999, so that a later pull-down or scroll can
			// load again.
			mMoreProcessing = false;
		}

	}

	/**
	 * 自定义ListView的OnScrollListener
	 **/
	class NextEqOnScrollListener extends MyListView {

		public NextEqOnScrollListener(Context context) {
			super(context);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
			// True when the last row (the footer counts) is visible. For example, first 5 +
			// visible 6 = total 11.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount != 0) {
				isShowAllHaveData = true;
			} else {
				isShowAllHaveData = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& isShowAllHaveData) {
				// Loads more only when scrolling stops at the bottom, the list has not ended and
				// no load is running. page is incremented first, so the request asks for the next
				// index.
				if (!isEnd && !mMoreProcessing) {
					mMoreProcessing = true;
					page++;
					new LoadData().execute();
				}
			}
		}

	}

}
