package com.renvaVia.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 表单子项的一个选项文字
 */
public class MedicalOptionTextView extends TextView {

	public MedicalOptionTextView(Context context, String text) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setPadding((int) (40 * density), (int) (4 * density), (int) (12 * density), (int) (4 * density));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		setTextColor(Color.parseColor("#898989"));
		setText(text);
	}
}
