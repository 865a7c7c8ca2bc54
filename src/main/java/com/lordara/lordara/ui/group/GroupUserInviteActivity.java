/*
 * Lets the user invite people to the group identified by the "gi" intent extra, either by
 * searching for users or by sending invites through the WeChat, QQ, SMS and friend-chooser
 * options. onCreate reads the extras, builds the views, attaches an empty FriendSearchAdapter and
 * then wires the listeners, so the views must exist before initListener runs. Typing switches the
 * screen between the search row and the other-invite panel, and a search posts the trimmed text
 * and refills the adapter. The activity stays registered on EventBus from onCreate to onDestroy,
 * so it can close on an invite-finish event and append users from group events.
 */
package com.lordara.lordara.ui.group;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.helper.QQShareHelper;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.FriendSearchAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.FriendInviteChooseActivity;
import com.lordara.lordara.ui.msg.MobileInviteActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds the group id and the user list received in the launching intent, and passes both on to the
 * invite activities it opens.
 */
public class GroupUserInviteActivity extends BaseBackTextActivity {

    private EditText searchEdit;

    private TextView searchButton;

    private TextView wxSearchButton;

    private TextView qqSearchButton;

    private TextView smsSearchButton;

    private TextView outingButton;

    private ListView mListView;

    private View searchView;

    private View otherSearchView;

    private FriendSearchAdapter followAdapter;

    /**
     * Group id from the "gi" extra, defaulting to 0 when absent, and forwarded unchanged to both
     * invite screens.
     */
    private long gi;
    /**
     * Starts as the "users" extra and may be null when the extra is missing, which is why the
     * group-event handler checks for null before appending.
     */
    private ArrayList<User> users;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens first and is undone only in onDestroy, so the two onEventMainThread
        // handlers can fire at any point while the activity exists.
        EventBus.getDefault().register(this);
        gi = getIntent().getLongExtra("gi",0);
        users = getIntent().getParcelableArrayListExtra("users");
        setContentView(R.layout.activity_groupuserinvite);
        initView();
        // The adapter starts empty, and doSearch later replaces its list field wholesale rather
        // than adding to it.
        followAdapter = new FriendSearchAdapter(this, new ArrayList<User>());
        mListView.setAdapter(followAdapter);
        initListener();

    }

    private void initView() {
        initBackView();
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchButton = (TextView) findViewById(R.id.search_button);
        outingButton = (TextView) findViewById(R.id.outing_button);
        wxSearchButton = (TextView) findViewById(R.id.wxsearch_button);
        qqSearchButton = (TextView) findViewById(R.id.qqsearch_button);
        smsSearchButton = (TextView) findViewById(R.id.smssearch_button);
        searchView = findViewById(R.id.search_layout);
        otherSearchView = findViewById(R.id.othersearch_layout);
        mListView = (ListView) findViewById(R.id.listview);
        // Relies on initBackView having set up the inherited titleText, rightButton and
        // leftButton, so it must run before these fields are used here or in initListener.
        titleText.setText("邀请好友");
        rightButton.setVisibility(View.GONE);
    }

    /**
     * Must run after initView and after the adapter is set, because it dereferences every view
     * field.
     */
    private void initListener() {
        View.OnClickListener myClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_button:
                        closeInput();
                        finish();
                        break;
                    // The listener is on the whole search row, not on searchButton, so tapping
                    // anywhere in the row runs the same non-empty check.
                    case R.id.search_layout:
                        String s = searchEdit.getText().toString().trim();
                        if (s.length() > 0) {
                            closeInput();
                            doSearch();
                        }
                        break;
                    case R.id.outing_button:
                        Intent intent1 = new Intent(GroupUserInviteActivity.this, FriendInviteChooseActivity.class);
                        intent1.putExtra("gi", gi);
                        intent1.putParcelableArrayListExtra("users", users);
                        startActivity(intent1);
                        break;
                    case R.id.wxsearch_button:
                        // Shares the logo drawable, decoded on each tap, together with a fixed
                        // caption.
                        WXShareHelper.getInstance().sharePic("邀请你加入户外星球", BitmapFactory.decodeResource(getResources(), R.drawable.logo_ic), false, null);
                        break;
                    case R.id.qqsearch_button:
                        QQShareHelper.getInstance().shareToQQ(GroupUserInviteActivity.this, "户外星球", "邀请你加入户外星球", "http://www.hiking.example", null);
                        break;
                    case R.id.smssearch_button:
                        // Hands the same gi and users to the SMS invite screen as the
                        // friend-chooser branch does.
                        Intent intent = new Intent(GroupUserInviteActivity.this, MobileInviteActivity.class);
                        intent.putParcelableArrayListExtra("users", users);
                        intent.putExtra("gi", gi);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        };
        leftButton.setOnClickListener(myClickListener);
        searchView.setOnClickListener(myClickListener);
        outingButton.setOnClickListener(myClickListener);
        wxSearchButton.setOnClickListener(myClickListener);
        qqSearchButton.setOnClickListener(myClickListener);
        smsSearchButton.setOnClickListener(myClickListener);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts only to the keyboard search action and, unlike the row tap, does not call
                // closeInput before searching.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String s = searchEdit.getText().toString().trim();
                    if (s.length() > 0) {
                        doSearch();
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search starts.
                return false;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility depends on the trimmed text, but the label uses the raw text. For
                // example, "  ab " counts as non-empty and shows "搜索:   ab " with its spaces kept.
                String text = s.toString().trim();
                if (text.length() > 0) {
                    searchView.setVisibility(View.VISIBLE);
                    otherSearchView.setVisibility(View.GONE);
                    searchButton.setText("搜索: " + s.toString());
                } else {
                    // Clearing the field, or leaving only whitespace, brings back the other-invite
                    // panel without clearing earlier search results from the list.
                    searchView.setVisibility(View.GONE);
                    otherSearchView.setVisibility(View.VISIBLE);
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Each item is cast to User because the adapter is filled only with User objects,
                // and its ui value opens that user's card.
                User follow = (User) parent.getItemAtPosition(position);
                Intent intent = new Intent(GroupUserInviteActivity.this, UserCardActivity.class);
                intent.putExtra("ui", follow.ui);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends the login token "tk" and the trimmed field text "si" to /follow/search, then shows the
     * "usa" list from the response.
     */
    private void doSearch() {
        // 搜索请求
        Request userRequest = Request
                .getRequset("/follow/search");
        new HttpHelper(this).post(userRequest,
                "加载中...", new AbstractHttpListener() {
                    // These fields carry the background parse result over to doInUI. They keep
                    // their defaults (0 and null) when the status check fails.
                    int listSize;
                    List<User> result;
                    @Override
                    public void doInBackground(Request request,
                                               com.lordara.libs.net.Response response) {
                        // A status at or above Constants.STATUS_SUCCESS counts as success. doInUI
                        // repeats the same test, so result is read only when it was set.
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            List<User> users = response.listFrom(User.class, "usa");
                            listSize = users.size();
                            // The parsed list is kept here; doInUI swaps it into the adapter and
                            // calls notifyDataSetChanged.
                            result = users;
                        }
                    }

                    @Override
                    public void doInUI(Request request,
                                        com.lordara.libs.net.Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            followAdapter.list = result;
                            followAdapter.notifyDataSetChanged();
                            // With zero hits the list is emptied, a message is shown and the
                            // search row stays visible so the user can retry. With any hits the
                            // row is hidden and the results are shown.
                            if (listSize == 0) {
                                AppUtils.showMsgCenter(GroupUserInviteActivity.this, "没有找到用户");
                            } else {
                                searchView.setVisibility(View.GONE);
                            }
                        } else {
                            AppUtils.showMsgCenter(GroupUserInviteActivity.this,
                                    response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        // The text is read when the request is built, so it is the field's content
                        // at the moment of posting.
                        params.put("si", searchEdit.getText().toString().trim());
                        return params;
                    }
                });
    }

    /**
     * Closes this screen when another part of the app posts the invite-finish event.
     */
    public void onEventMainThread(AppBusEvent.InviteFinish event) {
        finish();
    }

    public void onEventMainThread(AppBusEvent.GroupEvent event) {
        // Only events with type 5 are handled. Their users are appended to the list that later
        // invite screens receive, and nothing happens if no list came with the intent.
        if(event.type==5){
            if(users!=null){
                users.addAll(event.users);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here, after super.onDestroy, balances the registration in onCreate so the
        // bus stops delivering events to this finished activity.
        EventBus.getDefault().unregister(this);
    }
}
