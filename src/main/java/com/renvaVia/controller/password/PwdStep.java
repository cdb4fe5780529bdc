/*
 * Base for the password-flow steps: each wraps one flipper page and looks up views only inside
 * that page. The activity drives a step through validate and then doNext, and the step reports
 * completion through its onNextActionListener. Shared helpers cover toasts, the loading dialog and
 * input checks.
 */
package com.renvaVia.controller.password;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.renvaVia.dialog.HpDialog;
import com.renvaVia.util.HpToast;

/**
 * 找回密码/开通的步骤基类
 *
 */
public abstract class PwdStep {

    protected ForgetPwdActivity mActivity;
    protected Context mContext;
    private View mContentRootView;
    protected onNextActionListener mOnNextActionListener;

    public PwdStep(ForgetPwdActivity activity, View contentRootView) {
        mActivity = activity;
        mContext = activity;
        mContentRootView = contentRootView;
        // Called from the constructor, so subclass fields with initializers are not yet assigned
        // when initViews and initEvents run.
        initViews();
        initEvents();
    }

    public abstract void initViews();

    public abstract void initEvents();

    public abstract void doNext();

    public abstract boolean validate();

    public abstract boolean isChange();

    public View findViewById(int id) {
        return mContentRootView.findViewById(id);
    }

    /**
     * 手机号码（取手机号码那一步的）
     */
    public String getPhoneNumber() {
        // Goes through the activity, so it works only after the activity has assigned mStepPhone;
        // during StepPhone's own constructor that field is still null.
        return mActivity.mStepPhone.getPhoneNumber();
    }

    protected void showCustomToast(String text) {
        HpToast.showMessageBottom(mContext, text);
    }

    protected boolean isNull(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    /**
     * 11位手机号码，以1开头
     */
    protected boolean matchPhone(String text) {
        return text.matches("1\\d{10}");
    }

    protected void showLoadingDialog(String text) {
        HpDialog.showLoadingDialog(mContext, text);
    }

    protected void dismissLoadingDialog() {
        HpDialog.dismissLoadingDialog();
    }

    public void setOnNextActionListener(onNextActionListener listener) {
        mOnNextActionListener = listener;
    }

    public interface onNextActionListener {
        void next();
    }
}
