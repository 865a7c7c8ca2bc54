/*
 * Shows the device's phone contacts in two groups: numbers the server recognizes and numbers that
 * can be invited. onCreate shows a loading state and calls getMobilePhones, which reads the
 * contacts on a worker thread into the parallel users and phones lists and then messages handler.
 * handler runs doCheckPhone on the main thread, which posts the numbers to /user/checkPhone. The
 * reply is matched against users to build list (groups of users) and groupList (their headers),
 * which are handed to mAdapter. Leader-check states for the first group are then fetched through
 * modelGetHelper, and the empty and error views both retry from the contact scan.
 */
package com.lordara.lordara.ui.msg;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.LeaderCheckInfosGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.MobileAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.list.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 添加通讯录好友
 *
 */
public class MobileActivity extends BaseBackTextActivity {
	/**
	 * Read only by myTextWatcher.
	 */
	private EditText nameEdit, numberEdit;
	/**
	 * Groups shown by the adapter, kept at the same index as groupList: the matched group comes
	 * first when any number matched, then the invitable group. doCheckPhone replaces this list
	 * after each check.
	 */
	private List<List<User>> list = new ArrayList<List<User>>();
	/**
	 * Header text for each group in list, at the same index.
	 */
	private List<String> groupList = new ArrayList<String>();
	private MobileAdapter mAdapter;
    /**
     * One User per contact number, built by getMobilePhones; phones holds the same numbers in the
     * same order and is what gets sent to the server.
     */
    private List<User> users;
    private List<String> phones;
    private PinnedHeaderExpandableListView mListView;
    private ModelGetHelper modelGetHelper;
    //通讯录读取完毕后在主线程检查号码
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            doCheckPhone();
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must exist before initView, because initList finds the list view by id.
		setContentView(R.layout.activity_mobilecontact);
		initView();
        showLoading(); //显示进度条
        // Loading stays up until doInUI hides it when there are results, or replaces it with the
        // empty or error view.
        getMobilePhones(); //开始读取联系人

	}


	private void initView() {

        initBackView();

		titleText.setText("添加通讯录好友");
		rightButton.setVisibility(View.INVISIBLE);

        modelGetHelper=new ModelGetHelper(this, new Handler());
		initList();
	}

    /**
     * Receives the leader-check results requested by getLeaderCheckBeans, merges them into the
     * adapter's stored beans and redraws the rows.
     */
    private LeaderCheckInfosGetListener leaderCheckInfosGetListener=new LeaderCheckInfosGetListener() {
        @Override
        public void onGetleaderCheckInfos(List<LeaderCheckBean> leaderCheckBeans) {
            mAdapter.addLeaderCheckInfos(leaderCheckBeans);
            mAdapter.notifyDataSetChanged();
        }
    };

	TextWatcher myTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String phoneName = nameEdit.getText().toString();
			String number = numberEdit.getText().toString();
			if (!phoneName.equals("") && !number.equals("")) {
				rightButton.setEnabled(true);
			} else {
				rightButton.setEnabled(false);
			}
		}
	};

	private void initList() {
		mListView = (PinnedHeaderExpandableListView) this
				.findViewById(R.id.listview);
		// 设置滑动监听
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mAdapter != null) {
                    if (mAdapter.firstVisibleItem != firstVisibleItem
                            && mAdapter != null) {
                        mAdapter.firstVisibleItem = firstVisibleItem;
                    }
                    if (mAdapter.visibleItemCount != visibleItemCount
                            && mAdapter != null) {
                        mAdapter.visibleItemCount = visibleItemCount;
                    }
                }
            }
        });
		// Consuming group clicks stops taps from collapsing or expanding groups, so the groups
		// expanded in doInUI stay open.
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		}, false);

		// Child taps are consumed and do nothing.
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				return true;
			}
		});

		// The adapter starts with the initial empty lists. doCheckPhone later swaps list and
		// groupList for new objects, so doInUI must assign them to childList and strList before
		// the adapter can see them.
		mAdapter = new MobileAdapter(this, groupList, list);
		mListView.setAdapter(mAdapter);
		mListView.setOnHeaderUpdateListener(mAdapter);
	}

    /*
    扫描通讯录的操作比较耗时，在子线程进行
     */
    private void getMobilePhones(){
        // Each call makes a new single-thread executor, so a retry from showError or showEmpty
        // scans on a fresh thread. shutdown after execute lets the queued scan finish and then
        // ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ContentResolver cr = getContentResolver();
                // Keyed by contact id. Each value holds the display name at index 0 followed by
                // every number of that contact; for example, a contact with two numbers gives
                // [name, n1, n2].
                Map<String, ArrayList<String>> contactsMap = new HashMap<String, ArrayList<String>>();
                Cursor cur = cr.query(Phone.CONTENT_URI, new String[] {
                        Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                        Phone.NUMBER }, null, null,
                        null);
                while (cur.moveToNext()) {
                    String contactId = cur.getString(cur
                            .getColumnIndex(Phone.CONTACT_ID));
                    String name = cur.getString(cur
                            .getColumnIndex(Phone.DISPLAY_NAME));
                    String phoneNumber = cur.getString(cur
                            .getColumnIndex(Phone.NUMBER));
                    cur.getString(cur
                            .getColumnIndex(Phone.DATA1));
                    ArrayList<String> otherData = contactsMap
                            .get(contactId);
                    // The first row for a contact also stores its name; later rows for the same
                    // contact only append the number.
                    if (null == otherData) {
                        ArrayList<String> phoneList = new ArrayList<String>();
                        phoneList.add(name);
                        phoneList.add(phoneNumber);
                        contactsMap.put(contactId, phoneList);
                    } else {
                        otherData.add(phoneNumber);
                    }
                }
                cur.close();

                // Both lists are rebuilt on the worker thread before the handler message is sent,
                // so doCheckPhone sees them complete.
                phones=new ArrayList<>();
                users=new ArrayList<>();

                // Flattens the map into one User per number, each carrying the contact's name:
                // [name, n1, n2] yields two Users with the same un. The order follows HashMap
                // iteration, not the provider's row order.
                Iterator<?> it = contactsMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Object obj = entry.getValue();
                    ArrayList<String> tempList = (ArrayList<String>) obj;
                    // 第0项为联系人名称，其后为号码
                    for (int k = 1; k < tempList.size(); k++) {
                        String tempNumber = tempList.get(k);
                        User user=new User();
                        user.un= tempList.get(0);
                        user.p=tempNumber;

                        phones.add(tempNumber);
                        users.add(user);
                    }
                }
                //通讯录联系人信息抓取完毕，通知主线程
                handler.sendEmptyMessage(0);
            }
        });
        executor.shutdown();
    }

    /**
     * 上传通讯录号码，区分已注册用户与可邀请用户
     */
    private void doCheckPhone(){
        // getParams supplies the token and the numbers; on success the reply's "cr" list is
        // matched against users.
        new HttpHelper(this)
                .post(Request.getRequset("/user/checkPhone"),
                        new AbstractHttpListener() {

                            @Override
                            public void doInBackground(Request request,
                                                       Response response) {
                                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                    List<User> responseList=response.listFrom(User.class, "cr");
                                    List<User> followList=new ArrayList<User>();
                                    List<User> notFollowList=new ArrayList<User>();
                                    // For each local number, the first response user whose p
                                    // equals it goes to followList; the server's User is added,
                                    // not the local one. Numbers with no match go to
                                    // notFollowList. Example: users 111 and 222 with a reply
                                    // holding only 111 give one user to add and one to invite.
                                    for (int i = 0; i < users.size(); i++) {
                                        User user=users.get(i);
                                        boolean isNotFollow=true;
                                        for (int j = 0; j < responseList.size(); j++) {
                                            User responseUser=responseList.get(j);
                                            if (responseUser.p!=null
                                                    &&responseUser.p.equals(user.p)) {
                                                followList.add(responseUser);
                                                isNotFollow=false;
                                                break;
                                            }
                                        }
                                        if (isNotFollow) {
                                            notFollowList.add(user);
                                        }
                                    }
                                    // Fresh lists replace the old ones, and empty groups are left
                                    // out. So list holds zero, one or two groups, labelled in the
                                    // same order, e.g. "1个好友待添加" then "1个好友可邀请".
                                    list = new ArrayList<List<User>>();
                                    groupList = new ArrayList<String>();
                                    if (followList.size()>0) {
                                        list.add(followList);
                                        groupList.add(followList.size()+"个好友待添加");
                                    }
                                    if (notFollowList.size()>0) {
                                        list.add(notFollowList);
                                        groupList.add(notFollowList.size()+"个好友可邀请");
                                    }
                                }
                            }

                            @Override
                            public void doInUI(Request request,
                                               Response response) {
                                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                    // Results are shown if any contact number was read or any
                                    // group was built; otherwise the empty view offers a rescan.
                                    if (users.size()>0 || list.size()>0 ) {
                                        hideLoading();
                                        mAdapter.childList=list;
                                        mAdapter.strList=groupList;
                                        // Every group is expanded so its children are visible at
                                        // once.
                                        for (int i = 0; i < groupList.size(); i++) {
                                            mListView.expandGroup(i);
                                        }
                                        mAdapter.notifyDataSetChanged();//更新Adapter
                                        // list.get(0) is the matched group when any number
                                        // matched, otherwise the invitable group.
                                        List<User> followList=list.get(0);//加载第一组用户
                                        getLeaderCheckBeans(followList);
                                    }else{
                                        showEmpty();//没有查到记录
                                    }
                                }else{
                                    // A failed check shows the retry view along with the server's
                                    // message.
                                    showError();
                                    dismissProgressDialog();
                                    AppUtils.showMsgCenter(MobileActivity.this, response.getMsg());
                                }

                            }

                            @Override
                            public TreeMap<String, Object> getParams(
                                    Request request) {

                                // tk is the login token; ps is phones serialized by Gson as a JSON
                                // array of number strings.
                                TreeMap<String, Object> params = new TreeMap<String, Object>();
                                params.put("tk", loginUser.tk);
                                params.put("ps", new Gson().toJson(phones));
                                return params;
                            }

                        });
    }

    /**
     * Collects, as strings, the ui of each user that has no leader-check bean in the adapter yet,
     * and requests only those. Results arrive in leaderCheckInfosGetListener. Nothing is requested
     * when every user is already covered.
     */
    private void getLeaderCheckBeans(List<User> userList){//加载领队状态
        ArrayList<String> waitGetUserIds=new ArrayList<>();
        for (User user : userList) {
            LeaderCheckBean leaderCheckBean= UserUtil.getLeaderCheckBean(mAdapter.getLeaderCheckBeanArrayList(),user.ui+"");
            if (leaderCheckBean==null){
                waitGetUserIds.add(user.ui+"");
            }
        }
        if (!waitGetUserIds.isEmpty()){
            modelGetHelper.getLeaderCheckBeans(waitGetUserIds,loginUser.tk,leaderCheckInfosGetListener);
        }
    }

    @Override
    protected View getLoadingTargetView() {
        // The base class draws its loading, empty and error states over the list view.
        return mListView;
    }

    /**
     * Both retry handlers restart from the contact scan, so a retry rereads the contacts and
     * rechecks every number.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMobilePhones();
            }
        });
    }

    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMobilePhones();

            }
        });
    }
}
