package com.renvaVia.controller.order;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.operationStep.MedicalOptionBaseActivity;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.Res;
import com.renvaVia.util.StringUtils;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;
import com.renvaVia.util.image.LoadImageB;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工单信息
 */
public class OrderWorkDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView order_dingnumber;
    private TextView order_status;
    private TextView main_head_title;
    private View btn_back;
    private TextView work_name;
    private TextView work_sex;
    private TextView work_phone;
    private TextView work_goodAt;
    private RelativeLayout ll_doctor;
    private String workOrderNo;
    private String type;
    private JSONObject dataJson;
    private JSONObject dataJsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this, OrderWorkDetailActivity.class);
        setContentView(R.layout.activity_order_work_detail);
        init();
    }

    private void init() {
        type = getIntent().getStringExtra("type");
        setView();
        initData();
    }

    private void initData() {
    }

    private void setView() {
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_title.setText("工单信息");
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        ll_doctor = (RelativeLayout) findViewById(R.id.ll_doctor);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        findViewById(R.id.ll_history).setOnClickListener(this);
        String json = getIntent().getStringExtra("json");
        try {
            dataJsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        order_status = (TextView) findViewById(R.id.order_status);
        order_status.setText(StringUtils.translateOrderStatus(dataJsonObject.optInt("status", -1)));
        workOrderNo = dataJsonObject.optString("id");
        order_dingnumber = (TextView) findViewById(R.id.order_dingnumber);
        order_dingnumber.setText(workOrderNo);
        work_name = (TextView) findViewById(R.id.work_name);
        work_name.setText(dataJsonObject.optString("servername"));
        work_sex = (TextView) findViewById(R.id.work_sex);
        if (dataJsonObject.optString("servergender").equals("1")) {
            work_sex.setText("男");
        } else if (dataJsonObject.optString("servergender").equals("0")) {
            work_sex.setText("女");
        }

        LoadImageB.getInstance().setImageForView(this, dataJsonObject.optString("servertx"),
                (ImageView) findViewById(R.id.work_img), R.drawable.default_head);
        int status = dataJsonObject.optInt("status", 0);
        if (status == 2 || status == 1) {
            // 工单/表单流程
            ((TextView) findViewById(R.id.iv_form_title)).setText("服务流程");
        } else {
            ((TextView) findViewById(R.id.iv_form_title)).setText("服务过程记录");
        }

        if (TextUntil.isValidate(dataJsonObject.optString("servername"))) {
            ll_doctor.setVisibility(View.VISIBLE);
        } else {
            ll_doctor.setVisibility(View.GONE);
        }

        work_phone = (TextView) findViewById(R.id.work_phone);
        work_phone.setText(dataJsonObject.optString("serverphone"));
        work_goodAt = (TextView) findViewById(R.id.work_goodAt);
        work_goodAt.setText(dataJsonObject.optString("serverdescribe"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_history:
                getOptionValuesByVolley();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * 查询表单
     */
    private void getOptionValuesByVolley() {
        final Dialog progressDialog = DialogTool.getQueryLoadingDialog(this);
        progressDialog.show();
        StringRequest sr = new StringRequest(Request.Method.POST,
                "https://203.0.113.10:7001/yyrhpt/rest/order/orderApplyInfoAction!findOrderExecInfo.action?workOrderNo="
                        + workOrderNo,//
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            Trace.e("getOptionValuesByVolley---------    " + response);
                            JSONObject jo = new JSONObject(response);
                            if (Res.isSessionLost(jo)) {
                                UIHelper.showLoginDialog(OrderWorkDetailActivity.this);
                            } else if (Res.isSuccess(jo)) {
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
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showCustomToast("查询表单失败");
                Trace.e(error.toString());
            }
        }) {
            // 设置请求头
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", GlobalBuffer.token);
                params.put("userId", GlobalBuffer.userId);
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Trace.e("getOptionValuesByVolley URL:==" + sr.getUrl());
        GlobalBuffer.getRequestQueue().add(sr);
    }

    /**
     * 进入表单
     */
    private void getIntoForm(String workOrderValues) {
        Intent intent = new Intent(this, MedicalOptionBaseActivity.class);
        // 把类型对应的ID发送到表单Activity中
        intent.putExtra(MedicalOptionBaseActivity.TYPE_ID_FLAG, dataJsonObject.optString("fwnrid"));
        // 把类型对应的name发送到表单Activity显示标题中
        intent.putExtra(MedicalOptionBaseActivity.TYPE_NAME_FLAG, dataJsonObject.optString("fwnrname"));
        intent.putExtra("workOrderNo", workOrderNo);
        intent.putExtra("workOrderValues", workOrderValues);
        startActivity(intent);
    }

}
