package com.lordara.lordara.ui.active;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lordara.lordara.model.Active;
import com.lordara.lordara.ui.base.BaseFragment;

/**
 * 免责协议: shows the activity agreement page, the same one the publish flow links to.
 */
public class ActiveResponsibilityFragment extends BaseFragment {

	public static ActiveResponsibilityFragment getInstance(Active active) {
		return new ActiveResponsibilityFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new WebView(inflater.getContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((WebView) mainView).loadUrl("http://text.trailhub.example/app_activitydeal.html");
	}

	/**
	 * The page is the root view here, so touches must reach it for scrolling.
	 */
	@Override
	public boolean myTouch(View view, MotionEvent event) {
		return false;
	}

	@Override
	protected View getLoadingTargetView() {
		return null;
	}
}
