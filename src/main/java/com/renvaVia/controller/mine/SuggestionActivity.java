/*
 * Collects a suggestion text and a phone number and posts them to the server. Tapping the confirm
 * button checks the suggestion with TextUntil.isValidate and then starts LoadData. LoadData sends
 * source, content and phone as a form map, turns the reply into a status code and, on success,
 * shows a toast and closes the screen. The back button simply finishes the activity.
 */
package com.renvaVia.controller.mine;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.HpToast;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Description    意见建议
 */
public class SuggestionActivity extends BaseActivity implements View.OnClickListener {

    private TextView main_head_title;
    private LinearLayout btn_back;
    private TextView tv_ok;
    /**
     * Read by LoadData while it builds the form, after the click that started it.
     */
    private EditText suggest, phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this, SuggestionActivity.class);
        setContentView(R.layout.activity_suggestion);

        setView();
    }


    /**
     * 初始化
     */
    private void setView() {
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        main_head_title.setText("给我们意见");
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);

        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);

        suggest = (EditText) findViewById(R.id.suggest);
        phone = (EditText) findViewById(R.id.phone);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                // Only the suggestion is checked; the phone field is sent as typed, even when
                // empty.
                if (TextUntil.isValidate(suggest.getText().toString())) {
                    new LoadData().execute();
                } else {
                    showCustomToast("意见不能为空");
                }

                break;
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }



    /**
     * Posts the form and reports a status code to the UI through publishProgress; it returns the
     * raw reply, which onPostExecute does not use.
     */
    public class LoadData extends AsyncTask<String, Integer, String> {

        Dialog progressDialog;
        /**
         * Built new for each task, so each submission sends exactly the three keys put below.
         */
        private HashMap<String, String> params = new HashMap<String, String>();
        public String returnResult = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created here, before doInBackground starts, and dismissed in
            // onProgressUpdate.
            progressDialog = DialogTool.getQueryLoadingDialog(SuggestionActivity.this);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... input) {
            // Status codes: 1 saved, -1 failure reply, 999 lost session, -3 connection error or
            // any exception.
            int retType = 0;
            params.put("source", "01");
            params.put("content", suggest.getText().toString());
            params.put("phone", phone.getText().toString());

            try {
                HttpGetPost httpgetpost = new HttpGetPost(SuggestionActivity.this);
                String method = "https://203.0.113.1:7001/yyrhpt/rest/users/suggest.action";
                returnResult = httpgetpost.http_post(method, params);
                System.out.println("列表       returnResult:" + returnResult);

                if (returnResult.equals("connectionerror")) {
                    retType = -3;

                } else {
                    // Replies containing that exact failure text count as failures without
                    // parsing; any other reply is parsed and judged by Res.isSuccess and then
                    // Res.isSessionLost.
                    if (!returnResult.contains("\"result\":\"failure\"")) {

                        JSONObject jo = new JSONObject(returnResult);
                        if (Res.isSuccess(jo)) {
                            retType = 1;

                        } else {
                            if (Res.isSessionLost(jo)) {
                                retType = 999;
                            } else {
                                retType = -1;
                            }

                        }
                    } else {
                        retType = -1;
                    }
                }
            } catch (Exception e) {
                // Any exception, including a parse failure, is traced and then reported as a
                // network error.
                Trace.e("DiscussActivity ==" + e.toString());
                retType = -3;

            }
            // The status, not the return value, drives the UI response.
            publishProgress(retType);
            return returnResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.dismiss();
            if (1 == values[0]) {
                HpToast.showMessageBottom(SuggestionActivity.this, "提交成功");
                // Success closes the screen after the toast; every other outcome keeps it open so
                // the text can be sent again.
                finish();
            } else if (-1 == values[0]) {
                HpToast.showMessageBottom(SuggestionActivity.this, "提交失败");
            } else if (-2 == values[0]) {
                HpToast.showMessageBottom(SuggestionActivity.this, "解析错误");
            } else if (-3 == values[0]) {
                HpToast.showMessageBottom(SuggestionActivity.this, "网络错误");
            } else if (999 == values[0]) {
                // A lost session asks the user to sign in again through UIHelper.
                UIHelper.showLoginDialog(SuggestionActivity.this);
            }
        }

        @Override
        protected void onPostExecute(String returnResult) {
            super.onPostExecute(returnResult);
        }
    }
}
