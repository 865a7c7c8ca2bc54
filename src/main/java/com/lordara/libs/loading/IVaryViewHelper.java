/*
 * Lets a helper swap an Activity's content for other views inflated from layout ids, track which
 * view is showing and later put the original back.
 */
package com.lordara.libs.loading;

import android.content.Context;
import android.view.View;

/**
 * 在你的对应的Activity中实现该IVaryViewHelper接口，Activity中的状态View切换交给VaryViewHelper处理
 */
public interface IVaryViewHelper {
	
	/**
	 * 最初显示在Activity中的View，也就是你调用setContentView设置的View
	 * @return rawView
	 */
	View getView();
	
	
	Context getContext();
	
	 View inflate(int  layoutId);
	 
	 
	 void restoreView();
	 
	 
    /**
     * 返回当前显示的View
     */
	 View getCurrentLayout();
	 
	/**
	 * 设置需要显示的View
	 * @param view
	 */
	void showLayout(View view);
}
