/*
 * Shows the comments for one Active in a pull-to-refresh list that loads further pages as the user
 * scrolls. getComments posts to "/line/comment_list". The response is parsed into the listener's
 * own fields in doInBackground, and doInUI then applies them to the adapter and list state.
 * Direction 0 replaces the adapter's list: the first load uses POLICY_ON_NET_ERROR and a pull
 * refresh uses POLICY_NET_ONLY. Direction 1 appends the page that follows the last shown comment
 * id. Each row shows the avatar, name, time and text, plus a horizontal strip of pictures built by
 * ImageAdapter; tapping the avatar opens UserInfoActivity and tapping a picture opens
 * ImageActivity.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveComment;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * 评论列表
 *
 */
public class ActiveCommentFragment extends BaseFragment {

    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private ActiveCommentAdapter mAdapter;

    /**
     * The Active whose comments are listed; getInstance is the only code here that sets it, and
     * its line_info.id is sent as line_id with every request.
     */
    private Active active;

    /**
     * Stores the Active on the new fragment; a fragment created any other way has a null active,
     * and onActivityCreated then sets nothing up.
     */
    public static ActiveCommentFragment getInstance(Active active) {
        ActiveCommentFragment feedFragment = new ActiveCommentFragment();
        feedFragment.active = active;
        return feedFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without an Active there is no line id to query, so no views are wired and no request is
        // sent.
        if (active == null) {
            return;
        }
        initView();
        // First load asks for page one with no cursor id; mListView and mAdapter must already
        // exist, because doInUI writes to them.
        getComments(0, null, CachePolicy.POLICY_ON_NET_ERROR);
    }

    private void initView() {
        mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull refresh refetches page one from the network and replaces the whole list
                // in doInUI.
                getComments(0, null, CachePolicy.POLICY_NET_ONLY);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh starts only when the library's default check finds the list content can
                // be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The last shown comment's id is the paging cursor; with an empty list getLastId
                // returns null, and that null is sent as comment_id.
                getComments(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);
        // Starts with an empty list so that getView and getLastId work before the first response
        // arrives.
        mAdapter = new ActiveCommentAdapter(mActivity, new ArrayList<ActiveComment>());
        mListView.setAdapter(mAdapter);
    }


    /**
     * direction 0 fetches page one and replaces the list; any other value is sent with id as
     * comment_id and the result is appended. id is ignored when direction is 0.
     */
    private void getComments(final int direction, String id, CachePolicy cachePolicy) {
        new HttpHelper(mActivity).post(Request.getRequset("/line/comment_list"), cachePolicy, new AbstractHttpListener() {
            // Written in doInBackground and read in doInUI; both methods use them only when the
            // status is at least STATUS_SUCCESS.
            List<ActiveComment> list;
            int listSize;

            @Override
            public void doInBackground(Request request, Response response) {
                super.doInBackground(request, response);
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(ActiveComment.class, "comment_array");
                    // A missing comment_array becomes an empty list, so doInUI never assigns or
                    // appends null and listSize is 0.
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    if (direction == 0) {
                        // The adapter now holds the parsed list object itself, and later pages are
                        // appended to it.
                        mAdapter.list = list;
                        // A fresh page one starts paging over, so load-more is switched back on.
                        mListView.setDoMoreEnable(true);
                        mPullFrame.refreshComplete();
                    } else {
                        mAdapter.list.addAll(list);
                    }
                    // STATUS_NO_DATA is tested inside the success branch, so it counts as a final
                    // but successful answer. An empty page also ends paging: a page of 0 comments
                    // calls doneNoData, while a page of 10 calls doneMore.
                    if (status == Constants.STATUS_NO_DATA || listSize == 0) {
                        mListView.doneNoData();
                    } else {
                        mListView.doneMore();
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                    if (direction == 0) {
                        mPullFrame.refreshComplete();
                    } else {
                        mListView.doneError();
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("tk", loginUser.tk);
                params.put("line_id", active.line_info.id);
                // Page one carries only tk and line_id; the paging keys are added only for later
                // pages.
                if (direction != 0) {
                    params.put("direction", direction);
                    params.put("comment_id", id);
                }
                return params;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        // The base class's loading, empty and error views are placed over the pull frame.
        return mPullFrame;
    }


    class ActiveCommentAdapter extends SimpleBaseAdapter<ActiveComment> {

        public ActiveCommentAdapter(Activity context, List<ActiveComment> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ActiveComment comment = list.get(position);
            ViewHolder holder;
            // Views are looked up once per new row and cached in the holder. The horizontal layout
            // manager is attached only at creation, because it stays with the recycled
            // RecyclerView.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_active_comment, null);
                holder = new ViewHolder();
                holder.userImage = (ImageView) convertView.findViewById(R.id.comment_user_image);
                holder.nicknameText = (TextView) convertView.findViewById(R.id.comment_nickname_text);
                holder.createTimeText = (TextView) convertView.findViewById(R.id.comment_date_text);
                holder.contentText = (TextView) convertView.findViewById(R.id.comment_content_text);
                holder.picRecyclerView = (RecyclerView) convertView.findViewById(R.id.pic_rv);

                LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.picRecyclerView.setLayoutManager(layoutManager);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nicknameText.setText(comment.user_name);
            // comment.time is taken as milliseconds since the epoch by the Date constructor.
            holder.createTimeText.setText(TimeUtil.getShowTime(new Date(comment.time)));
            ImageCacheUtil.bindImage(mActivity, holder.userImage, comment.user_icon, "media");
            holder.contentText.setText(comment.content);
            //绑定评论图片
            if (!TextUtils.isEmpty(comment.pic_urls)) {
                holder.picRecyclerView.setVisibility(View.VISIBLE);
                List<String> list = Arrays.asList(comment.pic_urls.split(","));
                ImageAdapter adapter = new ImageAdapter(list);
                holder.picRecyclerView.setAdapter(adapter);
            } else {
                holder.picRecyclerView.setVisibility(View.GONE);
            }

            // Listeners are set on every bind so they capture this position's comment, not the one
            // the recycled view was first built for.
            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, UserInfoActivity.class);
                    // The user id is passed under the extra key "ui".
                    intent.putExtra("ui", comment.user_id);
                    mActivity.startActivity(intent);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return convertView;
        }

        /**
         * Gives the id of the last loaded comment, which is the cursor for the next page, or null
         * when nothing is loaded.
         */
        public String getLastId() {
            int size = list.size();
            return size > 0 ? list.get(size - 1).id : null;
        }

        final class ViewHolder {
            ImageView userImage;
            TextView nicknameText;
            TextView createTimeText;
            TextView contentText;
            RecyclerView picRecyclerView;
        }
    }


    /**
     * Lists one comment's picture URLs, one image view per URL in the order they appear in
     * pic_urls.
     */
    class ImageAdapter extends RecyclerView.Adapter {
        private List<String> list;

        public ImageAdapter(List<String> list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View view = LayoutInflater.from(viewGroup .getContext()).inflate(R.layout.item_active_comment_image, null);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ImageViewHolder holder = (ImageViewHolder) viewHolder;
            // Records the bound position for the holder's click callbacks.
            holder.position = i;
            String picUrl = list.get(i);
            ImageCacheUtil.bindImage(mActivity, holder.image, picUrl);
            // Each picture opens ImageActivity with just its own URL under the "url" extra.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ImageActivity.class);
                    intent.putExtra("url", picUrl);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * onClick and onLongClick forward the stored position to onRecyclerViewListener when one
         * is set; with no listener, a long click returns false.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public ImageView image;
            public TextView ageTv;
            public int position;


            public ImageViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);

            }

            @Override
            public void onClick(View v) {
                if (onRecyclerViewListener != null) {
                    onRecyclerViewListener.onItemClick(position);
                }
            }

            @Override
            public boolean onLongClick(View v) {
                return onRecyclerViewListener != null && onRecyclerViewListener.onItemLongClick(position);
            }
        }

        /**
         * Optional callback that stays null until setOnRecyclerViewListener is called.
         */
        private OnRecyclerViewListener onRecyclerViewListener;

        public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
            this.onRecyclerViewListener = onRecyclerViewListener;
        }
    }

    /**
     * Receives picture taps by adapter position; onItemLongClick returns whether the long press
     * was handled.
     */
    public interface OnRecyclerViewListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }

}
