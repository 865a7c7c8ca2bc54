/*
 * Shows everyone enrolled in the activity passed as the "active" extra, fetched from the server
 * and grouped by enrollment state into an expandable list. The background step turns the "acea"
 * object into at most two groups, each headed by its number of entries, and the UI step builds a
 * fresh adapter and expands every group. Pull-to-refresh and the retry buttons on the error and
 * empty views reload from the network only, while the first load may use the cache on network
 * failure. Tapping an entry opens that user's profile.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.ui.adapter.ActiveEnrollListAdapter2;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class ActiveEnrollListActivity extends BaseBackTextActivity {
	private PtrFrameLayout mPullFrame;
	private ExpandableListView mListView;
	private ActiveEnrollListAdapter2 mAdapter;
	private Active active;
	private View myEnrollView;
	private ImageView headImage;
	private TextView usernameText;
	private TextView phoneText;
	private TextView numText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before initView, which uses active.acn for the title, and before any
		// request, since getParams sends active.aci.
		active = getIntent().getParcelableExtra("active");
		setContentView(R.layout.activity_active_enroll_list);
		initView();
		showLoading();
		getEnrollList(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
	}

	private void initView() {
		initBackView();
		titleText.setText(active.acn);
		rightButton.setVisibility(View.GONE);
		myEnrollView = findViewById(R.id.my_enroll_layout);
		myEnrollView.setVisibility(View.GONE);
		numText = (TextView) findViewById(R.id.num_text);
		phoneText = (TextView) findViewById(R.id.phone_text);
		usernameText = (TextView) findViewById(R.id.username_text);
		headImage = (ImageView) findViewById(R.id.head_image);

		mPullFrame = (PtrFrameLayout) findViewById(R.id.pull_frame);
		mListView = (ExpandableListView) findViewById(R.id.list_view);
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				getEnrollList(0, 0, CachePolicy.POLICY_NET_ONLY);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long l) {
				// Each clicked child is one user's enrollment, and that user is opened.
				ActiveEnrollInfo info = (ActiveEnrollInfo) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
				Intent intent = new Intent(ActiveEnrollListActivity.this, UserInfoActivity.class);
				intent.putExtra("ui", info.user.ui);
				startActivity(intent);
				return true;
			}
		});
	}

	/**
	 * d and acei are sent only when acei is nonzero; with the 0, 0 used by every call here the
	 * request carries just tk and aci, and d == 0 also lets a failure end the refresh and show the
	 * error view.
	 */
	private void getEnrollList(final int d, final int acei, CachePolicy cachePolicy) {
		new HttpHelper(this).post(Request.getRequset("/activity/listEnroll"), cachePolicy, new AbstractHttpListener() {
			int listSize;
			List<List<ActiveEnrollInfo>> listList;
			List<String> headerList;

			@Override
			public void doInBackground(Request request, Response response) {
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					JSONObject joo = JSONUtil.getJSONObject(response.jSON(), "acea");
					List<ActiveEnrollInfo> list1 = new ArrayList<ActiveEnrollInfo>();
					List<ActiveEnrollInfo> list2 = new ArrayList<ActiveEnrollInfo>();
					int h1 = 0;
					int h2 = 0;
					ActiveEnrollInfo info;
					if (joo != null) {
						// Each key holds one user's enrollments; group them by enrollment state.
						Iterator<String> iterator = joo.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							List<ActiveEnrollInfo> list = response.listFrom(ActiveEnrollInfo.class, joo, key);
							// The first entry of a user's list supplies the user and state for the
							// whole group row, and all of that user's entries go into its acea
							// list.
							info = list.get(0);
							ActiveEnrollInfo info2 = new ActiveEnrollInfo();
							info2.user = info.user;
							info2.aces = info.aces;
							info2.acea = new ArrayList<ActiveEnrollInfo>();
							info2.acea.addAll(list);
							// Users in state 1 go into the first group and those in state 2 into
							// the second; any other state is left out.
							if (info2.aces == 1) {
								list1.add(info2);
								h1 += info2.acea.size();
							} else if (info2.aces == 2) {
								list2.add(info2);
								h2 += info2.acea.size();
							}
						}
					}
					listList = new ArrayList<List<ActiveEnrollInfo>>();
					headerList = new ArrayList<String>();
					// The header text counts entries, not users: two users with 3 and 1 entries
					// give "4". An empty group is skipped, so the adapter gets 0, 1 or 2 groups,
					// with state 1 first when both exist.
					if (h1 > 0) {
						listList.add(list1);
						headerList.add(h1 + "");
					}
					if (h2 > 0) {
						listList.add(list2);
						headerList.add(h2 + "");
					}
					listSize = listList.size();
				}
			}

			@Override
			public void doInUI(Request request, Response response) {
				int success = response.getSuccess();
				if (success >= Constants.STATUS_SUCCESS) {
					if (success >= Constants.STATUS_SUCCESS) {
						// A new adapter is built on every successful load rather than updating the
						// previous one.
						mAdapter = new ActiveEnrollListAdapter2(ActiveEnrollListActivity.this, headerList, listList);
						mListView.setAdapter(mAdapter);

						if (mAdapter.getGroupCount() == 0)
							showEmpty();
						else
							hideLoading();
						mPullFrame.refreshComplete();
						// All groups are expanded so every entry is visible without tapping the
						// headers.
						for (int i = 0; i < mAdapter.getGroupCount(); i++) {
							mListView.expandGroup(i);
						}
					}
				} else if (success == Constants.STATUS_NO_DATA) {
					showEmpty();
				} else {
					AppUtils.showMsgCenter(ActiveEnrollListActivity.this, response.getMsg());
					if (d == 0) {
						mPullFrame.refreshComplete();
						// mAdapter stays null until the first successful load, hence the null
						// check before showing the error view.
						if (mAdapter == null || mAdapter.getGroupCount() == 0)
							showError();
					}
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> paramsMap = new TreeMap<String, Object>();
				paramsMap.put("tk", loginUser.tk);
				paramsMap.put("aci", active.aci);
				if (acei != 0) {
					paramsMap.put("d", d);
					paramsMap.put("acei", acei);
				}
				return paramsMap;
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
				// Retries skip the cached response, unlike the first load in onCreate.
				getEnrollList(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				getEnrollList(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

}
