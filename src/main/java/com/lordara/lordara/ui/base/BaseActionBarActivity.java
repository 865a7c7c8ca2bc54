/*
 * Base activity that registers each instance in the application's activityMap, keyed by its simple
 * class name, from onCreate until onDestroy. finish uses that map to open MainActivity when the
 * last registered screen closes. The class also loads the logged-in user, reports resume and pause
 * to Umeng analytics, and starts push. It keeps the inflated root as viewGroup so
 * setSystemBarStyle can pad it below the status bar. Progress dialogs go through DialogImpl, and
 * the loading, error, empty and network-error states go through a VaryViewHelperController bound
 * to getLoadingTargetView.
 */
package com.lordara.lordara.ui.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.dialog.IDialog;
import com.lordara.libs.loading.VaryViewHelperController;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.listener.LoadingViewListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public abstract class BaseActionBarActivity extends AppCompatActivity implements
        LoadingViewListener {
    protected User loginUser;
    public Dialog dialog;
    protected ViewGroup viewGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two live instances of the same class share one key. The later put replaces the earlier
        // one, and whichever is destroyed first removes the entry for both.
        OutingApplication.getInstance().activityMap.put(this.getClass().getSimpleName(), this);

        // The user is read once at creation, so a login change made elsewhere is not seen until
        // the activity is recreated.
        loginUser = SharePrefUtil.getInstance().getLoginUser();

        PushAgent.getInstance(this).onAppStart();
    }


    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflating with a null parent makes the layout's own root the content view, which the
        // overload below stores. That root must be a ViewGroup, or the cast fails.
        final View view = getLayoutInflater().inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewGroup = (ViewGroup) view;
    }

    protected void setSystemBarStyle(){
        // Adds the returned height to the existing top padding, e.g. a top padding of 8 plus 24
        // gives 32. setContentView must have run first, and a second call adds the height again.
        int padding=StatusBarUtil.setStatusBar(this,-1);
        if(padding>0&&viewGroup!=null){
            viewGroup.setPadding(viewGroup.getPaddingLeft(),viewGroup.getPaddingTop()+padding,viewGroup.getPaddingRight(),viewGroup.getPaddingBottom());
        }
    }

    /**
     * 子类实现LoadingViewListener时需要实现此方法
     */
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        if (isFinishControl()) {
            // This activity's entry is still in the map here, because onDestroy removes it later.
            // So the test amounts to "size at most one", meaning only this screen is registered,
            // and in that case MainActivity is opened.
            if ((OutingApplication.getInstance().activityMap.isEmpty()) || (!OutingApplication.getInstance().activityMap.isEmpty()
                    && OutingApplication.getInstance().activityMap.keySet().size() == 1)) {
                startActivity(new Intent(this, MainActivity.class));
            }
        }
    }

    /**
     * Subclasses return false to finish without the MainActivity fallback.
     */
    protected boolean isFinishControl() {
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    public void showProgressDialog() {
        showProgressDialog("加载中...");

    }


    public void showProgressDialog(String message) {
        IDialog dialoger = DialogImpl.getInstance();
        if (dialoger != null) {
            dialog = dialoger.showProgressDialog(this, message);
        }
    }

    public void dismissProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    public void openInput(EditText text) {
        // Shows the keyboard only when the soft input mode is exactly SOFT_INPUT_STATE_HIDDEN and
        // some view has focus; otherwise it does nothing.
        if(getWindow().getAttributes().softInputMode== WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN){
            if(getCurrentFocus()!=null){
                InputMethodManager m = (InputMethodManager) OutingApplication.getInstance().getSystemService(
                        INPUT_METHOD_SERVICE);
                m.showSoftInput(text, InputMethodManager.SHOW_FORCED);
            }
        }
    }


    /**
     * 关闭键盘
     */
    public void closeInput() {
        InputMethodManager m = (InputMethodManager) OutingApplication.getInstance().getSystemService(
                INPUT_METHOD_SERVICE);
        // When no view has focus, this falls back to the decor view's window token so the keyboard
        // can still be hidden.
        if(getWindow().getAttributes().softInputMode!=WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN){
            if(getCurrentFocus()!=null){
                m.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

            }else{
                m.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }


    }

    private VaryViewHelperController mVaryViewHelperController = null;

    /**
     * The controller is built on first use and then reused, so a different view returned later is
     * ignored. With the default null target, every state method throws.
     */
    private void initVaryViewController() {
        if (mVaryViewHelperController == null && getLoadingTargetView() != null) {
            mVaryViewHelperController = new VaryViewHelperController(getLoadingTargetView());
        }
        if (mVaryViewHelperController == null) {
            throw new IllegalArgumentException("You must return a right target view for loading");
        }
    }

    /**
     * @param msg 提示语
     */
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
        // Shows the same error layout as showError.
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

    public void showEmpty(View.OnClickListener onClickListener) {
        showEmpty("空空如也", onClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OutingApplication.getInstance().activityMap.remove(this.getClass().getSimpleName());
        AppUtils.fixInputMethodManagerLeak(this);
    }
}
