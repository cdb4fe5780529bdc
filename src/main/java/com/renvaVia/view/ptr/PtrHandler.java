package com.renvaVia.view.ptr;

import android.view.View;

/**
 * What a PtrFrameLayout asks: whether a pull may start, and what to do when it is released.
 */
public interface PtrHandler {

	boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

	void onRefreshBegin(PtrFrameLayout frame);
}
