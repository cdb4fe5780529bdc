/*
 * Shows the user's profile screen and sends taps on its rows to other screens. onCreate binds the
 * click handlers and fills the name, sex, age, address and hotline from the JSON string cached in
 * GlobalBuffer.userInfo. onResume may start LoadUserInfo, which fetches the profile in the
 * background, stores it back into GlobalBuffer.userInfo and, on success, runs init again so the
 * views are rebuilt from that shared string. Most rows send a signed-out user to LoginActivity
 * instead of their own screen, and GlobalBuffer.isLogin and isUpdateMine are the shared flags that
 * drive both choices.
 */
package com.renvaVia.controller.mine;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.LoginActivity;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.HpToast;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.UIHelper;
import com.renvaVia.util.image.LoadImageB;
import com.renvaVia.view.XCRoundImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description  :  我的
 */
public class MyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Parsed copy of the cached profile, set only when GlobalBuffer.userInfo passes
     * TextUntil.isValidate.
     */
    private JSONObject json;
    /**
     * Number dialled by the service row; initData replaces it with the profile's hotPhone whenever
     * a profile parses, even when that key is absent, since optString then gives an empty string.
     */
    private String phoneNo = "13166";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this, MyActivity.class);
        setContentView(R.layout.activity_my);

        // init runs before the first onResume, so the cached profile is shown at once; a later
        // LoadUserInfo success calls init again.
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        initView();
        initData();
    }

    /**
     * Lets the first onResume after sign-in load the profile once for this activity instance; it
     * is cleared as soon as that load is started.
     */
    private boolean firstInt = true;


    @Override
    public void onResume() {
        super.onResume();
        // An update requested elsewhere triggers a reload, and the flag is cleared so the next
        // resume does not reload again.
        if (GlobalBuffer.isUpdateMine) {
            new LoadUserInfo().execute();
            GlobalBuffer.isUpdateMine = false;
        }

        if (GlobalBuffer.isLogin && firstInt) {
            new LoadUserInfo().execute();
            GlobalBuffer.isUpdateMine = false;
            firstInt = false;
        }

        // The login prompt is only ever hidden here, never shown again, so it stays gone for the
        // life of this activity.
        if (GlobalBuffer.isLogin) {
            Login.setVisibility(View.GONE);
        }


    }

    private void initData() {

        XCRoundImageView image = (XCRoundImageView) findViewById(R.id.my_headImg);

        // Without a usable cached profile only the default head image is set, and the text views
        // keep their layout values.
        if (TextUntil.isValidate(GlobalBuffer.userInfo)) {
            try {
                json = new JSONObject(GlobalBuffer.userInfo);
                ((TextView) findViewById(R.id.my_name)).setText(json.optString("name"));
                ((TextView) findViewById(R.id.my_sex)).setText(json.optInt("gender") == 0 ? "女" : "男");
                ((TextView) findViewById(R.id.my_age)).setText(json.optString("age"));
                ((TextView) findViewById(R.id.my_address)).setText(json.optString("address"));
                ((TextView) findViewById(R.id.tv_servicePhone)).setText(json.optString("hotPhone"));
                LoadImageB.getInstance().setImageForView(this, json.optString("headIcon"), image, R.drawable.default_head);
                phoneNo = json.optString("hotPhone");
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, so an unparsable profile leaves
                // every view, phoneNo and json unchanged.
                e.printStackTrace();
            }
        }else{
            LoadImageB.getInstance().setImageForView(this, "", image, R.drawable.default_head);
        }
    }



    private void initView() {
        findViewById(R.id.ll_OutLogin).setOnClickListener(this);
        findViewById(R.id.ll_serviceNumber).setOnClickListener(this);
        findViewById(R.id.ll_my_information).setOnClickListener(this);
        findViewById(R.id.ll_modiftyPwd).setOnClickListener(this);
        findViewById(R.id.shezhi).setOnClickListener(this);
        findViewById(R.id.ll_bundling).setOnClickListener(this);
        // Kept as a field because onResume hides it after sign-in.
        Login = (TextView) findViewById(R.id.Login);
        Login.setOnClickListener(this);
    }

    private TextView Login;

    @Override
    public void onClick(View v) {
        Intent LoginIntent;
        // Each guarded row opens LoginActivity while GlobalBuffer.isLogin is false and its own
        // screen otherwise; the Login row always opens LoginActivity, and sign-out is not guarded.
        switch (v.getId()) {
            case R.id.shezhi:
                if (!GlobalBuffer.isLogin) {
                    LoginIntent = new Intent(this, LoginActivity.class);
                    startActivity(LoginIntent);
                } else {
                    Intent InstallIntent = new Intent(this, InstallActivity.class);
                    startActivity(InstallIntent);
                }
                break;
            case R.id.Login:
                LoginIntent = new Intent(this, LoginActivity.class);
                startActivity(LoginIntent);
                break;
            case R.id.ll_my_information:
                //修改信息
                if (!GlobalBuffer.isLogin) {
                    LoginIntent = new Intent(this, LoginActivity.class);
                    startActivity(LoginIntent);
                } else {
                    Intent infoIntent = new Intent(this, MyInformationActivity.class);
                    startActivity(infoIntent);
                }
                break;
            case R.id.ll_modiftyPwd:
                if (!GlobalBuffer.isLogin) {
                    LoginIntent = new Intent(this, LoginActivity.class);
                    startActivity(LoginIntent);
                } else {
                    //修改登入密码
                    Intent modiftyPwdIntent = new Intent(this, ModifyLoginPWDActivity.class);
                    startActivity(modiftyPwdIntent);
                }
                break;
            case R.id.ll_bundling:
                if (!GlobalBuffer.isLogin) {
                    LoginIntent = new Intent(this, LoginActivity.class);
                    startActivity(LoginIntent);
                } else {
                    Intent ModiftyIntent = new Intent(this, ModiftyPhoneActivity.class);
                    startActivity(ModiftyIntent);
                }

                break;
            case R.id.ll_serviceNumber:
                //拨打客服电话
                if (!GlobalBuffer.isLogin) {
                    LoginIntent = new Intent(this, LoginActivity.class);
                    startActivity(LoginIntent);
                } else {
                    // ACTION_DIAL only opens the dialer with phoneNo filled in; the user still
                    // places the call, and an empty phoneNo gives the bare "tel:" URI.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(intent);
                }
                break;
            case R.id.ll_OutLogin:
                //退出登录
                ((GlobalBuffer) getApplication()).logout(this);
                break;
            default:
                break;
        }
    }


    /**
     * Fetches the current login profile, maps the outcome to a status code and reports it on the
     * UI thread through publishProgress.
     */
    public class LoadUserInfo extends AsyncTask<String, Integer, Integer> {


        /**
         * The dialog is built with the task object, so each refresh creates a new LoadUserInfo, as
         * onResume does.
         */
        final Dialog progressDialog = DialogTool.getQueryLoadingDialog(MyActivity.this);
        public String returnResult = "";
        private JSONArray jsonArray = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            jsonArray = null;
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Status codes: 1 success, -1 failure reply, 999 lost session, -3 connection error or
            // any exception.
            int retType = 0;

            try {

                HttpGetPost httpgetpost = new HttpGetPost(MyActivity.this);
                String method = "https://203.0.113.1:7001/yyrhpt/rest/users/currentLoginInfo.action?type=2";
                returnResult = httpgetpost.getContent(method, 1);
                System.out.println("列表       returnResult:" + returnResult);

                if (returnResult.equals("connectionerror")) {
                    retType = -3;
                } else {
                    // Replies containing that exact failure text are rejected before parsing; any
                    // other reply is parsed and judged by Res.isSuccess and then
                    // Res.isSessionLost.
                    if (!returnResult.contains("\"result\":\"failure\"")) {
                        JSONObject jo = new JSONObject(returnResult);
                        if (Res.isSuccess(jo)) {
                            retType = 1;
                            // Only the response member is cached, as a string, so initData can
                            // rebuild it with new JSONObject.
                            GlobalBuffer.userInfo = jo.optString("response");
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
                // Any exception, including a JSONException from a non-JSON reply, is reported as a
                // network error.
                retType = -3;

            }
            // The status reaches onProgressUpdate, which dismisses the dialog and reacts;
            // onPostExecute adds nothing.
            publishProgress(retType);
            return retType;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.dismiss();
            if (values[0] == 1) {
                // 刷新界面数据
                init();
            } else if (values[0] == -1) {
                HpToast.showMessageBottom(MyActivity.this, "没有数据");
            } else if (values[0] == -2) {
                HpToast.showMessageBottom(MyActivity.this, "解析错误");
            } else if (values[0] == -3) {
                HpToast.showMessageBottom(MyActivity.this, "网络错误");
            } else if (values[0] == 999) {
                // A lost session asks the user to sign in again through UIHelper.
                UIHelper.showLoginDialog(MyActivity.this);
            }
        }

        @Override
        protected void onPostExecute(Integer returnResult) {
            super.onPostExecute(returnResult);
        }
    }
}
