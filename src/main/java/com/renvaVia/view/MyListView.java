package com.renvaVia.view;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that is its own OnScrollListener: the order lists extend it for their scroll
 * listeners and override the two callbacks.
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

	public MyListView(Context context) {
		super(context);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
