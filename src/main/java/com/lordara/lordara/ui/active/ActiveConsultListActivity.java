/*
 * Lists the consults for one activity with pull refresh and paged loading, and lets the user post
 * new consults. The activity id comes from the "aci" extra, and getConsults fetches pages from
 * "/activity/consult_list". The same replace-or-append rules apply as in the comment list. Typing
 * in the bottom box and tapping send calls addConsult. If itemClick chose a consult first, the
 * post is sent as a reply to it and the hint names that consult's author until the send. After a
 * successful post, page one is refetched from the network, so the new entry appears through the
 * server's list. The send button follows whether the trimmed text is empty.
 */
package com.lordara.lordara.ui.active;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.ActiveConsult;
import com.lordara.lordara.ui.adapter.ActiveConsultAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 活动咨询
 *
 */
public class ActiveConsultListActivity extends BaseBackTextActivity {

    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private ActiveConsultAdapter mAdapter;
    private EditText consultEdit;
    private ImageView sendButton;

    /**
     * The consult being replied to. It is set only by itemClick and sent as reply_id by
     * addConsult, which clears it so later sends are standalone consults.
     */
    private ActiveConsult replayConsult;
    /**
     * The hint from the layout, restored by addConsult when reply mode ends.
     */
    private CharSequence defaultHint;

    /**
     * Activity id from the "aci" extra, 0 if absent; sent as activity_id with every request.
     */
    private int aci;
    /**
     * From the "leaderId" extra, 0 if absent; it is only handed to the adapter.
     */
    private int leaderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.leaderId = getIntent().getIntExtra("leaderId", 0);
        this.aci = getIntent().getIntExtra("aci", 0);
        setContentView(R.layout.activity_active_consult_list);
        initView();
        initListener();
        // First load of page one; consult_id 0 is not sent, because direction is 0.
        getConsults(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
    }


    private void initView() {
        initBackView();
        titleText.setText("活动咨询");
        rightButton.setVisibility(View.GONE);
        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        consultEdit = (EditText) findViewById(R.id.consult_edit);
        defaultHint = consultEdit.getHint();
        sendButton = (ImageView) findViewById(R.id.send_button);

        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Re-enables load-more before the request as well as in doInUI, so paging is on
                // again even while the refresh is in flight.
                mListView.setDoMoreEnable(true);
                getConsults(0, 0, CachePolicy.POLICY_NET_ONLY);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The adapter's last consult id is the cursor for the next page.
                getConsults(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);
        mAdapter = new ActiveConsultAdapter(this, new ArrayList<ActiveConsult>());
        mAdapter.setLeaderId(leaderId);
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.send_button:
                        String content = consultEdit.getText().toString().trim();
                        // Trimmed empty text is rejected with a message, and the field is left
                        // untouched.
                        if (content.length() == 0) {
                            AppUtils.showMsgCenter(ActiveConsultListActivity.this, "咨询内容不能为空");
                            break;
                        }
                        // The field is cleared and the keyboard closed right away, without waiting
                        // for the post to finish.
                        consultEdit.setText("");
                        ActiveConsult consult = new ActiveConsult();
                        consult.content = content;
                        consult.time = System.currentTimeMillis();
                        consult.user_id = loginUser.ui;
                        consult.user_icon = loginUser.iu;
                        consult.user_name = loginUser.un;
                        addConsult(consult);
                        closeInput();
                        break;
                }
            }
        };
        // Until the first edit the button keeps the enabled state it has from the layout, which is
        // why onClick still checks for empty text.
        consultEdit.addTextChangedListener(textWatcher);

        sendButton.setOnClickListener(myClickListener);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only input counts as empty, which matches the trim check in the send
            // handler.
            String str = consultEdit.getText().toString().trim();
            if (str.length() > 0) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        }
    };

    /**
     * Enters reply mode: the next send carries this consult's id as reply_id, and the hint shows a
     * reply label followed by its author's name. A null consult is ignored.
     */
    public void itemClick(ActiveConsult consult) {
        if (consult != null) {
            replayConsult = consult;
            consultEdit.setHint("回复：" + consult.user_name);
            consultEdit.requestFocus();
            openInput(consultEdit);
        }
    }


    /**
     * direction 0 fetches page one and replaces the list; 1 appends the page after consult_id.
     * consult_id is only sent for later pages.
     */
    private void getConsults(final int direction, int consult_id, CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/activity/consult_list"), cachePolicy, new AbstractHttpListener() {
            List<ActiveConsult> list;
            int listSize;

            @Override
            public void doInBackground(Request request, Response response) {
                super.doInBackground(request, response);
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // A missing consult_array becomes an empty list, so listSize is 0 and paging
                    // ends.
                    list = response.listFrom(ActiveConsult.class, "consult_array");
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
                        mAdapter.list = list;
                        mListView.setDoMoreEnable(true);
                        mPullFrame.refreshComplete();
                    } else {
                        mAdapter.list.addAll(list);
                    }
                    // Paging ends on STATUS_NO_DATA or on an empty page; any other successful page
                    // leaves load-more available.
                    if (status == Constants.STATUS_NO_DATA || listSize == 0) {
                        mListView.doneNoData();
                    } else {
                        mListView.doneMore();
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // On failure the list is kept and only the indicator of the action that
                    // started the request is stopped.
                    AppUtils.showMsgCenter(ActiveConsultListActivity.this, response.getMsg());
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
                params.put("activity_id", aci);

                // Unlike consult_id, direction is always sent, including 0 for page one.
                params.put("direction", direction);

                if (direction != 0) {
                    params.put("consult_id", consult_id);
                }
                return params;
            }

        });
    }


    private void addConsult(final ActiveConsult consult) {
        // The reply target is copied to a final local before the field is cleared. getParams reads
        // the copy, so the hint can be reset at once and the next send starts as a standalone
        // consult.
        final ActiveConsult reply = replayConsult;
        replayConsult = null;
        consultEdit.setHint(defaultHint);
        new HttpHelper(this).post(Request.getRequset("/activity/consult_add"), "发布中...", new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                // Only exactly STATUS_SUCCESS counts here, not the >= test used for listing. On
                // success the list is refetched instead of inserting the local object.
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    getConsults(0, 0, CachePolicy.POLICY_NET_ONLY);
                } else {
                    AppUtils.showMsgCenter(ActiveConsultListActivity.this, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("tk", loginUser.tk);
                params.put("activity_id", aci);
                params.put("user_id", loginUser.ui);
                if (reply != null) {
                    // A reply is marked only by reply_id; without it the post is a new top-level
                    // consult.
                    params.put("reply_id", reply.id);
                }
                params.put("content", consult.content);
                return params;
            }

        });
    }


    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    /**
     * The error view gets a retry handler that shows loading and refetches page one from the
     * network.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getConsults(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    /**
     * The empty view gets the same reload handler as the error view.
     */
    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getConsults(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

}
