/*
 * Changes the user's login password on a screen whose window is marked secure. The confirm button
 * checks that the old password is non-empty, that the new one is non-empty and matches its
 * confirmation, and that it is 6 to 16 characters long. It then calls updateLoginPWDByVolley,
 * which posts MD5 hashes of the old and new passwords with the session headers. On reply, a lost
 * session opens the login dialog; otherwise the server's message is shown, and the screen closes
 * only on success.
 */
package com.renvaVia.controller.mine;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.MD5;
import com.renvaVia.util.Res;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyLoginPWDActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout btn_back;
    private TextView main_head_title,tv_ok;
    protected String yzNumber;

    private EditText mOldPasswordEdit,mNewPasswordEdit,mNewPasswordConfirmEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this, ModifyLoginPWDActivity.class);
        setContentView(R.layout.modify_login_pwd);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings while passwords
        // are typed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Must run after setContentView so the lookups in setView find the inflated views.
        setView();
    }

    private void setView() {
        main_head_title = (TextView) this.findViewById(R.id.main_head_title);
        main_head_title.setText("修改登录密码");


        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);

        mNewPasswordEdit = (EditText) findViewById(R.id.mNewPasswordEdit);
        mNewPasswordConfirmEdit = (EditText) findViewById(R.id.mNewPasswordConfirmEdit);

        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);

        mOldPasswordEdit = (EditText) findViewById(R.id.mOldPasswordEdit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_ok:
            // The first failing check shows its toast and stops. For example, a 5-character new
            // password that matches its confirmation fails the length check, while a 16-character
            // one passes.
            if (!TextUntil.isValidate(mOldPasswordEdit.getText().toString()))
                showCustomToast("请输入旧密码(长度为6-16)");
            else if (!TextUntil.isValidate(mNewPasswordEdit.getText().toString()))
                showCustomToast("请输入新密码");
            else if (!TextUntil.isValidate(mNewPasswordEdit.getText().toString()))
                showCustomToast("新密码格式不正确，请重新输入");
            else if (!mNewPasswordEdit.getText().toString().equals(mNewPasswordConfirmEdit.getText().toString()))
                showCustomToast("两次密码不一致");
            else if (mNewPasswordEdit.getText().toString().length() < 6 | mNewPasswordEdit.getText().toString().length() > 16)
                showCustomToast("新密码格式不正确，请重新输入");
            else {
                updateLoginPWDByVolley();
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
     * 修改登录密码
     */
    private void updateLoginPWDByVolley() {
        final Dialog progressDialog = DialogTool.getQueryLoadingDialog(this);
        progressDialog.show();
        // No query string here; the hashed passwords go in the form body via getParams.
        StringRequest sr = new StringRequest(Method.POST, "https://203.0.113.10:7001/yyrhpt/rest/users/userLoginAction!psdModify.action", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    Trace.e("updateLoginPWDByVolley---------    " + response);
                    JSONObject jo = new JSONObject(response);
                    // Lost session is checked first, so its message is never toasted and the login
                    // dialog appears instead.
                    if (Res.isSessionLost(jo)) {
                        UIHelper.showLoginDialog(ModifyLoginPWDActivity.this);
                    } else {
                        // The server message is shown for success and failure alike, and only
                        // success finishes the activity.
                        showCustomToast(jo.optString("message"));
                        if (Res.isSuccess(jo)) {
                            finish();
                        }
                    }

                } catch (JSONException e) {
                    // A body that cannot be parsed as JSON gets a parse-error toast, and the
                    // screen stays open.
                    e.printStackTrace();
                    showCustomToast("解析错误");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showCustomToast("修改失败");
                Trace.e(error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("oldPsd", MD5.MD5(mOldPasswordEdit.getText().toString()));
                params.put("newPsd", MD5.MD5(mNewPasswordEdit.getText().toString()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Session token and userId from GlobalBuffer identify the user, since the body
                // carries only the hashed passwords.
                params.put("token", GlobalBuffer.token);
                params.put("userId", GlobalBuffer.userId);
                return params;
            }
        };
        // 10000 ms initial timeout, with Volley's default retry count and backoff.
        sr.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Added to the shared queue; Volley delivers both listeners on the main thread, so they
        // can touch views directly.
        GlobalBuffer.getRequestQueue().add(sr);
    }

}
