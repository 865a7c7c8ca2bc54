/*
 * Shows the signed-in user's system messages as a paged list fetched from
 * "/message/user_messages". onCreate reads the intent extras, registers for EventBus events and
 * calls startLoadData, which builds the views and requests the first page. Each request goes
 * through getMessages, whose listener parses the response in doInBackground and updates the
 * adapter in doInUI; a first page replaces the list and load-more pages are appended. Rows open
 * SystemNoticeDetailActivity and can be deleted; the read and delete calls also adjust the
 * MsgNumCacheUtil counters. On leaving, the chat conversation named by the "to" extra is marked
 * read and two bus events are posted.
 */
package com.lordara.lordara.ui.msg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ChatCacheUtil;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Notice;
import com.lordara.lordara.model.SystemMessage;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class SystemNoticeActivity extends BaseBackTextActivity {
    private LoadMoreListView mListView;
    private PullMoreListFrame mPullFrame;
    private NoticeAdapter mAdapter;
    /**
     * Extras from the launching intent; to is the conversation id that doFinish marks as read.
     */
    private String to, name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; onEventMainThread receives events only while
        // the activity is registered.
        EventBus.getDefault().register(this);
        to = getIntent().getStringExtra("to");
        name = getIntent().getStringExtra("name");
        setContentView(R.layout.activity_pull_list);
        startLoadData();
    }

    /**
     * initView must run before getMessages, because the response callback uses mAdapter, mListView
     * and mPullFrame, which initView creates.
     */
    public void startLoadData() {
        initView();
        showLoading();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Direction 0 loads the first page: no cursor is sent and the result replaces the
                // adapter's list.
                getMessages(0, 0, CachePolicy.POLICY_NOCACHE);
            }
        });
    }

    private void initView() {
        initBackView();
        titleText.setText("示例团队");
        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setDoMoreEnable(true);
        mListView.setRefreshFrame(mPullFrame);
        // Pull-to-refresh is off; checkCanDoRefresh always returns false, so a pull gesture never
        // starts a refresh. The frame is used only for refreshComplete and as the target of the
        // loading, empty and error views.
        mPullFrame.setPullToRefresh(false);
        mPullFrame.setKeepHeaderWhenRefresh(true);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return false;//no refresh
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);
        // The list starts as null and is set by the first successful response in getMessages.
        mAdapter = new NoticeAdapter(this, null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {
                DialogImpl.getInstance().showDialog(SystemNoticeActivity.this, null, "删除消息", new DialogCallBack() {
                    @Override
                    public void onClick(int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // This removes the row locally by position and deletes it from the
                                // chat cache, without calling the server.
                                Notice mNotice = (Notice) parent.getItemAtPosition(position);
                                ChatCacheUtil.getInstance().delNotice(mNotice);
                                mAdapter.list.remove(position);
                                mAdapter.notifyDataSetChanged();
                                break;
                        }
                    }
                });

                return false;
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more sends direction 1 and uses the id of the last loaded item as the
                // cursor. For example, if the last row has id 57, the request carries
                // message_id=57.
                getMessages(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFinish();
            }
        });
    }

    /**
     * A direction of 0 reloads from the top and replaces the list, while any other value appends
     * the page. message_id is sent only with a nonzero direction, and cachePolicy is passed
     * straight to HttpHelper.
     */
    private void getMessages(final int direction, final int message_id, CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/message/user_messages"), cachePolicy, new AbstractHttpListener() {
            // These fields carry the parsed page from doInBackground to doInUI. They are set only
            // on a success status, and that is also the only branch in which doInUI reads them.
            List<SystemMessage> list;
            int listSize;

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(SystemMessage.class, "page");
                    // A null page becomes an empty list, so addAll and size never see null, and
                    // listSize 0 then ends paging.
                    if (list == null) {
                        list = new ArrayList<SystemMessage>();
                    }
                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    if (direction == 0) {
                        mAdapter.list = list;
                        // An empty first page shows the empty view, which offers a retry;
                        // otherwise the loading view is hidden.
                        if (mAdapter.getCount() == 0) {
                            showEmpty();
                        }else{
                            hideLoading();
                        }
                        // Load-more is enabled again after a full reload, because the fresh list
                        // can be paged once more.
                        mListView.setDoMoreEnable(true);
                        mPullFrame.refreshComplete();
                    } else {
                        mAdapter.list.addAll(list);
                    }
                    // status 2 means there is nothing more to load
                    if (status == Constants.STATUS_NO_DATA || listSize == 0) {
                        mListView.doneNoData();
                    } else {
                        mListView.doneMore();
                    }

                    mAdapter.notifyDataSetChanged();
                } else {
                    // On failure, a first-page request shows the error view only when nothing is
                    // displayed yet; a failed load-more only sets the footer to its error state.
                    AppUtils.showMsgCenter(SystemNoticeActivity.this, response.getMsg());
                    if (direction == 0) {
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
                TreeMap<String, Object> map = new TreeMap<>();
                map.put("token", loginUser.tk);
                // The first-page request carries only the token.
                if (direction != 0) {
                    map.put("direction", direction);
                    map.put("message_id", message_id);
                }
                return map;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    /**
     * Retrying from the error view, like retrying from the empty view below, uses POLICY_NET_ONLY
     * instead of the POLICY_NOCACHE of the first load.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMessages(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMessages(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    /**
     * Works on the list field inherited from SimpleBaseAdapter, which getMessages replaces or
     * extends. An item's id is its position.
     */
    public class NoticeAdapter extends SimpleBaseAdapter<SystemMessage> {
        public NoticeAdapter(Activity context, List<SystemMessage> list) {
            super(context, list);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            final SystemMessage message = list.get(position);
            // View-holder pattern: child views are looked up once per inflated row and reused
            // through the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_system_notice, null);
                vh = new ViewHolder();
                convertView.setTag(vh);
                vh.userImage = (ImageView) convertView.findViewById(R.id.head_image);
                vh.contentText = (TextView) convertView.findViewById(R.id.content_text);
                vh.timeText = (TextView) convertView.findViewById(R.id.time_text);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // send_time is passed to the Date constructor, so it is read as milliseconds since the
            // epoch.
            vh.timeText.setText(TimeUtil.getShowTime(new Date(message.send_time)));
            vh.contentText.setText(message.title);
            // An is_read of 0 shows the unread icon; any other value shows the read icon.
            if (message.is_read == 0) {
                vh.userImage.setImageResource(R.drawable.system_notice_unread_ic);
            } else {
                vh.userImage.setImageResource(R.drawable.system_notice_readed_ic);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The read request is asynchronous, so the detail screen opens without waiting
                    // for it. The message reaches the detail screen as a Parcelable extra.
                    readMessage(message);
                    Intent intent = new Intent(mActivity, SystemNoticeDetailActivity.class);
                    intent.putExtra("message", message);
                    mActivity.startActivity(intent);
                }
            });
            // A long press asks for confirmation and deletes only on the positive button. It
            // returns true to consume the press.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogImpl.getInstance().showDialog(mActivity, null, "删除消息", new DialogCallBack() {
                        @Override
                        public void onClick(int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    delMessage(message);
                                    break;
                                default:
                                    break;
                            }

                        }
                    });
                    return true;
                }
            });
            return convertView;
        }

        /**
         * Returns the id of the last row as the load-more cursor, or 0 when the list is empty. For
         * example, with row ids [90, 75, 61] it returns 61.
         */
        public int getLastId() {
            int messageId = 0;
            if (getCount() > 0) {
                SystemMessage lastMessage = list.get(getCount() - 1);
                messageId = lastMessage.id;
            }
            return messageId;
        }


        /**
         * The row is removed only after the server confirms. Each successful delete lowers the
         * last-count counter by one, and the new-message counter only for an unread message.
         */
        private void delMessage(final SystemMessage message) {
            // The progress text is shown while the delete request runs.
            new HttpHelper(mActivity).post(Request.getRequset("/message/user_delete"), "正在删除...", new AbstractHttpListener() {
                @Override
                public void doInUI(Request request, Response response) {
                    if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                        list.remove(message);
                        if (message.is_read == 0) {
                            MsgNumCacheUtil.getInstance().setNewSysMsgCount(MsgNumCacheUtil.getInstance().getNewSysMsgCount() - 1);
                        }
                        MsgNumCacheUtil.getInstance().setLastSysMsgCount(MsgNumCacheUtil.getInstance().getLastSysMsgCount() - 1);
                        notifyDataSetChanged();
                    } else {
                        AppUtils.showMsgCenter(SystemNoticeActivity.this, response.getMsg());
                    }
                }

                @Override
                public TreeMap<String, Object> getParams(Request request) {
                    TreeMap<String, Object> map = new TreeMap<>();
                    map.put("token", loginUser.tk);
                    map.put("message_id", message.id);
                    return map;
                }
            });
        }

        /**
         * Only unread messages are sent to the server. On success, is_read becomes 1, so later
         * clicks send nothing. The unread counter drops by one, and the redraw switches the icon.
         */
        private void readMessage(final SystemMessage message) {
            if (message.is_read == 0) {
                new HttpHelper(mActivity).post(Request.getRequset("/message/user_read"), new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            message.is_read = 1;
                            MsgNumCacheUtil.getInstance().setNewSysMsgCount(MsgNumCacheUtil.getInstance().getNewSysMsgCount() - 1);
                            notifyDataSetChanged();
                        } else {
                            AppUtils.showMsgCenter(SystemNoticeActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> map = new TreeMap<>();
                        map.put("token", loginUser.tk);
                        map.put("message_id", message.id);
                        return map;
                    }
                });
            }
        }

        final class ViewHolder {
            ImageView userImage;
            TextView contentText, timeText;
        }
    }

    @Override
    public void onBackPressed() {
        doFinish();
    }

    /**
     * Used by both the back button and the system back key. The conversation for to is marked read
     * and the events are posted before finish closes the screen.
     */
    protected void doFinish() {
        EMClient.getInstance().chatManager().getConversation(to).markAllMessagesAsRead();
        EventBus.getDefault().post(new AppBusEvent.RedIconNew(4));
        EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers UserEvent on the main thread; only type 6 is handled, which reloads the
     * stored login user.
     */
    public void onEventMainThread(AppBusEvent.UserEvent event) {
        if (event.type == 6) {
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    private void refreshLoginView() {
        // Closes the screen when there is no user or the token is empty, since every request here
        // sends loginUser.tk.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            finish();
        }
    }
}
