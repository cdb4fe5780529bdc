/*
 * Shows the current user's orders as a list that is loaded from the server ten rows per page. Each
 * load runs through LoadData. Its pre-step picks a loading indicator, the background step fetches
 * the page and turns the reply into a result code, and the progress step shows the error or empty
 * panels. The post step then appends the rows and manages the footer. Loads start on create, on
 * resume when a global flag asks for it, on pull-down, on scrolling to the bottom, and on tapping
 * a retry panel. The mMoreProcessing flag keeps loads from overlapping.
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
import com.renvaVia.adapter.OrdersAllAdapter;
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

public class OrdersALLActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to true before each load starts and cleared only at the end of onPostExecute, so the
     * pull and scroll handlers never start a second LoadData while one is running.
     */
    private boolean mMoreProcessing;
    /**
     * Set only by the pull handler; it makes LoadData restart at page 0, clear the old rows before
     * appending, and close the refresh header.
     */
    private boolean isPullDown;
    private LinearLayout progressLoad;
    private PtrClassicFrameLayout ptrFrame;
    private List<JSONObject> jsonList;
    private ListView listView;
    private TextView foot_more;
    private ProgressBar foot_progress;
    private View footer;
    /**
     * Tracks whether the footer is attached, so onPostExecute never adds the same footer view
     * twice.
     */
    private boolean hadFooterView;

    /**
     * Zero-based page index sent as pageIndex; page 0 also selects the full-screen progress view
     * instead of the footer spinner.
     */
    private int page = 0;
    private String idType;
    private String idNo;
    /**
     * Becomes true when the server reports isEnd as "1" or returns an empty response field; the
     * footer is then removed and scroll paging stops.
     */
    private boolean isEnd;
    /**
     * True while the last item, including the footer, is on screen; onScroll keeps it updated.
     */
    private boolean isShowAllHaveData;
    private OrdersAllAdapter adapter;
    private LinearLayout llNetError;
    private LinearLayout ll_load_empty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, OrdersALLActivity.this, OrdersALLActivity.class);
        setContentView(R.layout.activity_orders_all);
        init();
    }

    private void init() {
        setView();
        setListener();
        initData();// 加载数据
    }

    //加载数据
    private void initData() {
        // Clearing the flag here means the onResume that follows onCreate does not start a second
        // load.
        if (GlobalBuffer.isUpdateOrdersAll) {
            GlobalBuffer.isUpdateOrdersAll = false;
        }
        // Marked busy before executing, so a pull or scroll during the first fetch is ignored.
        mMoreProcessing = true;
        new LoadData().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (GlobalBuffer.isUpdateOrdersAll) {// 需要刷新时从第一页重新加载
            GlobalBuffer.isUpdateOrdersAll = false;
            // The rows are cleared and the adapter notified so that stale orders disappear before
            // the first page is fetched again.
            if(jsonList != null){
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
        jsonList = new ArrayList<>();
        progressLoad = (LinearLayout) findViewById(R.id.progress_load);
        llNetError = (LinearLayout) findViewById(R.id.ll_neterror);
        llNetError.setOnClickListener(this);
        ll_load_empty = (LinearLayout) findViewById(R.id.ll_load_empty);
        ll_load_empty.setOnClickListener(this);

        // If the stored user info fails to parse, the exception is only printed and idType and
        // idNo stay null.
        try {
            JSONObject json = new JSONObject(GlobalBuffer.userInfo);
            idType = json.optString("idType");
            idNo = json.optString("idNo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Inflated once; onPostExecute removes and re-adds this same instance as paging ends or
        // resumes.
        footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        foot_more = (TextView) footer.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) footer.findViewById(R.id.listview_foot_progress);
        footer.setClickable(false);
        listView.addFooterView(footer);
        hadFooterView = true;

        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view);
        ptrFrame.setLastUpdateTimeRelateObject(OrdersALLActivity.this);
        ptrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // While a load is busy no fetch is started; the header is simply closed after 1.5
                // seconds.
                if (!mMoreProcessing) {
                    mMoreProcessing = true;
                    isPullDown = true;
                    // The string argument is ignored by doInBackground.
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
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh is allowed only when the list content can no longer scroll up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击footer时没有对应的订单
                if (position >= jsonList.size())
                    return;
                // Row positions equal jsonList indices because the list has no header views; the
                // footer sits at position jsonList.size(), which the check above rejects.
                Intent orderIntent = new Intent(OrdersALLActivity.this, OrderDetailActivity.class);
                // The detail screen receives the whole order as a JSON string.
                orderIntent.putExtra("json", jsonList.get(position).toString());
                startActivity(orderIntent);
            }
        });
    }

    private void setListener() {
        // The listener drives paging by loading the next page when scrolling stops at the bottom.
        listView.setOnScrollListener(new NextEqOnScrollListener(this));
    }


    @Override
    public void onClick(View v) {
        // Both retry panels reset paging and the rows, then reload page 0 with the full-screen
        // progress.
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

    /**
     * One instance per fetch. Result codes: 1 means success, -1 a server failure or no data, -2 a
     * parse error, -3 a network error or any other exception, and 999 a lost session.
     */
    public class LoadData extends AsyncTask<String, Integer, Integer> {
        private JSONArray jsonArray = null;
        public String returnResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // jsonArray stays null unless the reply has a non-empty response field; null means
            // nothing is appended.
            jsonArray = null;
            if (llNetError.getVisibility() == View.VISIBLE)
                llNetError.setVisibility(View.GONE);
            if (ll_load_empty.getVisibility() == View.VISIBLE)
                ll_load_empty.setVisibility(View.GONE);

            // Pull-down resets paging and relies on the refresh header as its indicator; later
            // pages show the footer spinner; page 0 shows the full-screen progress.
            if (isPullDown) {
                page = 0;
                isEnd = false;
            } else if (page > 0) {
                foot_more.setText(R.string.load_ing);
                foot_progress.setVisibility(View.VISIBLE);
            } else {
                progressLoad.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            int resultCode;
            try {
                HttpGetPost httpgetpost = new HttpGetPost(mImplContext);
                // The page size is fixed at 10 and must match the isEnd handling on the server
                // side.
                returnResult = httpgetpost.getContent("https://203.0.113.10:7001/yyrhpt//rest/users/orderAction!currentOrder.action?pageIndex=" + page + "&pageSize=10&type=", 1);
                System.out.println("列表       returnResult:" + returnResult);
                // The HTTP helper returns the literal "connectionerror" when the connection fails.
                if (!returnResult.equals("connectionerror")) {// 网络未发生错误
                    // A plain text check catches failure replies before any JSON parsing.
                    if (!returnResult.contains("\"result\":\"failure\"")) {// 服务器未返回失败
                        JSONObject jo = new JSONObject(returnResult);
                        // isEnd is read before the success check, so even a failed reply updates
                        // it.
                        if (jo.optString("isEnd").equals("1"))
                            isEnd = true;
                        else
                            isEnd = false;
                        resultCode = 1;
                        if (Res.isSuccess(jo)) {// 获取数据成功
                            String jsons = jo.optString("response");
                            // An empty response field ends paging without adding rows.
                            if (TextUntil.isValidate(jsons))
                                jsonArray = new JSONArray(jsons);
                            else
                                isEnd = true;
                        } else if (Res.isSessionLost(jo)) {
                            resultCode = 999;// session失效
                        } else {
                            resultCode = -1;// 服务器错误
                        }
                    } else {
                        resultCode = -1;// 服务器错误
                    }
                } else {
                    resultCode = -3;// 网络错误
                }
            } catch (JSONException e) {
                resultCode = -2;// 解析错误
            } catch (Exception e) {
                resultCode = -3;// 网络错误
            }
            // The code passes through onProgressUpdate on the UI thread before onPostExecute, so
            // the status panels are settled before the rows are appended.
            publishProgress(resultCode);
            return resultCode;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The loading indicators are reset whatever the outcome.
            foot_more.setText(R.string.load_more);
            foot_progress.setVisibility(View.GONE);
            progressLoad.setVisibility(View.GONE);
            if(values[0] == 1){
                // A successful first page with no rows counts as empty. For example, page 0 with
                // an empty response leaves jsonArray null, so -1 is posted and the empty panel is
                // shown.
                if(page == 0 && jsonArray == null){
                    publishProgress(-1);
                }
                listView.setVisibility(View.VISIBLE);
            }else if (values[0] == -1) {// 该用户没有数据
                listView.setVisibility(View.GONE);
                ll_load_empty.setVisibility(View.VISIBLE);//显示没有数据的提示
                showCustomToast("没有数据");
            } else if (values[0] == -2) {// 解析错误
                listView.setVisibility(View.GONE);
                showCustomToast("解析错误");
            } else if (values[0] == -3) {// 网络错误
                listView.setVisibility(View.GONE);
                llNetError.setVisibility(View.VISIBLE);
            } else if (values[0] == 999) {
                UIHelper.showLoginDialog(OrdersALLActivity.this);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // On a lost session the list and footer are left untouched; only the login dialog
            // appears.
            if (999 != result) {
                // The footer is removed at the last page and added back when a later load, such as
                // a refresh, reports more pages.
                if (isEnd) {
                    listView.removeFooterView(footer);
                    hadFooterView = false;
                } else if (!hadFooterView) {
                    listView.addFooterView(footer);
                    hadFooterView = true;
                }

                // A pull refresh clears the old rows only now, after the fetch, so they stay
                // visible while it runs.
                if (isPullDown)
                    if (jsonList != null)
                        jsonList.clear();

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            // Each element is cast to JSONObject; an element that cannot be read
                            // is printed and skipped.
                            jsonList.add((JSONObject) jsonArray.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (jsonList != null && jsonList.size() > 0) {
                    // The adapter is created on the first non-empty result and holds jsonList
                    // itself, so later appends only need a notify.
                    if (adapter == null) {
                        adapter = new OrdersAllAdapter(OrdersALLActivity.this, jsonList, listView);
                        listView.setAdapter(adapter);
                    }
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                }
            }


            // The refresh header is closed even after a lost session or an error.
            if (isPullDown) {
                isPullDown = false;
                ptrFrame.refreshComplete();
            }
            // The busy flag is released last, so a new pull or scroll can start the next page.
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
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            // Example: 10 orders plus the footer make 11 items; with the first visible at 5 and 6
            // visible, 5 + 6 = 11, so the bottom is reached.
            if ((firstVisibleItem + visibleItemCount == totalItemCount)
                    && (totalItemCount != 0)) {
                isShowAllHaveData = true;
            } else {
                isShowAllHaveData = false;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
                // The next page loads only when scrolling stops at the bottom, more pages exist
                // and no load is running; page is raised before the fetch uses it.
                if (isShowAllHaveData && !isEnd && !mMoreProcessing) {
                    mMoreProcessing = true;
                    page++; // 滚动到底部自动加载下一页数据
                    new LoadData().execute();
                }
            }
        }
    }
}
