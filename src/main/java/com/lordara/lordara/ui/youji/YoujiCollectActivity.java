/*
 * Lists the Youji items the logged-in user has collected, with pull-to-refresh and load-more
 * paging. getYouji posts to /youji/my_collection. A d of 0 replaces the adapter's list (first
 * load, refresh, retry), while any other d appends the page that comes after the given id. Results
 * are parsed in doInBackground and applied in doInUI, which also drives the base class's loading,
 * empty and error views. A long press on a row offers to uncollect it through /youji/uncollect,
 * and on success the item is removed from the local list without a reload.
 */
package com.lordara.lordara.ui.youji;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class YoujiCollectActivity extends BaseBackTextActivity {
    protected ImageButton leftButton;
    protected CheckedTextView rightButton;
    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private YoujiAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pull_list);
        initView();
        // The loading view is shown first, and the first fetch is posted to run after onCreate
        // returns. That first load uses POLICY_ON_NET_ERROR, while refresh and paging use
        // POLICY_NOCACHE and retries use POLICY_NET_ONLY.
        showLoading();
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                initListener();
                getYouji(0, "", CachePolicy.POLICY_ON_NET_ERROR);
            }
        });
    }

    private void initView() {
        initBackView();
        titleText.setText("收藏");
        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        // Refreshing re-enables load-more, in case an earlier short page turned it off, and
        // reloads from the first page. A pull is allowed only when PtrDefaultHandler reports the
        // list can be pulled down.
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mListView.setDoMoreEnable(true);
                getYouji(0, "", CachePolicy.POLICY_NOCACHE);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Paging passes the id of the last shown item, which getLastId gives as an empty
                // string when the list is empty.
                getYouji(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);
        // The adapter starts with a null list, which the first successful d == 0 response replaces
        // with the parsed list.
        mAdapter = new YoujiAdapter(this, null);
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_button:
                        finish();
                        break;
                }
            }
        };
    }

    class YoujiAdapter extends SimpleBaseAdapter<Youji> {
        public YoujiAdapter(Activity context, List<Youji> list) {
            super(context, list);
            // Fills the activity's loginUser from preferences. The adapter is built in initView
            // before the first getYouji is posted, so the token is available when getParams reads
            // loginUser.tk.
            YoujiCollectActivity.this.loginUser = SharePrefUtil.getInstance().getLoginUser();
        }

        final class ViewHolder {
            View itemView;
            ImageView imageImage;
            TextView titleText;
            TextView timeText;
            ImageView headImage;
            TextView usernameText;
        }

        /**
         * One formatter per adapter, used only from getView. youji.time goes to new Date, so it is
         * read as milliseconds since the epoch and shown as year/month/day in the default locale
         * and time zone.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Youji youji = list.get(position);
            ViewHolder holder;
            // Rows are recycled, so a new row is inflated only when convertView is null, and
            // otherwise its cached holder is reused from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_youji_collect, null);
                holder = new ViewHolder();
                holder.itemView = convertView.findViewById(R.id.item_layout);
                holder.imageImage = (ImageView) convertView.findViewById(R.id.item_image);
                holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
                holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
                holder.headImage = (ImageView) convertView.findViewById(R.id.head_image);
                holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ImageCacheUtil.bindImage(mActivity, holder.imageImage,
                    youji.cover_image, "auto", R.drawable.lordara_item_bg);
            holder.titleText.setText(youji.title);
            holder.timeText.setText(sdf.format(new Date(youji.time)));
            ImageCacheUtil.bindImage(mActivity, holder.headImage, youji.icon_url);
            holder.usernameText.setText(youji.create_user);

            // Both listeners are set again on every bind, so a recycled row always acts on the
            // Youji at its current position rather than the one it first showed.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(YoujiCollectActivity.this, WebViewYoujiActivity.class);
                    intent.putExtra("youji", youji);
                    mActivity.startActivity(intent);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only the positive button starts the uncollect request, and any other choice
                    // closes the dialog with no effect. Returning true consumes the long press, so
                    // the row's click does not also open the item.
                    DialogImpl.getInstance().showDialog(mActivity, null, "取消收藏", new DialogCallBack() {
                        @Override
                        public void onClick(int what) {
                            switch (what) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    doUnCollect(youji);
                                    break;
                            }
                        }
                    });
                    return true;
                }
            });
            return convertView;
        }

        public String getLastId() {
            int size = list.size();
            return size > 0 ? list.get(size - 1).id : "";
        }

        /**
         * On STATUS_SUCCESS the item is removed by object identity from the adapter's list and the
         * view refreshed. Otherwise the server's message is shown and the list is left unchanged.
         * The token is read fresh from preferences rather than from loginUser.
         */
        private void doUnCollect(final Youji youji) {
            new HttpHelper(mActivity).post(Request.getRequset("/youji/uncollect"),
                    "正在提交...", new AbstractHttpListener() {
                        @Override
                        public void doInUI(Request request, Response response) {
                            if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                AppUtils.showMsgCenter(mActivity, "取消收藏成功");
                                list.remove(youji);
                                notifyDataSetChanged();
                            } else {
                                AppUtils.showMsgCenter(mActivity, response.getMsg());
                            }
                        }

                        @Override
                        public TreeMap<String, Object> getParams(Request request) {
                            TreeMap<String, Object> params = new TreeMap<>();
                            SharePrefUtil pref = SharePrefUtil.getInstance();
                            User loginUser = pref.getLoginUser();
                            params.put("token", loginUser.tk);
                            params.put("youji_id", youji.id);
                            return params;
                        }
                    });
        }
    }

    /**
     * d selects the mode: 0 reloads from the start, and any other value is sent as direction with
     * id as youji_id to fetch the page after that item.
     */
    private void getYouji(final int d, final String id, CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/youji/my_collection"),
                cachePolicy, new AbstractHttpListener() {
                    // Filled in doInBackground and read in doInUI, so parsing and applying the
                    // page share state through this listener instance. A null parse result becomes
                    // an empty list, so listSize is 0 rather than throwing.
                    List<Youji> list;
                    int listSize;

                    @Override
                    public void doInBackground(Request request, Response t) {
                        // Any status at or above STATUS_SUCCESS counts as success in both
                        // callbacks, so the two stay in agreement about whether list was filled.
                        if (t.getSuccess() >= Constants.STATUS_SUCCESS) {
                            list = t.listFrom(Youji.class, "youji_list");
                            if (list == null) list = new ArrayList<Youji>();
                            listSize = list.size();
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response t) {
                        int success = t.getSuccess();
                        if (success >= Constants.STATUS_SUCCESS) {
                            // A first page replaces the list, shows the empty view when it has no
                            // items and hides loading otherwise, and ends the refresh indicator. A
                            // later page is appended to the current list.
                            if (d == 0) {
                                mAdapter.list = list;
                                if (listSize == 0) {
                                    showEmpty();
                                } else {
                                    hideLoading();
                                }
                                mListView.setDoMoreEnable(true);
                                mPullFrame.refreshComplete();
                            } else {
                                mAdapter.list.addAll(list);
                            }
                            // Paging stops when the server says STATUS_NO_DATA or the page is
                            // shorter than Constants.PAGE_SIZE, including an empty page. A full
                            // page leaves load-more active for the next call.
                            if (success == Constants.STATUS_NO_DATA || listSize < Constants.PAGE_SIZE) {
                                mListView.doneNoData();
                            } else {
                                mListView.doneMore();
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            AppUtils.showMsgCenter(YoujiCollectActivity.this, t.getMsg());
                            // On a failed first-page load, the error view appears only when the
                            // list is already empty, so items from an earlier load stay visible
                            // after a failed refresh. A failed later page marks only the list
                            // footer as errored.
                            if (d == 0) {
                                mPullFrame.refreshComplete();
                                if (mAdapter.getCount() == 0) {
                                    showError();
                                }
                            } else {
                                mListView.doneError();
                            }
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        // The token is always sent. Paging adds direction and youji_id, which a
                        // first-page request leaves out.
                        TreeMap<String, Object> params = new TreeMap<>();
                        params.put("token", loginUser.tk);
                        if (d != 0) {
                            params.put("direction", d);
                            params.put("youji_id", id);
                        }
                        return params;
                    }
                });
    }

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    /**
     * The retry action on the error view shows loading, re-enables load-more and reloads the first
     * page from the network only.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getYouji(0, "", CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    /**
     * Same retry action as the error view: reload the first page with POLICY_NET_ONLY.
     */
    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getYouji(0, "", CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request code 24 reloads the first page from the network. Other results
        // are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 24:
                    getYouji(0, "", CachePolicy.POLICY_NET_ONLY);
                    break;
            }
        }
    }
}
