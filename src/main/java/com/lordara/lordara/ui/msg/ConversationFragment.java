/*
 * Shows the chat conversation list and mirrors the server's system messages into it. getMessages
 * fetches "/message/user_messages"; its background step stores total_num, flags a change when that
 * total differs from the cached one, and saves the first item of the page as a received text
 * message in the "xitongxiaoxi" conversation unless it is already there. After every fetch, and on
 * every EMConversationEvent from EventBus, updateConv reads the Chat conversations on a worker
 * thread, sorts them and passes them to MyHandler on the main thread, which creates or refreshes
 * the adapter. total_num only reaches MsgNumCacheUtil when the adapter calls setTotalNum.
 */
package com.lordara.lordara.ui.msg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.SystemMessage;
import com.lordara.lordara.ui.adapter.ConversationAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConversationFragment extends BaseFragment{
    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private ConversationAdapter mAdapter;
    /**
     * Guards startLoadData so view setup and the first fetch run once per fragment instance.
     */
    private boolean first=true;
    /**
     * Written by the background step of each successful fetch and read later by lastMsgNumChange.
     */
    private int total_num;

    /**
     * Handed to the adapter in MyHandler. It stores the current total as the last seen count,
     * which the next fetch compares against to decide whether to raise the red icon.
     */
    private LastMsgNumChange lastMsgNumChange=new LastMsgNumChange() {
        @Override
        public void setTotalNum() {
            MsgNumCacheUtil.getInstance().setLastSysMsgConversationCount(total_num);
        }
    };

    public static ConversationFragment getInstance(){
        ConversationFragment fragment = new ConversationFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_list,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEventMainThread only receives events
        // while the fragment exists.
        EventBus.getDefault().register(this);
        startLoadData();
    }
    public void startLoadData() {
        if(first){
            first=false;
            initView();
            showLoading();
            // Posting the fetch lets onActivityCreated return before the request starts, and the
            // loading view is already visible by then.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getMessages(CachePolicy.POLICY_NOCACHE);
                }
            });
        }
    }

    private void initView() {
        mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        mPullFrame.setPullToRefresh(true);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getMessages(CachePolicy.POLICY_NOCACHE);
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // There is no paging here. A load-more request marks the list as having no more data
        // straight away.
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                mListView.doneNoData();
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);
    }


    /**
     * Each call creates its own listener, so change and list belong to one request. doInBackground
     * parses the response and writes to the chat SDK, and doInUI then reloads the list from the
     * SDK.
     */
    private void getMessages(CachePolicy cachePolicy){
        new HttpHelper(mActivity).post(Request.getRequset("/message/user_messages"), cachePolicy, new AbstractHttpListener() {
            boolean change;
            List<SystemMessage> list;
            @Override
            public void doInBackground(Request request, Response response) {
                int success=response.getSuccess();
                if(success==Constants.STATUS_SUCCESS){
                    list=response.listFrom(SystemMessage.class,"page");
                    total_num=response.modelFrom(Integer.class,"total_num");
                    if(list!=null&&list.size()>0){
                        SystemMessage msg=list.get(0);
                        // Example: the cache holds 5 and the server reports 6. The new system
                        // message count is copied into the conversation count and change becomes
                        // true.
                        if(total_num!=MsgNumCacheUtil.getInstance().getLastSysMsgConversationCount()){
                            MsgNumCacheUtil.getInstance().setNewSysMsgConversationCount(MsgNumCacheUtil.getInstance().getNewSysMsgCount());
                            change= true;
                        }
                        // Only the first item of the page is mirrored into the local conversation.
                        EMConversation conversation=EMClient.getInstance().chatManager().getConversation("xitongxiaoxi");
                        // If the stored last message already has this send time, nothing is saved.
                        // Otherwise a message is saved only while the new-conversation count is
                        // not -1.
                        if(conversation!=null&&conversation.getLastMessage()!=null&&conversation.getLastMessage().getMsgTime()==msg.send_time){

                        }else if(MsgNumCacheUtil.getInstance().getNewSysMsgConversationCount()!=-1){
                            EMMessage message= EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                            message.setAttribute("title",msg.title);
                            message.setChatType(EMMessage.ChatType.Chat);
                            message.setFrom("xitongxiaoxi");
                            message.setTo(""+loginUser.ui);
                            // The id is a fixed prefix plus the server id, so the same system
                            // message always maps to the same local id.
                            message.setMsgId("xitongxiaoxi9999_"+msg.id);
                            message.setMsgTime(msg.send_time);
                            message.addBody(new EMTextMessageBody(msg.title));
                            EMClient.getInstance().chatManager().saveMessage(message);
                            conversation=EMClient.getInstance().chatManager().getConversation("xitongxiaoxi");
                            if(conversation!=null){
                                // Marked read right after saving, so the mirrored message adds no
                                // unread count in the SDK.
                                conversation.markAllMessagesAsRead();
                            }
                        }
                    }
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int success= response.getSuccess();
                // The refresh indicator is stopped and the list reloaded whether or not the
                // request succeeded.
                mPullFrame.refreshComplete();
                updateConv();
                // The cast requires the host activity to be a MsgActivity. Any other host throws
                // ClassCastException here once a change is flagged.
                if(success==Constants.STATUS_SUCCESS&&change){
                    ((MsgActivity)mActivity).onEventMainThread(new AppBusEvent.RedIconNew(4));
                }
            }
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String,Object> param=new TreeMap<>();
                param.put("token",loginUser.tk);
                return param;
            }
        });
    }

    /**
     * EventBus calls this on the main thread, so updateConv builds its handler on the main looper.
     */
    public void onEventMainThread(AppBusEvent.EMConversationEvent event) {
        updateConv();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Each call makes a fresh list, a handler and a single-thread executor. shutdown still lets
     * the queued task finish, and then the thread ends. The handler is created on the calling
     * thread, which is the main thread in both callers, so its result reaches the adapter there.
     */
    public void updateConv(){
        final List<EMConversation> list=new ArrayList<>();
        final MyHandler handler=new MyHandler(list);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                list.addAll(EMClient.getInstance().chatManager().getConversationsByType(EMConversation.EMConversationType.Chat));
                // Newest last message first. For lhs at 200 and rhs at 100, rhsLast is 100 and lhsLast
                // is 200, so the result is -1 and lhs sorts first.
                Collections.sort(list, new Comparator<EMConversation>() {
                    @Override
                    public int compare(EMConversation lhs, EMConversation rhs) {
                        EMMessage rhsLast=rhs.getLastMessage();
                        EMMessage lhsLast=lhs.getLastMessage();
                        long rt=rhsLast!=null?rhsLast.getMsgTime():0;
                        long lt=lhsLast!=null?lhsLast.getMsgTime():0;
                        if(rt>lt)
                            return 1;
                        else
                            return rt<lt?-1:0;
                    }
                });
                // The what value 1 matches the only case that MyHandler handles.
                handler.sendEmptyMessage(1);
            }
        });
        executorService.shutdown();
    }

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }
    /**
     * The retry button shows the loading view again and refetches without cache.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMessages(CachePolicy.POLICY_NOCACHE);
            }
        });
    }
    /**
     * The retry button on the empty view does the same uncached refetch as the error view.
     */
    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMessages(CachePolicy.POLICY_NOCACHE);
            }
        });
    }
    /**
     * Holds the list that the worker filled. The first delivery builds the adapter and wires
     * lastMsgNumChange to it. Later deliveries swap the adapter's list and notify it.
     */
    class MyHandler extends Handler{
        List<EMConversation> list;
        public MyHandler(List<EMConversation> list){
            this.list=list;
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    if(mAdapter==null){
                        mAdapter=new ConversationAdapter(mActivity,list);
                        mAdapter.setLastMsgNumChange(lastMsgNumChange);
                        mListView.setAdapter(mAdapter);
                    }else{
                        mAdapter.list=list;
                        mAdapter.notifyDataSetChanged();
                    }
                    // When no conversations exist, the empty view is shown, and its retry button
                    // fetches again.
                    if(mAdapter.getCount()>0)
                        hideLoading();
                    else
                        showEmpty();
                    break;
            }
        }
    }
    /**
     * Callback through which the adapter asks the fragment to store total_num as the last seen
     * count.
     */
    public interface LastMsgNumChange{
        void setTotalNum();
    }
}
