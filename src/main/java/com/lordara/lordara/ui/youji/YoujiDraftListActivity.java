/*
 * Lists the drafts held in YoujiCache and lets the user either pick one to resume or long-press
 * one to delete it. onCreate builds the list and adapter first, then loads the drafts on a
 * background thread and pushes them into the adapter on the UI thread. Tapping a draft removes it
 * from the cache and returns it to the caller as the "youjiInfo" extra with RESULT_OK. A confirmed
 * long press deletes the draft from both the cache and the adapter's list, and YoujiDraftAdapter
 * shows each draft as a title plus its last-edit time.
 */
package com.lordara.lordara.ui.youji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.util.TimeTransHelper;
import com.lordara.lordara.R;
import com.lordara.lordara.bean.YoujiPushBean;
import com.lordara.lordara.cache.YoujiCache;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fields are set in initView and then read by the load callback and by the list listeners.
 */
public class YoujiDraftListActivity extends BaseBackTextActivity {

    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private YoujiDraftAdapter youjiDraftAdapter;
    private ArrayList<YoujiPushBean> youjiPushBeens;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pull_list);
        // initView must run before initData, because the load callback adds to youjiDraftAdapter's
        // list and would fail if the adapter were still null.
        initView();
        showLoading();
        initData();
    }

    private void initData() {
        // The draft cache is read on a one-off single-thread executor so the UI thread is not
        // blocked; calling shutdown afterwards lets the queued task finish and then ends the
        // thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final List<YoujiPushBean> youjiPushBeensTem = YoujiCache.getInstance().getYoujiDraftList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Loading is hidden in both branches, and an empty draft list switches the
                        // screen to the empty state instead of leaving a blank list.
                        hideLoading();
                        if (!youjiPushBeensTem.isEmpty()) {
                            youjiDraftAdapter.list.addAll(youjiPushBeensTem);
                            youjiDraftAdapter.notifyDataSetChanged();
                        } else {
                            showEmpty(null);
                        }
                    }
                });
            }
        });
        executorService.shutdown();
    }

    private void initView() {
        initBackView();
        titleText.setText("草稿箱");
        rightButton.setVisibility(View.GONE);

        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        // checkCanDoRefresh returns false, so the pull gesture is refused and the empty
        // onRefreshBegin has nothing to handle; all drafts arrive in a single load.
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return false;
            }
        });
        mListView.setDoMoreEnable(false);
        mListView.setDividerHeight(AppUtils.dpToPx(1));
        mListView.setSelector(R.color.youji_line_gray);

        youjiPushBeens = new ArrayList<>();
        youjiDraftAdapter = new YoujiDraftAdapter(this, youjiPushBeens);
        mListView.setAdapter(youjiDraftAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen draft is removed from the cache before it is handed back, so it no
                // longer shows in the draft list while the caller holds it.
                final YoujiPushBean youjiPushBean = youjiDraftAdapter.list.get(position);
                YoujiCache.getInstance().removeYoujiDraft(youjiPushBean);
                Intent intent = new Intent();
                intent.putExtra("youjiInfo", youjiPushBean);
                YoujiDraftListActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });

        //标题长按删除
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The draft is captured when the press happens, so the dialog callback deletes
                // that same object even if positions change before the user answers.
                final YoujiPushBean youjiPushBean = youjiDraftAdapter.list.get(position);
                DialogImpl.getInstance().showDialog(YoujiDraftListActivity.this, "提示", "确定删除此条猎奇草稿吗？", "确定", "取消", new DialogCallBack() {
                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            // Only the positive button deletes; cancel or any other result leaves
                            // both the cache and the list untouched.
                            case Dialog.BUTTON_POSITIVE:
                                YoujiCache.getInstance().removeYoujiDraft(youjiPushBean);
                                youjiDraftAdapter.list.remove(youjiPushBean);
                                youjiDraftAdapter.notifyDataSetChanged();
                                break;
                        }
                    }
                });
                // Returning true consumes the long press, so the item-click listener does not also
                // fire and return the draft.
                return true;
            }
        });
    }

    private void initListener() {

    }

    /**
     * Gives the pull frame to the base class as the view that the loading and empty states act on.
     */
    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    /**
     * Binds each YoujiPushBean to item_youjidraft_layout and reuses rows through ViewHolder tags.
     */
    static class YoujiDraftAdapter extends SimpleBaseAdapter<YoujiPushBean> {

        public YoujiDraftAdapter(Activity context, List<YoujiPushBean> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and its two TextViews are looked up once; a recycled row gets
            // them back from its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_youjidraft_layout, null);
                viewHolder.titleTv = (TextView) convertView.findViewById(R.id.youji_draft_item_title_tv);
                viewHolder.timeTv = (TextView) convertView.findViewById(R.id.youji_draft_item_time_tv);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            YoujiPushBean youjiPushBean = list.get(position);

            // An empty or null title shows a fixed placeholder text instead.
            viewHolder.titleTv.setText(TextUtils.isEmpty(youjiPushBean.getTitle()) ? "无标题" : youjiPushBean.getTitle());
            try {
                // The value from getTime is formatted as year/month/day hour:minute after a fixed
                // prefix; a ParseException is only logged.
                viewHolder.timeTv.setText("上次编辑于" + TimeTransHelper.longToString(youjiPushBean.getTime(), "yyyy/MM/dd HH:mm"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        static class ViewHolder {
            TextView titleTv, timeTv;
        }
    }
}
