package com.renvaVia.view.ptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvaVia.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 带经典头部的下拉刷新: 头部显示下拉/松开/刷新中的提示和上次更新时间.
 * 上次更新时间按 setLastUpdateTimeRelateObject 给的对象的类名保存.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {
	private static final String SHARED_PREFERENCE_NAME = "ptr_classic_last_update";
	private TextView mTitleText;
	private TextView mLastUpdateText;
	private ProgressBar mProgressBar;
	private String mLastUpdateTimeKey;

	public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(
				R.layout.cube_ptr_classic_default_header, this, false);
		mTitleText = (TextView) header.findViewById(R.id.ptr_classic_header_rotate_view_header_title);
		mLastUpdateText = (TextView) header.findViewById(R.id.ptr_classic_header_rotate_view_header_last_update);
		mProgressBar = (ProgressBar) header.findViewById(R.id.ptr_classic_header_rotate_view_progressbar);
		setHeaderView(header);
	}

	public void setLastUpdateTimeRelateObject(Object object) {
		mLastUpdateTimeKey = object.getClass().getName();
		showLastUpdateTime();
	}

	@Override
	public void refreshComplete() {
		if (mLastUpdateTimeKey != null) {
			getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, 0).edit()
					.putLong(mLastUpdateTimeKey, System.currentTimeMillis()).commit();
			showLastUpdateTime();
		}
		super.refreshComplete();
	}

	@Override
	protected void onUIChange(int offset, int headerHeight, boolean refreshing) {
		if (refreshing) {
			mTitleText.setText(R.string.cube_ptr_refreshing);
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
			if (offset >= headerHeight) {
				mTitleText.setText(R.string.cube_ptr_release_to_refresh);
			} else {
				mTitleText.setText(R.string.cube_ptr_pull_down_to_refresh);
			}
		}
	}

	private void showLastUpdateTime() {
		long time = getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, 0)
				.getLong(mLastUpdateTimeKey, 0);
		if (time == 0) {
			mLastUpdateText.setVisibility(View.GONE);
		} else {
			mLastUpdateText.setVisibility(View.VISIBLE);
			mLastUpdateText.setText(getContext().getString(R.string.cube_ptr_last_update,
					new SimpleDateFormat("MM-dd HH:mm").format(new Date(time))));
		}
	}
}
