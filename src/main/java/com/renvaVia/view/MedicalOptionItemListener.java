package com.renvaVia.view;

/**
 * 表单子项按钮监听
 */
public interface MedicalOptionItemListener {

	void selectBtnClick(int stepNo, int itemPosition, boolean isClicked);

	void commentBtnClick(int stepNo, int itemPosition, boolean isClicked, String optionTitle);
}
