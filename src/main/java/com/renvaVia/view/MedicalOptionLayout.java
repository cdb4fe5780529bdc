package com.renvaVia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaVia.R;

/**
 * 表单的一页：一个步骤的头图和它的子项
 */
public class MedicalOptionLayout extends LinearLayout {
	private ImageView mOptionPageLayoutHead;
	private LinearLayout mOptionPageLayoutContent;

	public MedicalOptionLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.option_page_layout, this);
		mOptionPageLayoutHead = (ImageView) findViewById(R.id.mOptionPageLayoutHead);
		mOptionPageLayoutContent = (LinearLayout) findViewById(R.id.mOptionPageLayoutContent);
	}

	public void setHeadImage(int resId) {
		mOptionPageLayoutHead.setImageResource(resId);
	}

	public void addItemView(MedicalListItemView itemView) {
		mOptionPageLayoutContent.addView(itemView);
	}
}
