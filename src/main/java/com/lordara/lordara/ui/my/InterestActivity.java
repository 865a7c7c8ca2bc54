/*
 * Lets the user choose interest tags from a server-recommended list and submits the choice.
 * Whether the "tagList" extra is present decides the mode: without it the screen is step 3/3 of a
 * setup flow, every tag is preselected, and the choice goes to /tag/add before MainActivity opens;
 * with it, tags the user already owns are pre-checked and the change goes to /tag/update, followed
 * by an InterestChange event. Selection state lives on the adapter (list, selectList, selectTotal,
 * allChecked), and both the network listener and the buttons read and change it. onCreate
 * registers on EventBus and onDestroy unregisters, so InterestAdd events can refresh the count on
 * the confirm button.
 */
package com.lordara.lordara.ui.my;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.TagInfo;
import com.lordara.lordara.ui.adapter.InterestAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 兴趣标签
 */
public class InterestActivity extends BaseBackTextActivity {

	private GridView mGridView;
	private InterestAdapter adapter;
	private TextView okButton;
	private HttpHelper mHttpHelper;

	private List<TagInfo> dataList;
	
	/**
	 * Null means setup mode and non-null means edit mode; the title, preselection and submit
	 * endpoint all branch on this.
	 */
	private List<TagInfo> myTagList;

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.right_button:
				// The label always names what the next tap will do, so it flips to the opposite
				// action after each toggle.
				if (adapter.allChecked) {
					rightButton.setText("全选");
					adapter.selectNone();
				} else {
					rightButton.setText("全不选");
					adapter.selectAll();
				}
				break;
			case R.id.ok_button:
				// Submitting is blocked until selectTotal is above zero.
				if (adapter.selectTotal == 0) {
					AppUtils.showMsgCenter(InterestActivity.this, "请至少选择一个标签");
				} else {
					if(myTagList==null)
						doRecommendAdd();
					else
						doRecommendUpdate();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		myTagList = getIntent().getParcelableArrayListExtra("tagList");
		setContentView(R.layout.activity_interest);

		mHttpHelper = new HttpHelper(this);
		initView();
		// The first load may be served from cache, but the error and empty retry handlers force a
		// network-only reload.
		getRecommend(CachePolicy.POLICY_ON_NET_ERROR);
	}

	protected void initView() {
		initBackView();
		if(myTagList!=null){
			titleText.setText("兴趣标签");
		}else{
			titleText.setText("( 3/3 ) 兴趣标签");
		}	
		rightButton.setText("全选");

		okButton = (TextView) findViewById(R.id.ok_button);
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// The adapter starts with an empty list so the failure branch in doInUI can tell whether
		// anything is already on screen.
		adapter = new InterestAdapter(this, new ArrayList<TagInfo>());
		mGridView.setAdapter(adapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only triggers a redraw so the grid reflects the adapter's current checked state.
				adapter.notifyDataSetChanged();
			}
		});

		okButton.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
	}

	private void getRecommend(CachePolicy cachePolicy) {
		HttpHelper mHttpHelper = new HttpHelper(this);
		mHttpHelper.post(Request.getRequset("/tag/recommend"), cachePolicy,
				new AbstractHttpListener() {

					// These fields carry the parsed result from the background callback to doInUI
					// on the same listener instance.
					int listSize;
					List<TagInfo> result;

					@Override
					public void doInBackground(Request request, Response response) {
						int status = response.getSuccess();
						// On a failed status, result stays null and listSize stays 0; doInUI then
						// shows the server message.
						if (status != Constants.STATUS_SUCCESS) {
							return;
						}
						List<TagInfo> list = response.listFrom(TagInfo.class,
								"ta");
						if (list == null) {
							return;
						}
						listSize = list.size();
						result = list;
						if(myTagList!=null){
							int count=0;
							for(int i=0;i<list.size();i++){
								TagInfo tagInfo=list.get(i);
								// Matching relies on TagInfo's equals. With 10 recommended tags of
								// which 3 are owned, those 3 are checked, their ti values go into
								// selectList, and selectTotal becomes 3.
								if(myTagList.contains(tagInfo)){
									tagInfo.checked=true;
									adapter.selectList.add(tagInfo.ti);
									count+=1;
								}
							}
							adapter.selectTotal=count;					
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() != Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(InterestActivity.this,
									response.getMsg());
							// The error view appears only when nothing is listed yet, so a failed
							// reload keeps the tags already shown.
							if (adapter.list.size() == 0) {
								showError();
							}
							return;
						}
						if (result != null) {
							adapter.list = result;
						}

						if (listSize > 0) {
							
							// In setup mode this runs the same toggle as a user tap; with
							// allChecked false it selects every tag and relabels the button to
							// 全不选.
							if(myTagList==null)
								rightButton.performClick();
							adapter.notifyDataSetChanged();
							// Read after any select-all so the count includes it.
							okButton.setText("完成 (" + adapter.selectTotal + ")");
							
							hideLoading();
						} else {
							showEmpty();
						}

					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						return params;
					}
				});

	}

	private void doRecommendUpdate() {
		new HttpHelper(this).post(Request.getRequset("/tag/update"), "提交中...",
				new AbstractHttpListener() {

					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() != Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(InterestActivity.this,
									response.getMsg());
						} else {
							EventBus.getDefault().post(AppBusEvent.InterestChange.instance());
							finish();
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						List<Map<String, Integer>> jsonMap=new ArrayList<Map<String,Integer>>();
						// Only changes are sent: an owned tag now unchecked gets cht -1 and any
						// checked tag gets cht 1. With owned {A, B} and checked {B, C}, the list
						// is A:-1, B:1, C:1.
						for(int i=0;i<adapter.list.size();i++){
							TagInfo tagInfo=adapter.list.get(i);
							if(!tagInfo.checked&&myTagList!=null&&myTagList.contains(tagInfo)){
								Map<String, Integer> map=new HashMap<String, Integer>();
								map.put("ti", tagInfo.ti);
								map.put("cht", -1);
								jsonMap.add(map);
							}else if(tagInfo.checked){
								Map<String, Integer> map=new HashMap<String, Integer>();
								map.put("ti", tagInfo.ti);
								map.put("cht", 1);
								jsonMap.add(map);
							}
						}
						// The list is sent as one JSON string under "tisa", not as separate form
						// fields.
						params.put("tisa",new Gson().toJson(jsonMap));
						return params;
					}
				});
	}
	
	private void doRecommendAdd() {
		new HttpHelper(this).post(Request.getRequset("/tag/add"), "提交中...",
				new AbstractHttpListener() {

					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() != Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(InterestActivity.this,
									response.getMsg());
						} else {
							finish();
							Intent intent=new Intent(InterestActivity.this,MainActivity.class);
							startActivity(intent);
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						// Sends the selected ti values from adapter.selectList as a JSON array
						// string.
						params.put("tis",new Gson().toJson(adapter.selectList));
						return params;
					}
				});

	}

	@Override
	protected View getLoadingTargetView() {
		return mGridView;
	}

	public void showError() {
		// Retrying shows the loading state and reloads with POLICY_NET_ONLY, bypassing the cache.
		super.showError(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showLoading();
				getRecommend(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showLoading();
				getRecommend(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	/**
	 * Called on the main thread by EventBus; keeps the confirm label's count in step with the
	 * adapter's selections.
	 */
	public void onEventMainThread(AppBusEvent.InterestAdd event) {
		okButton.setText("完成 (" + event.count + ")");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

}
