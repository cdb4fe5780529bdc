package com.renvaVia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.renvaVia.controller.LoginActivity;

/**
 * 界面提示
 */
public class UIHelper {

	public static void showMyToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 登录已失效，确定后打开登录界面
	 */
	public static void showLoginDialog(final Context context) {
		new AlertDialog.Builder(DialogTool.owner(context)).setTitle("提示").setMessage("登录已失效，请重新登录")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, LoginActivity.class));
					}
				}).setNegativeButton("取消", null).show();
	}
}
