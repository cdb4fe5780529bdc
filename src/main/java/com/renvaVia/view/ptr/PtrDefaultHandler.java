package com.renvaVia.view.ptr;

import android.view.View;

public abstract class PtrDefaultHandler implements PtrHandler {

	/**
	 * 内容已在顶部(不能再向上滚动)时才可下拉
	 */
	public static boolean checkContentCanBePulledDown(PtrFrameLayout frame,
			View content, View header) {
		return !content.canScrollVertically(-1);
	}
}
