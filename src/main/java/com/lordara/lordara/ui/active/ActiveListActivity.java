/*
 * Shows a pull-to-refresh, load-more list of Active items from the server path held in the "task"
 * extra. onCreate reads the extras that task needs, builds the views, then queues the first load.
 * For list_by_ids and filter, that load goes through getMainBlock, which on success calls
 * getActivities. getActivities loads either the first page (d = 0, which replaces the rows) or a
 * next page (d = 1, which appends rows after the last row's id). Between onCreate and onDestroy
 * the activity is registered on EventBus, so ActiveEvent updates reach rows already shown.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.MainBoard;
import com.lordara.lordara.ui.adapter.ActiveAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ActiveListActivity extends BaseBackTextActivity {
	
	
	private PullMoreListFrame mPullFrame;
	
	private LoadMoreListView mListView;

	private ActiveAdapter mAdapter;
	
	/**
	 * Request path for the list; it selects which extras are read, the title text, and the
	 * parameter branch in getActivities.
	 */
	private String task;
	private int ui;
	private String actg;
	private String abn;
	private int abi;
	private String title;
	private int mi;
	private List<MainBoard> mods;
	
	private String filterField;
	private String filterValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy; onEventMainThread receives events only while
		// registered.
		EventBus.getDefault().register(this);
        setContentView(R.layout.activity_pull_list);
        // task must be present, because equals is called on it below; any task not matched here
        // falls to the else branch and reads ui, where 0 (the default) later means ui is not sent.
        task = getIntent().getStringExtra("task");
        // read the extras required by the requested list
        if (task.equals("/activity/listByTag")) {
        	actg = getIntent().getStringExtra("actg");
        } else if (task.equals("/activity/listByBrand")) {
        	abi = getIntent().getIntExtra("abi", 0);
        	abn = getIntent().getStringExtra("abn");
        } else if (task.equals("/activity/list_by_ids") || task.equals("/activity/filter")) {
        	mi = getIntent().getIntExtra("mi", 0);
        	title = getIntent().getStringExtra("title");
        } else {
            ui = getIntent().getIntExtra("ui", 0);
        }
        
        initView();
		showLoading();
		// Posting to titleText runs the listener setup and first load on a later pass of the main
		// thread queue, after onCreate has returned and the views built by initView are in place.
		titleText.post(new Runnable() {
			
			@Override
			public void run() {
				initListener();
				// These two tasks first fetch the main board block, and getMainBlock starts the
				// first page itself on success.
				if (task.equals("/activity/list_by_ids") || task.equals("/activity/filter")) {
					getMainBlock(CachePolicy.POLICY_NET_ONLY);
				} else {
					getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
				}
			}
		});
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Only task and actg are re-read here, so other fields keep their values from the first
    	// intent; a fresh empty adapter clears the old rows before the reload.
    	task = intent.getStringExtra("task");
    	actg = intent.getStringExtra("actg");
    	titleText.setText("#" + actg);
    	mAdapter = new ActiveAdapter(ActiveListActivity.this, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
    	showLoading();
    	getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
    }
    
    private void initView() {
		initBackView(); 
		if (task.equals("/activity/listByTag")) {
			titleText.setText("#" + actg);
		} else if (task.equals("/activity/listByUser")) {
			titleText.setText("发布的活动");
		} else if (task.equals("/activity/listUserEnroll")) {
			titleText.setText("报名的活动");
		} else if (task.equals("/activity/listUserSubscribe")) {
			titleText.setText("收藏的活动");
		} else if (task.equals("/activity/list_by_ids")||task.equals("/activity/filter")) {
			titleText.setText(title);
		} else if (task.equals("/activity/listByBrand")) {
			titleText.setText(abn);
		}
		rightButton.setVisibility(View.GONE);

		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		
		// Pulling down turns load-more back on and reloads the first page from the network only.
		mPullFrame.setPtrHandler(new PtrHandler() {
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				// Next page: d = 1 and the adapter's last row id as aci, which getParams sends
				// only when d is non-zero.
				getActivities(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mAdapter = new ActiveAdapter(ActiveListActivity.this, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
	}
	
	private void initListener() {
	}
	
	private void getMainBlock(CachePolicy cachePolicy) {
		// Sends tk and mi; on success the "bm" object is parsed off the UI thread, then doInUI
		// starts a network-only first page, and on failure it shows the server message and the
		// empty view.
		new HttpHelper(ActiveListActivity.this).post(Request.getRequset("/mainboard/getblock"), cachePolicy, new AbstractHttpListener() {
			MainBoard mb;
			@Override
			public void doInBackground(Request req, Response res) {
				if (res.getSuccess() == Constants.STATUS_SUCCESS) {
					mb = res.modelFrom(MainBoard.class, "bm");
					
					if (task.equals("/activity/list_by_ids")) {
					} else if(task.equals("/activity/filter")) {
					}
				}
			}

			@Override
			public void doInUI(Request req, Response res) {
				if (res.getSuccess() == Constants.STATUS_SUCCESS) {
					getActivities(0, 0, CachePolicy.POLICY_NET_ONLY);
				} else {
					AppUtils.showMsgCenter(ActiveListActivity.this, res.getMsg());
					showEmpty();
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request req) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("mi", mi);
				return params;
			}});
	}
	
	/**
	 * d is 0 for the first page and 1 for a further page, and aci is the paging cursor; the
	 * response is parsed in doInBackground and applied to the adapter in doInUI.
	 */
	private void getActivities(final int d, final int aci, CachePolicy cachePolicy) {
		new HttpHelper(ActiveListActivity.this).post(Request.getRequset(task), cachePolicy, new AbstractHttpListener() {
			List<Active> list;
			int listSize;
			@Override
			public void doInBackground(Request req, Response res) {
				super.doInBackground(req, res);
				// Any status at or above STATUS_SUCCESS counts as success, so STATUS_NO_DATA
				// reaches the success path below only if it is at least that value.
				if (res.getSuccess() >= Constants.STATUS_SUCCESS) {
					list = res.listFrom(Active.class, "aca");
					// A missing "aca" list becomes empty, so listSize is 0 and the addAll below
					// gets a list rather than null.
					if (list == null) {
						list = new ArrayList<Active>();
					}
					listSize = list.size();
				}
			}

			@Override
			public void doInUI(Request req, Response res) {
				int status = res.getSuccess();
				if (status >= Constants.STATUS_SUCCESS) {
					// First page replaces the rows outright; zero rows shows the empty view
					// instead of just hiding the spinner.
					if (d == 0) {
						mAdapter.list = list;
						if (mAdapter.getCount() == 0) {
							showEmpty();
						} else {
							hideLoading();
						}
						// For list_by_ids, load-more is not switched on here.
						if (!task.equals("/activity/list_by_ids")) {
							mListView.setDoMoreEnable(true);
						}
						mPullFrame.refreshComplete();
					} else {
						mAdapter.list.addAll(list);
					}
					// Paging stops when the server reports no data or a page comes back empty; for
					// example, a next page with 0 items calls doneNoData.
					if (status == Constants.STATUS_NO_DATA || listSize == 0) {
						mListView.doneNoData();
					} else {
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					AppUtils.showMsgCenter(ActiveListActivity.this, res.getMsg());
					// On a failed first page, rows already shown are kept and the error view
					// appears only when there are none; a failed next page only marks the footer
					// as an error.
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
			public TreeMap<String, Object> getParams(Request req) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				// Each branch sends tk and d, plus aci only when d != 0; for example, a first
				// listByTag page sends {actg, d=0, tk}, and the next adds aci = last row id.
				// TreeMap keeps the keys sorted.
				if (req.requestId.equals("/activity/listByTag")) {
		        	params.put("tk", loginUser.tk);
		        	params.put("actg", actg);
		        	params.put("d", d);
		        	if (d != 0)
		        		params.put("aci", aci);
		        } else if (req.requestId.equals("/activity/listUserEnroll")) {
		        	params.put("tk", loginUser.tk);
		        	params.put("d", d);
		        	if (d != 0)
		        		params.put("aci", aci);
		        	// ui 0 is the intent default and means the list is not narrowed to a user.
		        	if (ui != 0)
		        		params.put("ui", ui);
		        } else if (req.requestId.equals("/activity/listUserSubscribe")) {
		        	params.put("tk", loginUser.tk);
		        	params.put("d", d);
		        	if (d != 0)
		        		params.put("aci", aci);
		        	if (ui != 0)
		        		params.put("ui", ui);
		        } else if (req.requestId.equals("/activity/filter")) {
		        	params.put("tk", loginUser.tk);
		        	params.put(filterField, filterValue);
		        	params.put("d", d);
		        	if (d != 0)
		        		params.put("aci", aci);
		        } else if (req.requestId.equals("/activity/list_by_ids")) {
		        	params.put("tk", loginUser.tk);
		        	// acis is sent only when mods is non-null, and the last character of a
		        	// non-empty acis is dropped before it is sent.
		        	if (mods != null) {
		        		String acis = "";
		        		for (int i = 0; i < mods.size(); i++) {
		        		}
		        		if (acis.length() > 0) {
		        			acis = acis.substring(0, acis.length()-1);
		        		}
		        		params.put("acis", acis);
		        	}
		        	params.put("d", d);
		        	if (d != 0)
		        		params.put("aci", aci);
		        } else if (task.equals("/activity/listByBrand")) {
		        	params.put("tk", loginUser.tk);
		        	params.put("abi", abi);
		        	params.put("d", d);
		        	if (d != 0)
		        		params.put("aci", aci);
		        } else if (task.equals("/activity/listByUser")) {
		        	params.put("tk", loginUser.tk);
		        	params.put("d", d);
		        	if (d != 0)
		        		params.put("aci", aci);
		        }
				return params;
			}
		});
	}
	

	@Override
	protected View getLoadingTargetView() {
		// Loading, empty and error views are shown over the pull frame.
		return mPullFrame;
	}
	
	/**
	 * Retry from the error view reloads the same way as onCreate, except that only filter goes
	 * through getMainBlock here.
	 */
	public void showError() {
		super.showError(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				if (task.equals("/activity/filter")) {
					getMainBlock(CachePolicy.POLICY_NET_ONLY);
				} else {
					getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
				}
			}});
	}
	
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				if (task.equals("/activity/filter")) {
					getMainBlock(CachePolicy.POLICY_NET_ONLY);
				} else {
					getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
				}
			}});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so the bus stops delivering events to this destroyed activity.
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Delivered on the main thread. For type 2, acsc and acsd are copied onto the row at
	 * event.position, so that position must index this activity's list.
	 */
	public void onEventMainThread(AppBusEvent.ActiveEvent event) {
		// Other event types are ignored, and the null check covers events that arrive before
		// initView has made the adapter.
		if (event.type == 2) {
			if (mAdapter != null) {
				Active item = (Active) mAdapter.getItem(event.position);
				item.acsc = event.active.acsc;
				item.acsd = event.active.acsd;
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
