/*
 * Wraps a Dialog attached to the outermost activity's window, inflating base_dialog and placing
 * the caller's view inside its frame. Callers attach their own listeners to the public OK and
 * cancel buttons.
 */
package com.renvaVia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.util.DialogTool;

/**
 * 带标题与确定、取消按钮的对话框，内容为传入的视图
 */
public class BaseDialog {

	public Button buttonOk;
	public Button buttonCancel;
	private TextView title;
	private Dialog dialog;

	public BaseDialog(Context context, View contentView) {
		dialog = new Dialog(DialogTool.owner(context), R.style.MyDialogStyle);
		View root = LayoutInflater.from(context).inflate(R.layout.base_dialog, null);
		title = (TextView) root.findViewById(R.id.dialog_custom_title);
		buttonOk = (Button) root.findViewById(R.id.dialog_btn_ok);
		buttonCancel = (Button) root.findViewById(R.id.dialog_btn_return);
		((FrameLayout) root.findViewById(R.id.dialog_view)).addView(contentView);
		dialog.setContentView(root);
	}

	public void show() {
		dialog.show();
	}

	public void setDialogTitle(String text) {
		title.setText(text);
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
