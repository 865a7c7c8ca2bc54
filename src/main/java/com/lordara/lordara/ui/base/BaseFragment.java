/*
 * Base fragment that caches its host activity, the logged-in user and its root view in
 * onActivityCreated, and resolves findViewById against that root. The root view gets this fragment
 * as its touch listener, which routes events to myTouch for subclasses to override. Progress
 * dialogs use DialogImpl with the cached activity. Loading, error and empty states go through a
 * VaryViewHelperController created on first use from the abstract getLoadingTargetView.
 */
package com.lordara.lordara.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.dialog.IDialog;
import com.lordara.libs.loading.VaryViewHelperController;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.listener.LoadingViewListener;
import com.lordara.lordara.model.User;

public abstract class BaseFragment extends Fragment implements
        LoadingViewListener,View.OnTouchListener {
    protected View mainView;
    protected Activity mActivity;
    protected User loginUser;
    public Dialog dialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnTouchListener(this);
    }
    @Override
    public boolean onTouch(View view,MotionEvent event) {
        // By default myTouch returns true, which consumes each touch that reaches the root view so
        // it is not passed to views beneath the fragment.
        return myTouch(view, event);
    }
    /**
     * 接触事件
     */
    public boolean myTouch(View view,MotionEvent event) {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        loginUser = SharePrefUtil.getInstance().getLoginUser();
        // findViewById, showProgressDialog and closeInput read mainView or mActivity, so they only
        // work after this has run; findViewById and closeInput fail before then.
        mainView = getView();
    }

    public View findViewById(int id) {
        // Looks only inside this fragment's root view, not the whole activity.
        return mainView.findViewById(id);
    }


    public void showProgressDialog() {
        showProgressDialog("加载中...");

    }

    public void showProgressDialog(String message) {
        IDialog dialoger = DialogImpl.getInstance();
        if (dialoger != null) {
            dialog = dialoger.showProgressDialog(mActivity, message);
        }
    }

    public void dismissProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    protected void openInput(EditText text) {
        InputMethodManager m = (InputMethodManager) OutingApplication.getInstance().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Unlike the activity version, this shows the keyboard without checking the soft input
        // mode or focus.
        m.showSoftInput(text, InputMethodManager.SHOW_FORCED);
    }


    protected void closeInput() {
        InputMethodManager m = (InputMethodManager) OutingApplication.getInstance().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Does nothing when no view in the activity has focus.
        if (mActivity.getCurrentFocus() != null) {
            m.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    private VaryViewHelperController mVaryViewHelperController = null;

    /**
     * The controller is kept after the first call. If getLoadingTargetView returns null, every
     * state method throws IllegalArgumentException.
     */
    private void initVaryViewController() {
        if (mVaryViewHelperController == null && getLoadingTargetView() != null) {
            mVaryViewHelperController = new VaryViewHelperController(getLoadingTargetView());
        }
        if (mVaryViewHelperController == null) {
            throw new IllegalArgumentException("You must return a right target view for loading");
        }
    }

    @Override
    public void showLoading(String msg) {
        initVaryViewController();
        mVaryViewHelperController.showLoading(msg);
    }

    public void showLoading() {
        showLoading("加载中...");
    }

    @Override
    public void hideLoading() {
        initVaryViewController();
        mVaryViewHelperController.restore();
    }

    @Override
    public void showError(String msg, View.OnClickListener onClickListener) {
        initVaryViewController();
        mVaryViewHelperController.showError(msg, onClickListener);
    }

    public void showError(View.OnClickListener onClickListener) {
        showError("发生错误", onClickListener);
    }


    @Override
    public void showException(String msg
            , View.OnClickListener onClickListener) {
        showError(msg, onClickListener);
    }

    /**
     * 显示网络异常布局
     */
    @Override
    public void showNetError(View.OnClickListener onClickListener) {
        initVaryViewController();
        mVaryViewHelperController.showNetworkError(onClickListener);
    }

    @Override
    public void showEmpty(String msg, View.OnClickListener onClickListener) {
        initVaryViewController();
        mVaryViewHelperController.showEmpty(msg, onClickListener);
    }

    /**
     * Same as showEmpty, but also passes resId on to the controller.
     */
    public void showEmpty(String msg, View.OnClickListener onClickListener, int resId) {
        initVaryViewController();
        mVaryViewHelperController.showEmpty(msg, onClickListener, resId);
    }

    public void showEmpty(View.OnClickListener onClickListener) {
        showEmpty("空空如也", onClickListener);
    }

    /**
     * Must return the view that the loading, error and empty layouts cover; a null result makes
     * those methods throw.
     */
    protected abstract View getLoadingTargetView();
}
