/*
 * Builds the app's common dialogs, each attached through owner to the top-level activity so
 * dialogs opened from embedded child screens get a usable window.
 */
package com.renvaVia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renvaVia.R;

/**
 * 常用对话框
 */
public class DialogTool {

	/**
	 * 标签页中的界面弹框时，对话框须属于最外层界面的窗口
	 */
	public static Context owner(Context context) {
		// Walks getParent up until an activity has none, and returns non-activity contexts
		// unchanged; for example, a screen embedded in a tab host resolves to the host.
		while (context instanceof Activity && ((Activity) context).getParent() != null) {
			context = ((Activity) context).getParent();
		}
		return context;
	}

	public static void showAlterDialog(Context context, String message) {
		new AlertDialog.Builder(owner(context)).setTitle("提示").setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * Returned unshown so the caller controls show and dismiss; being cancelable, it can also be
	 * closed with back.
	 */
	public static Dialog getQueryLoadingDialog(Context context) {
		Dialog dialog = new Dialog(owner(context), R.style.MyDialogStyle);
		dialog.setContentView(R.layout.query_loading);
		dialog.setCancelable(true);
		return dialog;
	}

	public static void showNoticeDialog(Context context, String content, String title) {
		final Dialog dialog = new Dialog(owner(context), R.style.MyDialogStyle);
		// Inflated with the given context, while the dialog itself belongs to the owner's window.
		View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_notice, null);
		((TextView) view.findViewById(R.id.mNoticeDialogTitle)).setText(title);
		((TextView) view.findViewById(R.id.mNoticeDialogContent)).setText(content);
		view.findViewById(R.id.mNoticeDialogConfirmBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
}
