/*
 * Shows the comment thread for the item named by the "titleStr" argument and lets the user post
 * comments or replies to it. onActivityCreated reads the title, builds the list, then loads the
 * first page from "/outing/comment/floor_list". Later pages are loaded from the adapter's last id,
 * and the sender and recipient ids found in each page are resolved in one batch into userHashMap.
 * Tapping a comment stores it in temComment as the reply target and opens EditPopupWindows.
 * Sending first inserts a local placeholder and bumps commentNum, then addComment posts it and
 * either refetches or rolls back.
 */
package com.lordara.lordara.ui.knot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.bean.CommentNumBean;
import com.lordara.lordara.bean.WordErrorData;
import com.lordara.lordara.helper.WordCheckHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.UsersGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.YouJiComment;
import com.lordara.lordara.ui.adapter.YouJiFeedCommentAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.SoftKeyboardStateHelper;
import com.lordara.lordara.view.list.ClickLoadMoreListView;
import com.lordara.lordara.view.windows.PopupAnimWindow;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * 结伴详情评论页
 */
public class KnotApplyInfoCommentFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tapping this view leaves the screen; it is faded only between 0 and 0.12 alpha, never to
     * full opacity.
     */
    private ImageView emptyView;
    private TextView titleText;
    private TextView numText;

    // 评论列表
    private ClickLoadMoreListView mListView;
    private YouJiFeedCommentAdapter commentAdapter;
    /**
     * The editor popup that is currently open, or null; its dismiss listener resets it to null,
     * and a closing soft keyboard dismisses it.
     */
    private EditPopupWindows commnetEditPopupWindows;

    private String titleStr;
    /**
     * Total shown in numText; overwritten with the server's max_floor on every fetch, raised by
     * one when a comment is sent and lowered again if sending fails.
     */
    private int commentNum;
    // 被回复的评论
    private YouJiComment temComment;

    private ModelGetHelper modelGetHelper;
    /**
     * Cache of users keyed by the id string; the same map instance is given to the adapter in
     * initView, so users added here reach it after notifyDataSetChanged.
     */
    private HashMap<String, User> userHashMap;
    /**
     * Stores each fetched user under ui + "" so the key matches the string ids from
     * comment.getFrom()/getTo(), then redraws the list.
     */
    private UsersGetListener usersGetListener = new UsersGetListener() {
        @Override
        public void onGetUsers(List<User> users) {
            for (User usertem : users) {
                userHashMap.put(usertem.ui + "", usertem);
            }
            commentAdapter.notifyDataSetChanged();

        }
    };

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.youji_info_comment_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must not be null here; a null or empty title is allowed and makes
        // initData skip loading.
        titleStr = getArguments().getString("titleStr");
        // initView must run before initData, because initData reads commentAdapter.getLastId().
        initView();
        initListener();
        initData();
    }

    // 显示评论数据
    private void refreshCommentNumView() {

        // The host activity is updated only for a positive count, and the cast requires the host
        // to be KnotApplyInfoActivity; a zero count changes only numText.
        if (commentNum > 0) {
            ((KnotApplyInfoActivity) mActivity).initCommentData(commentNum);
        }
        numText.setText(commentNum + " 条评论");

    }

    protected void initView() {
        mListView = (ClickLoadMoreListView) findViewById(R.id.comment_list);
        mListView.setVerticalScrollBarEnabled(false);
        // The Handler is created on the thread running onActivityCreated, which is the main
        // thread.
        modelGetHelper = new ModelGetHelper(mActivity, new Handler());
        userHashMap = new HashMap<>();
        commentAdapter = new YouJiFeedCommentAdapter(mActivity, new ArrayList<>(), userHashMap);
        mListView.setAdapter(commentAdapter);
        // Each load-more request uses direction 1 from the adapter's last id; a last id of -1
        // makes getFeedComment return without any request.
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getFeedComment(1, commentAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
            }
        });
        mListView.setDoMoreEnable(true);
        mListView.getMoreView().setNorString("点击加载更多评论");
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                // Copies the cached user name onto the comment before opening the editor, so the
                // popup hint can show a name rather than a bare id.
                YouJiComment comment = commentAdapter.list.get(position);
                User usertem = userHashMap.get(comment.getFrom());
                if (usertem != null) {
                    comment.setFromName(usertem.un);
                }
                itemClick(comment);
            }
        });

        emptyView = (ImageView) findViewById(R.id.youji_info_commnet_empty);
        titleText = (TextView) findViewById(R.id.youji_info_commnet_title);
        numText = (TextView) findViewById(R.id.youji_info_commnet_num);

        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper();
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {

            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                // Heights of 100px or less are ignored, so small layout changes are not stored as
                // the keyboard height.
                if (keyboardHeightInPx > 100) {
                    OutingApplication.getInstance().keyboardHeight = keyboardHeightInPx;
                }
            }

            @Override
            public void onSoftKeyboardClosed() {
                // Hiding the keyboard also closes the editor popup, so the editor is never left
                // open without its keyboard.
                if (commnetEditPopupWindows != null) {
                    commnetEditPopupWindows.animDismiss();
                }
            }
        });
        // The listener is registered before init, so the first keyboard change is already
        // reported.
        softKeyboardStateHelper.initSoftKeyboardStateHelper(mActivity, mainView);
    }

    public void itemClick(YouJiComment comment) {
        // Floor -1 marks a local placeholder the server has not confirmed yet (set in checkPass),
        // so replies to it are refused, as are comments without a sender.
        if (comment == null || comment.getFloor() == -1 || TextUtils.isEmpty(comment.getFrom())) {
            AppUtils.showMsgCenter(mActivity, "评论对象状态异常");
            return;
        }
        // 判断若评论自己
        if (TextUtils.equals(comment.getFrom(), loginUser.ui + ""))
            return;

        // The reply target must be set before the popup is built, because the EditPopupWindows
        // constructor reads temComment for its hint.
        temComment = comment;
        commnetEditPopupWindows = new EditPopupWindows(mActivity);
        commnetEditPopupWindows.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                commnetEditPopupWindows = null;
            }
        });
    }

    /**
     * lastId 0 requests the first page: only token and title are sent, and the result replaces the
     * list; any other value except -1 sends direction and floor and appends the result; -1 sends
     * nothing.
     */
    private void getFeedComment(int direction, int lastId, CachePolicy cachePolicy) {
        if (lastId == -1)
            return;

        HttpHelper helper = new HttpHelper(mActivity);
        helper.post(Request.getRequset("/outing/comment/floor_list"), cachePolicy, new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                // Every status at or above STATUS_SUCCESS is handled here; STATUS_NO_DATA is told
                // apart further down.
                if (status >= Constants.STATUS_SUCCESS) {

                    commentNum = response.modelFrom(Integer.class, "max_floor");
                    refreshCommentNumView();
                    List<YouJiComment> list = response.listFrom(YouJiComment.class, "comment_list");
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    // Collects sender and recipient ids that are neither cached nor already
                    // queued, so one request covers the page. Example: comments A→B and B→A with A
                    // cached give the list [B].
                    ArrayList<String> waitGetUserIds = new ArrayList<>();
                    for (YouJiComment comment : list) {
                        if (!TextUtils.isEmpty(comment.getFrom()) && !userHashMap.containsKey(comment.getFrom())
                                && !waitGetUserIds.contains(comment.getFrom())) {
                            waitGetUserIds.add(comment.getFrom());
                        }
                        if (!TextUtils.isEmpty(comment.getTo()) && !userHashMap.containsKey(comment.getTo())
                                && !waitGetUserIds.contains(comment.getTo())) {
                            waitGetUserIds.add(comment.getTo());
                        }
                    }
                    if (!waitGetUserIds.isEmpty()) {
                        modelGetHelper.getUsers(waitGetUserIds, loginUser.tk, usersGetListener);
                    }

                    // lastId is the value this call was started with, not the adapter's current
                    // last id.
                    if (lastId == 0) {
                        commentAdapter.list = list;
                    } else {
                        commentAdapter.addList(list);
                    }
                    // An empty page or a no-data status switches the footer to its end state;
                    // otherwise it goes back to offering more.
                    if (status == Constants.STATUS_NO_DATA || list.size() == 0) {
                        mListView.doneNoData();
                    } else {
                        mListView.doneMore();

                    }
                    commentAdapter.notifyDataSetChanged();

                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                    // The error footer retries with a no-cache request from the adapter's last id
                    // at the time of the tap.
                    mListView.doneError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFeedComment(1, commentAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
                        }
                    });
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("title", titleStr);

                // last_id=0
                if (lastId != 0) {
                    // Later pages send the floor to continue from together with the direction.
                    params.put("direction", direction);
                    params.put("floor", lastId);
                }
                return params;
            }
        });
    }

    // 添加评论
    private void addComment(final YouJiComment comment) {
        // The count is raised before the request so the header updates at once; the failure branch
        // below undoes it.
        commentNum++;
        refreshCommentNumView();

        HttpHelper helper = new HttpHelper(mActivity);
        helper.post(Request.getRequset("/outing/comment/add"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int success = response.getSuccess();
                if (success == Constants.STATUS_SUCCESS) {
                    YouJiComment newComment = response.modelFrom(YouJiComment.class, "comment_new");
                    // The placeholder gets the server's floor and is removed from the list; the
                    // refetch below then loads comments after the adapter's last id.
                    comment.setFloor(newComment.getFloor());
                    commentAdapter.list.remove(comment);

                    // eventBus
                    AppBusEvent.CommentNumEvent commentNumEvent = new AppBusEvent.CommentNumEvent();
                    CommentNumBean commentNumBean = new CommentNumBean();
                    commentNumBean.setTitle(titleStr);
                    commentNumBean.setMax_floor(commentNum);
                    commentNumEvent.setCommentNumBean(commentNumBean);
                    // Other subscribers receive the title and the new count, so they can update
                    // their own totals.
                    EventBus.getDefault().post(commentNumEvent);

                    // 执行一次刷新
                    getFeedComment(1, commentAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);

                } else {
                    AppUtils.showMsgCenter(mActivity, "评论失败");
                    commentNum--;
                    refreshCommentNumView();
                    // On failure the count and the placeholder are both rolled back, leaving the
                    // list as it was before sending.
                    commentAdapter.list.remove(comment);
                    commentAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("title", titleStr);
                params.put("comment", comment.getComment());
                // 添加者
                params.put("from", loginUser.ui);

                // The reply target is used and then cleared here, so the next comment has no "to"
                // unless an item click sets a target again.
                if (temComment != null) {
                    params.put("to", temComment.getFrom());
                    temComment = null;
                }
                return params;
            }
        });
    }

    private void initListener() {
        emptyView.setOnClickListener(this);
        // The input bar opens the editor for a new top-level comment.
        findViewById(R.id.youji_info_commnet_view).setOnClickListener(this);

    }

    private void initData() {

        // Without a title nothing is fetched, and load-more is turned off so the footer cannot
        // start a request.
        if (!TextUtils.isEmpty(titleStr)) {
            getFeedComment(1, commentAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
        } else {
            mListView.setDoMoreEnable(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.youji_info_commnet_empty:
                // Fades the header views out before the back action runs.
                exitFragment();
                mActivity.onBackPressed();
                break;
            case R.id.youji_info_commnet_view:
                // Clears any earlier reply target, so the popup shows its default hint and the
                // request carries no "to".
                temComment = null;
                commnetEditPopupWindows = new EditPopupWindows(mActivity);
                commnetEditPopupWindows.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        commnetEditPopupWindows = null;
                    }
                });
                break;
        }
    }

    /**
     * Waits 300 ms, then fades emptyView from 0 to 0.12 over 100 ms and the title and count from 0
     * to 1 over 200 ms.
     */
    public void inFragment() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(emptyView, "alpha", 0.0f, 0.12f);
                animator.setDuration(100);
                animator.start();

                animator = ObjectAnimator.ofFloat(titleText, "alpha", 0.0f, 1.0f);
                animator.setDuration(200);
                animator.start();

                animator = ObjectAnimator.ofFloat(numText, "alpha", 0.0f, 1.0f);
                animator.setDuration(200);
                animator.start();
            }
        }, 300);
    }

    /**
     * The reverse of inFragment without the delay: emptyView fades from 0.12 to 0 and the texts
     * from 1 to 0.
     */
    public void exitFragment() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(emptyView, "alpha", 0.12f, 0.0f);
        animator.setDuration(100);
        animator.start();

        animator = ObjectAnimator.ofFloat(titleText, "alpha", 1.0f, 0.0f);
        animator.setDuration(200);
        animator.start();

        animator = ObjectAnimator.ofFloat(numText, "alpha", 1.0f, 0.0f);
        animator.setDuration(200);
        animator.start();
    }

    // 添加评论的弹出框
    class EditPopupWindows extends PopupAnimWindow {

        /**
         * Uses the application's InputMethodManager; flag 0 hides the keyboard whatever way it was
         * opened.
         */
        public void closeInput(EditText et) {
            InputMethodManager imm = (InputMethodManager) OutingApplication.getInstance()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // 强制隐藏键盘
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }

        public void openInput(EditText et) {
            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // 强制显示键盘
            imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
        }

        /**
         * Building the popup also shows it: full screen, centred on the decor view, focusable, and
         * with ADJUST_RESIZE so the layout shrinks above the keyboard.
         */
        public EditPopupWindows(Activity mContext) {
            super(mContext, R.layout.popupwindows_youjiinfo_comment_view);

            this.setContentView(popView);
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            this.showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            this.update();

            final EditText editText = (EditText) popView.findViewById(R.id.comment_edit);
            ImageView sendButton = (ImageView) popView.findViewById(R.id.send_button);
            final TextView contentNumText = (TextView) popView.findViewById(R.id.num_text);
            // The reply hint prefers the cached name and falls back to the raw user id.
            if (temComment != null) {
                editText.setHint(
                        "回复：" + (!TextUtils.isEmpty(temComment.getFromName()) ? temComment.getFromName() : temComment.getFrom()));
            }

            // 延迟弹出键盘
            editText.post(new Runnable() {

                @Override
                public void run() {
                    // Focus must be requested before showSoftInput, because the keyboard is opened
                    // for the focused view; the post defers this until the view is laid out.
                    editText.requestFocus();
                    openInput(editText);
                }
            });

            editText.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {
                    // The counter shows the raw length including whitespace, while sending checks
                    // the trimmed text. Example: 302 characters ending in 3 spaces turn the
                    // counter red, yet 299 characters are accepted.
                    contentNumText.setText(s.length() + "");
                    if (s.length() > 300) {
                        contentNumText.setTextColor(Color.RED);
                    } else {
                        contentNumText.setTextColor(Color.parseColor("#868789"));
                    }
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The empty and 300-character limits apply to the trimmed text.
                    String content = editText.getText().toString().trim();

                    if (content.length() <= 0) {
                        AppUtils.showMsgCenter(mActivity, "评论内容不能为空");
                        return;
                    }
                    if (content.length() > 300) {
                        AppUtils.showMsgCenter(mActivity, "评论最多300字");
                        return;
                    }
                    // Only text that passes the word check is posted; on a failed check nothing
                    // happens here, and the text stays in the editor.
                    WordCheckHelper.checkText(mActivity, content,
                            new WordCheckHelper.WordCheckCallBack() {

                                @Override
                                public void checkPass() {
                                    editText.setText("");
                                    YouJiComment comment = new YouJiComment();
                                    // The creation time is stored in seconds as a double.
                                    comment.setCreate_time(System.currentTimeMillis() / 1000d);
                                    comment.setComment(content);
                                    comment.setFrom(loginUser.ui + "");
                                    // -1 marks the comment as unconfirmed until addComment gets a
                                    // floor from the server.
                                    comment.setFloor(-1);
                                    if (temComment != null) {
                                        comment.setTo(temComment.getFrom());
                                    }
                                    // Adds the current user to the cache so the adapter can show
                                    // the sender before any user fetch.
                                    if (!userHashMap.containsKey(loginUser.ui + "")) {
                                        userHashMap.put(loginUser.ui + "", loginUser);
                                    }

                                    // The placeholder is appended at the end; lastPosition is read
                                    // after the add, so the list scrolls to the new row.
                                    commentAdapter.list.add(comment);
                                    int lastPosition = commentAdapter.getCount() - 1;
                                    commentAdapter.notifyDataSetChanged();
                                    mListView.setSelection(lastPosition);

                                    // addComment reads temComment when it builds its parameters,
                                    // so the reply target must still be set at this point.
                                    addComment(comment);
                                    closeInput(editText);
                                    animDismiss();
                                }

                                @Override
                                public void checkError(WordErrorData wordErrorData) {
                                }
                            });
                }
            });

            // The close button and a tap on the popup background both hide the keyboard and
            // dismiss the popup with its animation.
            popView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeInput(editText);
                    animDismiss();
                }
            });

            popView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeInput(editText);
                    animDismiss();
                }
            });
        }

    }

}
