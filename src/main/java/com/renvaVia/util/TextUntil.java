package com.renvaVia.util;

import android.widget.EditText;

/**
 * 文本工具
 */
public class TextUntil {

	/**
	 * 非空且不是 "null"
	 */
	public static boolean isValidate(String text) {
		return text != null && text.trim().length() > 0 && !"null".equals(text);
	}

	public static String getEditText(EditText editText) {
		return editText.getText().toString().trim();
	}
}
