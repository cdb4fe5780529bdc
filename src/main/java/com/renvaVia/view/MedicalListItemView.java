package com.renvaVia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.R;

/**
 * 表单中的一个子项：标题、选项、选中按钮和备注按钮
 */
public class MedicalListItemView extends LinearLayout implements View.OnClickListener {
	private TextView mMedicalListItemTitle;
	private LinearLayout mMedicalListItemContentLayout;
	private ImageView mMedicalListItemSelectBtn;
	private int stepNo;
	private boolean isSelected;
	private MedicalOptionItemListener listener;

	public MedicalListItemView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.medical_list_item, this);
		mMedicalListItemTitle = (TextView) findViewById(R.id.mMedicalListItemTitle);
		mMedicalListItemContentLayout = (LinearLayout) findViewById(R.id.mMedicalListItemContentLayout);
		mMedicalListItemSelectBtn = (ImageView) findViewById(R.id.mMedicalListItemSelectBtn);
		mMedicalListItemSelectBtn.setOnClickListener(this);
		findViewById(R.id.mMedicalListItemCommentBtn).setOnClickListener(this);
	}

	public void setTitle(String title) {
		mMedicalListItemTitle.setText(title);
	}

	public void addOptionText(Context context, String text) {
		mMedicalListItemContentLayout.addView(new MedicalOptionTextView(context, text));
	}

	public void setStepNo(int stepNo) {
		this.stepNo = stepNo;
	}

	public void setListener(MedicalOptionItemListener listener) {
		this.listener = listener;
	}

	public void setSelectBtnStatus(boolean isSelected) {
		this.isSelected = isSelected;
		mMedicalListItemSelectBtn.setImageResource(isSelected ? R.drawable.icon_gouxuan
				: R.drawable.icon_weixuan);
	}

	@Override
	public void onClick(View v) {
		if (listener == null) {
			return;
		}
		int itemPosition = ((ViewGroup) getParent()).indexOfChild(this);
		switch (v.getId()) {
		case R.id.mMedicalListItemSelectBtn:
			listener.selectBtnClick(stepNo, itemPosition, isSelected);
			break;
		case R.id.mMedicalListItemCommentBtn:
			listener.commentBtnClick(stepNo, itemPosition, isSelected,
					mMedicalListItemTitle.getText().toString());
			break;
		default:
			break;
		}
	}
}
