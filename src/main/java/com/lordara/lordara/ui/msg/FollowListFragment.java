/*
 * Shows a paged list of users from "/follow/list" for the user and filter passed to getInstance,
 * which are sent as ui and flt. The first page is requested with d 0. Load-more sends d 1 and the
 * ui of the last row as fti, and the response either replaces or extends the adapter's list.
 * Pull-to-refresh and the error and empty retry buttons all reload the first page from the network
 * after re-enabling load-more. Each row shows avatar, name and label. Its add-friend button
 * depends on isf and opens FriendApplyActivity, and tapping the row opens UserCardActivity.
 */
package com.lordara.lordara.ui.msg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class FollowListFragment extends BaseFragment{

    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private UserListAdapter userAdapter;
    private int type;
    private int ui;
    /**
     * Guards startLoadData so the first fetch is scheduled only once per instance.
     */
    private boolean first=true;
    /**
     * type and ui are copied into fields here and used as the flt and ui request parameters.
     */
    public static FollowListFragment getInstance(int type,int ui){
        FollowListFragment feedFragment=new FollowListFragment();
        feedFragment.type=type;
        feedFragment.ui=ui;
        return feedFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_list,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs first, so the adapter exists before any response can reach doInUI.
        initView();
        startLoadData();
    }

    public void startLoadData() {
        if(first){
            first=false;
            showLoading();
            // The first load waits 500 ms and uses POLICY_ON_NET_ERROR, while the later reloads
            // use POLICY_NET_ONLY.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initListener();
                    getUsers(0,0,CachePolicy.POLICY_ON_NET_ERROR);
                }
            },500);
        }
    }

    private void initView() {
        mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Load-more is re-enabled because a reload starts paging over from the first page.
                mListView.setDoMoreEnable(true);
                getUsers(0,0,CachePolicy.POLICY_NET_ONLY);
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The next page is keyed by the ui of the last loaded user. getLastUi returns 0
                // when the list is empty.
                getUsers(1, userAdapter.getLastUi(),CachePolicy.POLICY_NOCACHE);
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);

        userAdapter = new UserListAdapter(mActivity, new ArrayList<User>());
        mListView.setAdapter(userAdapter);
    }

    private void initListener(){
        mListView.setMyScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }
    /**
     * d 0 means the first page and replaces the rows. Any other d appends, and fti is the cursor
     * for it. listSize and list are filled in the background and read in doInUI of the same
     * request.
     */
    private void getUsers(final int d, final int fti, CachePolicy cachePolicy) {
        new HttpHelper(mActivity).post(Request.getRequset("/follow/list"), cachePolicy, new AbstractHttpListener() {
            int listSize;
            List<User> list;


            @Override
            public void doInBackground(Request request, Response response) {
                int success=response.getSuccess();
                // Any code not below STATUS_SUCCESS counts as success. A missing list becomes
                // empty, so the UI step never sees null.
                if(success>=Constants.STATUS_SUCCESS){
                    list=response.listFrom(User.class,"fa");
                    if(list==null){
                        list=new ArrayList<>();
                    }
                    listSize=list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int success=response.getSuccess();
                if(success>=Constants.STATUS_SUCCESS){
                    // A first page replaces the list. If it is empty, the empty view is shown
                    // instead of the rows, and the pull indicator is stopped.
                    if(d==0){
                        userAdapter.list=list;
                        if(userAdapter.getCount()==0)
                            showEmpty();
                        else
                            hideLoading();
                        mListView.setDoMoreEnable(true);
                        mPullFrame.refreshComplete();
                    }else{
                        userAdapter.list.addAll(list);
                    }
                    // Paging ends on STATUS_NO_DATA or an empty page. For example, a load-more
                    // that returns zero users calls doneNoData, and any non-empty page keeps
                    // load-more going.
                    if(success==Constants.STATUS_NO_DATA||listSize==0){
                        mListView.doneNoData();
                    }else {
                        mListView.doneMore();
                    }
                    userAdapter.notifyDataSetChanged();
                }else {
                    // On failure the server message is shown. A failed first page with no rows
                    // shows the error view, and a failed later page only marks the footer as
                    // failed.
                    AppUtils.showMsgCenter(mActivity,response.getMsg());
                    if(d==0){
                        mPullFrame.refreshComplete();
                        if(userAdapter.getCount()==0)
                            showError();
                    }else {
                        mListView.doneError();
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String,Object> params=new TreeMap<>();
                params.put("tk",loginUser.tk);
                params.put("ui",ui);
                params.put("flt",type);
                // The paging parameters are sent only for later pages, so a first-page request
                // carries just tk, ui and flt.
                if(d!=0){
                    params.put("d",d);
                    params.put("fti",fti);
                }
                return params;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getUsers(0,0,CachePolicy.POLICY_NET_ONLY);
            }
        });
    }
    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getUsers(0,0,CachePolicy.POLICY_NET_ONLY);
            }
        });
    }
    class UserListAdapter extends SimpleBaseAdapter<User>{
        /**
         * Read once when the adapter is built. It is compared against each row's ui to hide the
         * button on the user's own row.
         */
        private User loginUser= SharePrefUtil.getInstance().getLoginUser();
        public UserListAdapter(Activity context, List<User> list) {
            super(context, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final User user=list.get(position);
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent. Views are reused through the ViewHolder tag, so every
                // field below is set again on each call.
                convertView =inflater.inflate(R.layout.item_user_list, null);
                holder=new ViewHolder();
                convertView.setTag(holder);
                holder.userImage=(ImageView)convertView.findViewById(R.id.head_image);
                holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);//姓名
                holder.contentText= (TextView) convertView.findViewById(R.id.content_text);
                holder.addFriendButton=(CheckedTextView)convertView.findViewById(R.id.add_friend);
            } else {
                holder=(ViewHolder)convertView.getTag();
            }
            ImageCacheUtil.bindImage(mActivity,holder.userImage,user.iu,"media");

            holder.usernameText.setText(user.un);
            holder.contentText.setText(user.label);
            // Button states follow isf: the own row or isf 1 hides it, isf 2 shows an enabled
            // button that opens the apply screen, and isf 3 shows a disabled button.
            if(user.ui==loginUser.ui)//自己
                holder.addFriendButton.setVisibility(View.GONE);
            else if(user.isf==1)//已是朋友
                holder.addFriendButton.setVisibility(View.GONE);
            else if(user.isf==2){//可以申请
                holder.addFriendButton.setVisibility(View.VISIBLE);
                holder.addFriendButton.setText("加为好友");
                holder.addFriendButton.setEnabled(true);
                holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(mActivity,FriendApplyActivity.class);
                        intent.putExtra("name",user.un);
                        intent.putExtra("ui",user.ui);
                        // The row position goes to the apply screen, which returns it in the
                        // FriendEvent it posts.
                        intent.putExtra("position",position);
                        mActivity.startActivity(intent);
                    }
                });
            }else if(user.isf==3){//已经发了验证申请
                holder.addFriendButton.setVisibility(View.VISIBLE);
                holder.addFriendButton.setText("已发送邀请");
                holder.addFriendButton.setEnabled(false);
            }
            // The row click listener is replaced on every bind, so it always opens the card of the
            // user now shown in the row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, UserCardActivity.class);
                    intent.putExtra("ui", user.ui);
                    mActivity.startActivity(intent);
                }
            });
            return convertView;
        }

        final class ViewHolder{
            ImageView userImage;
            TextView usernameText;
            TextView contentText;
            CheckedTextView addFriendButton;
        }
        /**
         * Returns the li of the last row, or 0 when the list is empty.
         */
        public int getLastLi() {
            int size=list.size();
            return size>0?list.get(size-1).li:0;
        }
        /**
         * Supplies the fti cursor for load-more. An empty list yields 0.
         */
        public int getLastUi() {
            int size=list.size();
            return size>0?list.get(size-1).ui:0;
        }
    }
}
