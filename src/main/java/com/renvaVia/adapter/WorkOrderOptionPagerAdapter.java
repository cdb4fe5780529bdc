/*
 * Pages a fixed list of prebuilt views for a ViewPager and asks the activity to fill each page
 * through initPageView the first time it is instantiated; later re-instantiations reuse the
 * already filled view.
 */
package com.renvaVia.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.renvaVia.controller.operationStep.MedicalOptionBaseActivity;

import java.util.List;

/**
 * 表单步骤的 ViewPager 适配器：每页第一次显示时由 activity 填充，只填一次
 */
public class WorkOrderOptionPagerAdapter extends PagerAdapter {
	private List<View> views;
	private MedicalOptionBaseActivity activity;
	/**
	 * One flag per view, indexed by position and sized once in the constructor, so the views list
	 * must not grow afterwards.
	 */
	private boolean[] filled;

	public WorkOrderOptionPagerAdapter(List<View> views, MedicalOptionBaseActivity activity) {
		this.views = views;
		this.activity = activity;
		this.filled = new boolean[views.size()];
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		if (!filled[position]) {
			filled[position] = true;
			activity.initPageView(position);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
