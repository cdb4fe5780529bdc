/*
 * Shows the signed-in user's nursing orders as a paged list that loads ten entries at a time. A
 * LoadData task fetches one page and reports a status code through its progress callback so the
 * loading, empty and network-error views can be switched. Its post-execute step then appends the
 * rows to jsonList and adds or removes the footer. Pull-to-refresh, reaching the bottom of the
 * list, the retry views and an update flag in GlobalBuffer each start a LoadData. The flag
 * mMoreProcessing is set before every shown start and cleared at the end of onPostExecute, so only
 * one load runs at a time.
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
import com.renvaVia.adapter.OrdersNursingAdapter;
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

public class OrdersNursingActivity extends BaseActivity implements View.OnClickListener{
	private TextView main_head_title;
	private LinearLayout btn_back;
	private PtrClassicFrameLayout ptrFrame;
	private LinearLayout progressLoad;
	private LinearLayout llNetError;
	private LinearLayout ll_load_empty;
	private ListView listView;
	private List<JSONObject> jsonList;
	private OrdersNursingAdapter adapter;
	private View footer;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * True while the last list row, which is the footer when it is attached, is on screen; it is
	 * set by the scroll listener.
	 */
	private boolean isShowAllHaveData;
	/**
	 * Tracks whether the footer is attached, so it is never added twice after it has been removed
	 * at the end of the data.
	 */
	private boolean hadFooterView;
	/**
	 * Set when the server reports isEnd "1" or returns no response rows; it stops further page
	 * loads and removes the footer.
	 */
	private boolean isEnd;
	/**
	 * Zero-based page index sent to the server. It is incremented before each load-more request
	 * and reset to 0 for a refresh or a retry.
	 */
	private int page = 0;
	private boolean isPullDown;
	/**
	 * Guard against overlapping loads: true from the moment a LoadData is started until its
	 * onPostExecute finishes.
	 */
	private boolean mMoreProcessing;
	private String idNo;
	private String idType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,this,OrdersNursingActivity.class);
		setContentView(R.layout.activity_orders_nursing);
		init();
	}

	private void init(){
		setView();
		setListener();
		initData();
	}
	
	/**
	 * Clearing the update flag here means the onResume that follows onCreate does not start a
	 * second load of the same first page.
	 */
	private void initData() {
		if(GlobalBuffer.isUpdateOrdersNursing){
			GlobalBuffer.isUpdateOrdersNursing = false;
		}
		mMoreProcessing = true;
		new LoadData().execute();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Another screen can set this flag. The list is then emptied and reloaded from page 0, and
		// the adapter is notified first so the ListView never shows rows that are no longer in
		// jsonList.
		if(GlobalBuffer.isUpdateOrdersNursing){
			GlobalBuffer.isUpdateOrdersNursing = false;
			if(jsonList!=null){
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
		jsonList= new ArrayList<JSONObject>();
		
		progressLoad = (LinearLayout) findViewById(R.id.progress_load);
		llNetError = (LinearLayout) findViewById(R.id.ll_neterror);
		llNetError.setOnClickListener(this);
		ll_load_empty = (LinearLayout) findViewById(R.id.ll_load_empty);
		ll_load_empty.setOnClickListener(this);
		// The footer shows the load-more text and spinner, and it is attached from the start so a
		// first page that is not the last one can be extended.
		footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) footer.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) footer.findViewById(R.id.listview_foot_progress);
		footer.setClickable(false);
		listView.addFooterView(footer);
		hadFooterView = true;
		
		ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view);
		ptrFrame.setLastUpdateTimeRelateObject(this);
		ptrFrame.setPtrHandler(new PtrDefaultHandler() {
		    @Override
		    public void onRefreshBegin(final PtrFrameLayout frame) {
		        // A pull made while another load is running starts no request; the header is
		        // closed after 1.5 seconds so the gesture still ends.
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
		            return;
		        }
		    }

		    @Override
		    public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
		        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
		    }
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the footer row has no order behind it
				if (position >= jsonList.size())
					return;
				// Positions map directly onto jsonList because the list has no header view, and
				// the selected order is passed to the detail screen as its JSON text.
				Intent orderIntent = new Intent(OrdersNursingActivity.this,OrderDetailActivity.class);
				orderIntent.putExtra("json", jsonList.get(position).toString());
				startActivity(orderIntent);
			}
		});
	}

	private void setListener() {
		// The listener records whether the bottom is visible and asks for the next page when
		// scrolling stops.
		listView.setOnScrollListener(new NextEqOnScrollListener(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_neterror:
			// Both the error view and the empty view act as retry buttons and restart from page 0
			// with an empty list.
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
	 * A task that loads one page. A progress code of 1 means data, -1 means failure or no data, -3
	 * means a network or parse error, 999 means the session was lost, and 0 means the user is not
	 * logged in.
	 */
	public class LoadData extends AsyncTask<String, Integer, Integer> {
		private JSONArray jsonArray = null;
		public String returnResult = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jsonArray = null;
			if(llNetError.getVisibility() == View.VISIBLE)
				llNetError.setVisibility(View.GONE);
			if(ll_load_empty.getVisibility()==View.VISIBLE){
				ll_load_empty.setVisibility(View.GONE);
			}
			// A refresh always refetches page 0 but keeps the old rows on screen until
			// onPostExecute clears them. Otherwise the footer spinner is used for later pages and
			// the full-screen spinner for the first page.
			if(isPullDown){
				page = 0;
				isEnd = false;
			}
			else if(page > 0){
				foot_more.setText(R.string.load_ing);
				foot_progress.setVisibility(View.VISIBLE);
			}
			else{
				progressLoad.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Integer doInBackground(String... input) {
			int flag = -1;
			// 未登录时不向服务器请求，页面留空
			if (!GlobalBuffer.isLogin) {
				publishProgress(0);
				return 0;
			}
			try {
				HttpGetPost httpgetpost = new HttpGetPost(mImplContext);
				
				// The current page is sent as pageIndex with a fixed pageSize of 10, so page 2 is
				// requested as pageIndex=2.
				returnResult = httpgetpost.getContent("https://203.0.113.10:7001/yyrhpt//"+
						"rest/users/orderAction!currentOrder.action?pageIndex="+page+"&pageSize=10&type=2", 1);
				System.out.println("列表       returnResult:"+returnResult);
				// Any exception, including a JSON parse error, is mapped to -3 below, the same as
				// a connection error.
				if (returnResult.equals("connectionerror")){
					flag = -3;
				}else if(returnResult.contains("\"result\":\"failure\"")){
					flag = -1;
				}
				else{
						JSONObject jo = new JSONObject(returnResult);
						if(jo.optString("isEnd").equals("1"))
							isEnd = true;
						else
							isEnd = false;
						flag = 1;
						// A successful reply with an empty response field gives code 1 with no
						// rows and marks the end of the data.
						if(Res.isSuccess(jo)){
							String jsons = jo.optString("response");
							if(TextUntil.isValidate(jsons)){
								jsonArray = new JSONArray(jsons);
							}else{
								isEnd = true;
							}
						}else if(Res.isSessionLost(jo))
							flag = 999;
						else
							flag = -1;
				}
			} catch (Exception e) {
				flag = -3;
			}
			publishProgress(flag);
			return flag;
		}

		/**
		 * The spinners are reset for every code; code 0 matches no branch, so it only hides them.
		 */
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			foot_more.setText(R.string.load_more);
			foot_progress.setVisibility(View.GONE);
			progressLoad.setVisibility(View.GONE);
			if(values[0] == 1){
				// A first page with no rows is reported again as -1 so the empty view appears
				// instead of a blank list.
				if(page == 0 && jsonArray==null){
					publishProgress(-1);
				}
				listView.setVisibility(View.VISIBLE);
			}else if (values[0] == -1) {
				listView.setVisibility(View.GONE);
				ll_load_empty.setVisibility(View.VISIBLE);
				showCustomToast("没有数据");
			}
			else if (values[0] == -2) {
				listView.setVisibility(View.GONE);
				showCustomToast("解析错误");
			} else if (values[0] == -3) {
				listView.setVisibility(View.GONE);
				llNetError.setVisibility(View.VISIBLE);
			}
			else if(values[0] == 999){
				UIHelper.showLoginDialog(OrdersNursingActivity.this);
			}
		}

		@Override
		protected void onPostExecute(Integer returnResult) {
			super.onPostExecute(returnResult);
			// On 999 the list, the footer and the end state are left unchanged while the login
			// dialog is shown.
			if(999 != returnResult){
				if (isEnd) {
					listView.removeFooterView(footer);
					hadFooterView = false;
				} else {
					if (!hadFooterView) {
						listView.addFooterView(footer);
						hadFooterView = true;
					}
				}
				// The old rows are cleared only now, after the new page has arrived, so a failed
				// refresh leaves an empty list.
				if (isPullDown) {
					if (jsonList != null)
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
				if (jsonList != null) {
					if (jsonList.size() > 0) {
						// The adapter is created lazily the first time there are rows, and it
						// keeps a reference to jsonList, so later changes only need a notify.
						if(adapter==null){
							adapter = new OrdersNursingAdapter(OrdersNursingActivity.this,jsonList,listView);
							listView.setAdapter(adapter);
						}
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.VISIBLE);
					}
				}
			}
			if (isPullDown) {
				isPullDown = false;
				ptrFrame.refreshComplete();
			}
			// Cleared last so that a scroll or pull cannot start a new load before this page has
			// been merged.
			mMoreProcessing = false;
		}
	}
	
	class NextEqOnScrollListener extends MyListView {
		public NextEqOnScrollListener(Context context) {
			super(context);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
			// For example, with 11 rows in total including the footer, a first visible row of 5
			// and 6 visible rows, 5+6=11 and the bottom counts as reached.
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount != 0)
				isShowAllHaveData = true;
			else
				isShowAllHaveData = false;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Loading waits until scrolling stops, so the next page is requested once per
				// fling rather than on every scroll callback.
				if (isShowAllHaveData && !isEnd && !mMoreProcessing) {
					mMoreProcessing = true;
					page++;
					new LoadData().execute();
				}
			}
		}

	}
}
