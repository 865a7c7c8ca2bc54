/*
 * Runs the add-friend search screen. Typing shows a search row that echoes the text, and tapping
 * that row or pressing the keyboard's search key calls doSearch. doSearch posts the trimmed text
 * to /follow/search and replaces the adapter's list with the users returned. Tapping a result
 * opens that user's card. The activity is registered on EventBus between onCreate and onDestroy.
 */
package com.lordara.lordara.ui.msg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.LeaderCheckInfosGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.FriendSearchAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Searches users by keyword and lists the results. A FriendEvent of type 5 marks the result row
 * of its user with isf = 3.
 */
public class FriendSearchActivity extends BaseBackTextActivity {
    private EditText searchEdit;
    private TextView searchButton;
    private View searchView;
    private ListView mListView;
    private FriendSearchAdapter followAdapter;
    private ModelGetHelper modelGetHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendsearch);
        EventBus.getDefault().register(this);
        initView();

        // The list starts empty, and each successful search swaps in a new list rather than adding
        // to it.
        followAdapter = new FriendSearchAdapter(this, new ArrayList<User>());
        mListView.setAdapter(followAdapter);
        initListener();
    }

    /**
     * 初始化组件
     */
    private void initView() {
        initBackView();
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchButton = (TextView) findViewById(R.id.search_button);
        searchView = findViewById(R.id.search_layout);
        mListView = (ListView) findViewById(R.id.listview);

        titleText.setText("添加好友");
        rightButton.setVisibility(View.GONE);
        modelGetHelper = new ModelGetHelper(this, new Handler());
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        View.OnClickListener myClickListener =new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_button:
                        closeInput();
                        finish();
                        break;
                    case R.id.search_layout:
                        // Empty or whitespace-only text is ignored; for a real query the keyboard
                        // is hidden before the request starts.
                        String key = searchEdit.getText().toString().trim();
                        if(key.length() > 0){
                            closeInput();
                            doSearch(0);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        leftButton.setOnClickListener(myClickListener);
        searchView.setOnClickListener(myClickListener);

        TextView.OnEditorActionListener searchEvent = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key runs the same search as tapping the row but leaves the
                // keyboard open; returning false keeps the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = searchEdit.getText().toString().trim();
                    if(key.length() > 0){
                        doSearch(0);
                    }
                }
                return false;
            }
        };
        searchEdit.setOnEditorActionListener(searchEvent);


        // 列表视图滚动监听
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItemPositon,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString().trim();
                // The row appears only when the text has a non-space character, but its label
                // echoes the untrimmed text, so "  bob" shows as "搜索:   bob".
                if(key.length() > 0){
                    searchView.setVisibility(View.VISIBLE);
                    searchButton.setText("搜索: " + s.toString());
                }else{
                    searchView.setVisibility(View.GONE);
                }

            }
        });


        //item点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
                User item = (User) adapterView.getItemAtPosition(position);
                Intent intent = new Intent(FriendSearchActivity.this, UserCardActivity.class);
                intent.putExtra("ui", item.ui);
                startActivity(intent);
            }
        });
    }

    /**
     * pageIndex is 0 from both callers, and the request itself sends only tk and si, with no page
     * value.
     */
    private void doSearch(final int pageIndex) {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/follow/search"), "加载中...", new AbstractHttpListener() {
            List<User> list;
            int listSize;
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                // The query is read from the field again when the parameters are built, so it
                // reflects the field at that moment rather than the key the caller checked.
                params.put("si", searchEdit.getText().toString().trim());
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // Results are read from "usa". A missing list becomes empty, so listSize is 0
                    // and the UI shows the not-found message.
                    list = response.listFrom(User.class, "usa");
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    // listSize is computed in the background pass so doInUI can branch on it
                    // without touching list again.
                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int success = response.getSuccess();
                if (success >= Constants.STATUS_SUCCESS) {
                    followAdapter.list = list;
                    followAdapter.notifyDataSetChanged();
                    // With no results, the search row stays visible and the old rows are cleared;
                    // with results, the row is hidden so the list is unobstructed.
                    if (listSize == 0) {
                        AppUtils.showMsgCenter(FriendSearchActivity.this, "没有找到用户");
                    }else{
                        searchView.setVisibility(View.GONE);
                    }
                    if (pageIndex == 1) {
                    }
                } else {
                    AppUtils.showMsgCenter(FriendSearchActivity.this, response.getMsg());
                }
            }
        });
    }

    /**
     * Hands fetched leader profiles to the adapter and redraws the list so rows can show them.
     */
    private LeaderCheckInfosGetListener leaderCheckInfosGetListener = new LeaderCheckInfosGetListener() {
        @Override
        public void onGetleaderCheckInfos(List<LeaderCheckBean> leaderCheckBeans) {
            followAdapter.addLeaderCheckInfos(leaderCheckBeans);
            followAdapter.notifyDataSetChanged();
        }
    };

    /**
     * 从服务器获取领队简介
     * @param list
     */
    private void getLeaderCheckBeans(List<User> list) {
        // Collects, as strings, the ids of users whose profile the adapter lacks. For example,
        // users 7 and 9 with 9 already cached yield only "7".
        ArrayList<String> waitGetUserIds = new ArrayList<>();
        for (User user : list) {
            if(UserUtil.getLeaderCheckBean(followAdapter.getLeaderCheckBeanArrayList(), user.ui + "") == null) {
                waitGetUserIds.add(user.ui + "");
            }
        }
        // One request is made for all missing ids, and none when every user is already covered.
        if(!waitGetUserIds.isEmpty()){
            modelGetHelper.getLeaderCheckBeans(waitGetUserIds, loginUser.tk, leaderCheckInfosGetListener);
        }
    }

    public void onEventMainThread(AppBusEvent.FriendEvent event) {
        switch (event.type) {
            case 5:
                // Rows are matched by event.ui, since a new search replaces the list and other
                // screens send the event too. The isf change lives only in memory.
                for (User user : followAdapter.list) {
                    // Every matching row is updated, so a user listed twice changes in both.
                    if (user.ui == event.ui) {
                        user.isf = 3;
                    }
                }
                // The list is redrawn whether or not any row matched.
                followAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onCreate, so the bus stops delivering events to
        // this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
