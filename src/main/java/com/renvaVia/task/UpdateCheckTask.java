/*
 * Checks the server for a newer app version and acts on the answer. onPreExecute shows a loading
 * dialog when the update type is 1. doInBackground posts to the version endpoint, stores the
 * parsed fields in this object and publishes the new version code. onProgressUpdate, on the UI
 * thread, compares that code with the installed one and then starts UpdateService at once, shows
 * an upgrade dialog, or, for type 1 only, toasts the outcome. Fields written in the background are
 * read later on the UI thread.
 */
package com.renvaVia.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.dialog.BaseDialog;
import com.renvaVia.dialog.HpDialog;
import com.renvaVia.service.UpdateService;
import com.renvaVia.service.UpdateVersionService;
import com.renvaVia.util.Config;
import com.renvaVia.util.Configure;
import com.renvaVia.util.HpToast;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.Trace;

import org.json.JSONObject;

/**
 * 版本检查
 * 
 * 
 */
public class UpdateCheckTask extends AsyncTask<Void, Integer, String> {
    
    /**
     * Stays 0 unless a status-1 response is parsed, so an unparsed answer reads as not newer; it
     * is set to -1 when the request or parsing throws.
     */
    private int newVerCode = 0;
    private String newVerName = "";
    private String updDesc = "";
    private String apkPath = "";
    String mDeviceID = "";
    private int isAutoDownload = 0;
    private int verCode = 0;
    
    String returnResult = "";
    
    private Context mContext;
    private int mUpdateType; // 更新类型
    
    public UpdateCheckTask(Context context, int aUpdateType) {
        this.mContext = context;
        mUpdateType = aUpdateType;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mUpdateType == 1) {
            HpDialog.showLoadingDialog(mContext, "版本检测中");
        }
    }
    
    @Override
    protected String doInBackground(Void... input) {
        isAutoDownload = 0;
        verCode = Config.getVerCode(mContext);
        try {
            returnResult = new HttpGetPost(mContext).http_post(
                    "https://203.0.113.1:7001/yyrhpt/client/version/versionInfo.action?versionType=01", null);
            Trace.d("升级返回：" + returnResult);
            // A body that reports failure skips parsing and leaves newVerCode at 0.
            if(!returnResult.contains("\"result\":\"failure\"")) {
                JSONObject jObj = new JSONObject(returnResult);
                if(jObj != null) {
                    if(jObj.getInt("status") == 1) {
                        JSONObject response = jObj.getJSONObject("response");
                        if(response != null && !response.equals("") && response.length() > 0) {
                            // getInt and getString throw when a key is missing, which lands in the
                            // catch; optString and optInt fall back to an empty string and 0.
                            newVerCode = response.getInt("versioncode");
                            newVerName = response.getString("versionname");
                            apkPath = response.getString("downloadpath");
                            updDesc = response.optString("versiondesc");
                            isAutoDownload = response.optInt("isprompt");
                        }
                    }
                }
            }
        } catch (Exception e) {
            newVerCode = -1;
            newVerName = "";
            e.printStackTrace();
        }
        // Hands the code to onProgressUpdate on the UI thread; the task returns null and does not
        // override onPostExecute.
        publishProgress(newVerCode);
        return null;
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if(mUpdateType == 1) {
            HpDialog.dismissLoadingDialog();
        }
        // With installed code 12, a server code of 13 starts an update. Server code 12, or a
        // skipped parse that gives 0, counts as current, and -1 reports failure.
        if(values[0] > verCode) {
            // A positive isprompt downloads through UpdateService without asking; 0 or an absent
            // key shows the upgrade dialog.
            if(isAutoDownload > 0) {
                Intent intent = new Intent(mContext, UpdateService.class);
                intent.putExtra("apkPath", apkPath);
                mContext.startService(intent);
            } else {
                doNewVersionUpdate();
            }
        } else {
            if(mUpdateType == 1) {
                HpToast.showCustomToast(mContext, values[0] < 0 ? "版本检测失败" : "当前已是最新版", Gravity.CENTER);
            }
        }
    }
    
    private void doNewVersionUpdate() {
        String verName = Config.getVerName(mContext);
        View myViewU = LayoutInflater.from(mContext).inflate(R.layout.update_content, null);
        // The width comes from Configure.screenWidth, so Configure.inits must have run earlier.
        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(Configure.screenWidth - 100, LinearLayout.LayoutParams.WRAP_CONTENT);
        Params.setMargins(10, 10, 10, 10);
        myViewU.setLayoutParams(Params);
        TextView tvContent = (TextView) myViewU.findViewById(R.id.content_info);
        tvContent.setText("当前版本：" + verName + "\n最新版本：" + newVerName + "\n" + updDesc);

        final BaseDialog upgradeDialog = new BaseDialog(mContext, myViewU);
        upgradeDialog.show();
        upgradeDialog.setDialogTitle("版本更新提示");
        upgradeDialog.buttonOk.setText("立即升级");
        upgradeDialog.buttonCancel.setText("暂不升级");
        upgradeDialog.buttonOk.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                // Confirming passes the new version name and download path to UpdateVersionService
                // and closes the dialog.
                Intent intent = new Intent(mContext, UpdateVersionService.class);
                intent.putExtra("version", newVerName);
                intent.putExtra("apkPath", apkPath);
                mContext.startService(intent);
                upgradeDialog.dismiss();
            }
        });
        upgradeDialog.buttonCancel.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                upgradeDialog.dismiss();
            }
        });
    }
    
}
