package com.lordara.lordara.listener;

import android.view.View;

/**
 * Contract for a screen that switches among loading, error, network-error, empty and exception
 * states. The click listener passed in is attached to the state being shown, and hideLoading hides
 * these states.
 */
public interface LoadingViewListener {

    /**
     * 展示加载动画
     *
     * @param msg
     */
    void showLoading(String msg);

    /**
     * 展示错误界面
     *
     * @param msg   错误信息
     * @param click
     */
    void showError(String msg, View.OnClickListener click);

    /**
     * 显示网络错误界面
     *
     * @param onClickListener
     */
    void showNetError(View.OnClickListener onClickListener);


    /**
     * 展示空界面
     *
     * @param msg
     * @param click
     */
    void showEmpty(String msg, View.OnClickListener click);


    /**
     * 隐藏其它界面
     */
    void hideLoading();

    /**
     * 抛出异常
     *
     * @param flag
     * @param onClickListener
     */
    void showException(String flag, View.OnClickListener onClickListener);
}
