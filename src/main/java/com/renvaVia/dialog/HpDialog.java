/*
 * Keeps at most one loading dialog: showing a new one first dismisses the previous one, and
 * dismissing does nothing when none is showing.
 */
package com.renvaVia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.util.DialogTool;

/**
 * 加载中对话框
 */
public class HpDialog {

	private static Dialog loadingDialog;

	public static void showLoadingDialog(Context context, String text) {
		dismissLoadingDialog();
		loadingDialog = new Dialog(DialogTool.owner(context), R.style.MyDialogStyle);
		loadingDialog.setContentView(R.layout.query_loading);
		((TextView) loadingDialog.findViewById(R.id.tipTextView)).setText(text);
		loadingDialog.show();
	}

	public static void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Cleared so a second dismiss call does nothing.
			loadingDialog = null;
		}
	}
}
