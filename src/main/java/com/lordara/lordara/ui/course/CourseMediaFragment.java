/*
 * Media-tab fragment that adds nothing and uses BaseFragment's mainView as its loading target.
 */
package com.lordara.lordara.ui.course;

import android.view.View;

import com.lordara.lordara.ui.base.BaseFragment;

public class CourseMediaFragment extends BaseFragment {

    @Override
    protected View getLoadingTargetView() {
        return mainView;
    }
}
