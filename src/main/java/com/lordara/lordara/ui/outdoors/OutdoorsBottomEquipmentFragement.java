/*
 * Shows a route's equipment checklist grouped by category: each category is a pinned header row
 * followed by its items, and items can be marked as owned. After setup, a posted call fetches the
 * equipment needed for the route whose id comes from the "outdoorsInfo" argument. Only when that
 * list is non-empty does it fetch the user's own equipment, which sets each row's status and fills
 * myEquipmentTypeBeens. Tapping an item's status icon sends the whole owned-id list with that item
 * added or removed; only after the server accepts does the local list and the item's status
 * change. Tapping the rest of an item row opens a web page for that item's id.
 */
package com.lordara.lordara.ui.outdoors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.EquipmentTypeBean;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 装备清单
 */
public class OutdoorsBottomEquipmentFragement extends BaseFragment{
	private PinnedSectionListView mListView;
	private EquipmentTypeListAdapter mAdapter;
	private OutdoorsInfo outdoorsInfo;
	
	/**
	 * Stays null until getMyEquipment succeeds. The toggle listener checks for null and offers a
	 * re-sync instead of sending an update.
	 */
	private List<EquipmentTypeBean> myEquipmentTypeBeens;//我的装备
	
	/**
	 * When true, getMyEquipment passes a progress message to the request; otherwise it passes
	 * null.
	 */
	public boolean isVisibile;//该Fragement子页面是否可见;
	
	@Override
	protected View getLoadingTargetView() {
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.outdoors_info_bottom_equipment_layout, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments must hold a Serializable OutdoorsInfo under "outdoorsInfo"; its id is sent
		// as line_id.
		outdoorsInfo = (OutdoorsInfo) getArguments().getSerializable("outdoorsInfo");
		initView();
		initListener();
		// Posted to the current thread's Handler, so the fetch starts after onActivityCreated has
		// returned.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				getNeedEquipment(); //获取装备清单
			}
		});
	}
	
	/**
	 * 获取装备
	 */
	private void getNeedEquipment() {
		new HttpHelper(mActivity).post(Request.getRequset("/outingstrategy/app/line_sys/equip_need"), new AbstractHttpListener() {
			// Built in doInBackground as the flattened header-and-item list, then read in doInUI.
			List<EquipmentTypeBean> list;
			
			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				if(status >= Constants.STATUS_SUCCESS){
					// An empty checklist shows the empty view with a retry and skips
					// getMyEquipment, so myEquipmentTypeBeens stays null.
					if(list.isEmpty()){
						showEmpty(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								getNeedEquipment();
							}
						});
					}else{
						// The owned-equipment fetch is chained after the rows are added, so its
						// status marking finds them in mAdapter.list.
						mAdapter.list.addAll(list);
						mAdapter.notifyDataSetChanged();
						//获取我的装备
						getMyEquipment();
					}
				}else{
					AppUtils.showMsg(mActivity, response.getMsg());
				}
			}
			
			@Override
			public void doInBackground(Request request, Response response) {
			    super.doInBackground(request, response);
			    int status = response.getSuccess();
				// Created before the status check, so list is never null when doInUI reads it.
				list = new ArrayList<EquipmentTypeBean>();
			    if(status >= Constants.STATUS_SUCCESS){
			    	List<EquipmentTypeBean> typeBeanList = response.listFrom(EquipmentTypeBean.class, "class_list");//类别清单
			    	List<EquipmentTypeBean> subTypeBeanList = response.listFrom(EquipmentTypeBean.class, "equip_list");//子类清单
			    	if(typeBeanList == null) typeBeanList = new ArrayList<EquipmentTypeBean>();
			    	if(subTypeBeanList == null) subTypeBeanList = new ArrayList<EquipmentTypeBean>();
			    	
			    	// Flattens the two lists into header, items, header, items. With classes A(id
			    	// 1) and B(id 2) and items x(own 1), y(own 2), z(own 1), the result is A, x,
			    	// z, B, y; items matching no class are dropped.
			    	for (EquipmentTypeBean typeBean : typeBeanList) {
			    		list.add(typeBean);
			    		for (int i = 0,len= subTypeBeanList.size(); i < len; i++) {
			    			EquipmentTypeBean subTypeBean = subTypeBeanList.get(i);
			    			if(TextUtils.equals(subTypeBean.getOwn(), typeBean.getId())){
			    				list.add(subTypeBean);
			    				// Each match is removed and both i and len step back, so the
			    				// element that shifts into slot i is checked next and later
			    				// classes scan fewer items.
			    				subTypeBeanList.remove(i);
			    				len--;
			    				i--;
			    			}
			    		}
			    		
					}
			    }
			}
			
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> treeMap = new TreeMap<>();
				treeMap.put("line_id", outdoorsInfo.getId());
				treeMap.put("token", loginUser.tk);
				return treeMap;
			}
		});
	}
	
	/**
	 * 添加或移除装备
	 */
	private void updateMyEquipment(final EquipmentTypeBean equipmentTypeBean) {
		
		new HttpHelper(mActivity).post(Request.getRequset("/outingstrategy/app/update_my_equip"), "提交中...", new AbstractHttpListener() {
			
			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				if(status >= Constants.STATUS_SUCCESS){
					// Status 0 means not owned: success adds the item and marks it 1. Otherwise
					// the item is removed by equals and marked 0.
					if(equipmentTypeBean.getStatus() == 0){
						myEquipmentTypeBeens.add(equipmentTypeBean);
						equipmentTypeBean.setStatus(1);
					}else{
						myEquipmentTypeBeens.remove(equipmentTypeBean);
						equipmentTypeBean.setStatus(0);
					}
					mAdapter.notifyDataSetChanged();
				}else{
					AppUtils.showMsg(mActivity, response.getMsg());
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				// Sends the complete owned list, not a change. Owned ids ["a","b"] plus toggling
				// unowned "c" gives equip_list ["a","b","c"] as a Gson JSON array, while toggling
				// owned "b" gives ["a"].
				List<String> list = new ArrayList<String>();
				for (EquipmentTypeBean typeBean : myEquipmentTypeBeens) {
					list.add(typeBean.getId());
				}
				if(equipmentTypeBean.getStatus() == 0){
					list.add(equipmentTypeBean.getId());
				}else{
					list.remove(equipmentTypeBean.getId());
				}
				
				TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
				treeMap.put("token", loginUser.tk);
				treeMap.put("equip_list", new Gson().toJson(list));
				return treeMap;
			}
		});
	}
	
	/**
	 * 获取我的装备
	 */
	private void getMyEquipment() {
		String msg = null;
		if(isVisibile)
			msg = "获取我的装备列表...";
		
		new HttpHelper(mActivity).post(Request.getRequset("/outingstrategy/app/my_equip"), msg,new AbstractHttpListener() {
			
			List<EquipmentTypeBean> list;
			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				if(status >= Constants.STATUS_SUCCESS){
					// Replaced on every success, even when empty, so the toggle stops asking to
					// re-sync. With an empty result the row statuses are left as they were.
					myEquipmentTypeBeens = list;
					if(!list.isEmpty()){
						mAdapter.notifyDataSetChanged();
					}
				}else{
					AppUtils.showMsg(mActivity, response.getMsg());
				}
			}
			
			@Override
			public void doInBackground(Request request, Response response) {
				super.doInBackground(request, response);
				final int status = response.getSuccess();
				if(status >= Constants.STATUS_SUCCESS){
					list = response.listFrom(EquipmentTypeBean.class, "equip_list");
					if(list == null) list = new ArrayList<EquipmentTypeBean>();
					
					if(!list.isEmpty()){
						// Runs off the UI thread and changes adapter items directly. Matching uses
						// EquipmentTypeBean.equals through contains; headers get a status too, but
						// only item rows display it.
						for (EquipmentTypeBean typeBean : mAdapter.list) {
							if(list.contains(typeBean)){
								typeBean.setStatus(1); //拥有
							}else{
								typeBean.setStatus(0); //未拥有
							}
						}
					}
				}
			}
			
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> treeMap = new TreeMap<>();
				treeMap.put("token", loginUser.tk);
				return treeMap;
			}
		});
	}

	protected void initView() {
		mListView = (PinnedSectionListView) findViewById(R.id.outdoors_info_bottom_equipment_listview);
		mListView.setVerticalScrollBarEnabled(false);
		mAdapter = new EquipmentTypeListAdapter(mActivity);
		mAdapter.setUpdateMyEquipmentListener(new UpdateMyEquipmentListener() {

			@Override
			public void updateMyEquipment(EquipmentTypeBean equipmentTypeBean) {
				// Without the owned list, a full list for updateMyEquipment can't be built, so the
				// dialog's callback re-fetches it instead.
				if(myEquipmentTypeBeens == null){
					DialogImpl.getInstance().showDialog(mActivity, "提示", "您的装备库数据出现异常，需要重新同步!", new DialogCallBack() {
						
						@Override
						public void onClick(int which) {
							getMyEquipment(); //装备列表
						}

					});
				}else{
					OutdoorsBottomEquipmentFragement.this.updateMyEquipment(equipmentTypeBean);
				}
			}
		});
		mListView.setAdapter(mAdapter);
	}
	
	private void initListener() {
	}
	
	/**
	 * Lets the static adapter hand status-icon taps back to the fragment.
	 */
	static interface UpdateMyEquipmentListener{
		
		public void updateMyEquipment(EquipmentTypeBean equipmentTypeBean);
		
	}
	
	/**
	 * Uses two row types, 0 for category headers and 1 for items, and only type 0 is pinned while
	 * scrolling.
	 */
	static class EquipmentTypeListAdapter extends SimpleBaseAdapter<EquipmentTypeBean> implements PinnedSectionListView.PinnedSectionListAdapter{
		private UpdateMyEquipmentListener updateMyEquipmentListener;
		
		public EquipmentTypeListAdapter(Activity context) {
			super(context);
		}
		
		public void setUpdateMyEquipmentListener(UpdateMyEquipmentListener updateMyEquipmentListener){
			this.updateMyEquipmentListener = updateMyEquipmentListener;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EquipmentTypeBean equipmentTypeBean = list.get(position);
			
			ViewHolder viewHolder;
			// Declaring two view types keeps recycled convertViews matched to the row's type, so
			// the holder fields this type needs are set.
			int type = getItemViewType(position);
			if(convertView == null){
				viewHolder = new ViewHolder();
				switch (type) {
				case 0: //类别标题
					convertView = inflater.inflate(R.layout.item_outdoors_bottom_equipment_header_layout, null);
					viewHolder.typeNameText = (TextView) convertView.findViewById(R.id.item_equipment_typename_tv);
					break;
				case 1: //装备条目
					convertView = inflater.inflate(R.layout.item_outdoors_bottom_equipment_subtype_layout, null);
					viewHolder.typeNameText = (TextView) convertView.findViewById(R.id.item_equipment_subtype_name_tv);
					viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.item_equipment_subtype_ico);
					viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.item_equipment_subtype_status_iv);
					break;
				}
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.typeNameText.setText(equipmentTypeBean.getName());
			if(type == 1){
				
				ImageCacheUtil.bindImage(mActivity, viewHolder.iconImage, equipmentTypeBean.getIcon());
				if(equipmentTypeBean.getStatus() == 1) //我拥有此装备
					viewHolder.statusImage.setImageResource(R.drawable.outdoors_info_equipment_has_ico);
				else
					viewHolder.statusImage.setImageResource(R.drawable.outdoors_info_equipment_no_ico);
				// The status icon toggles ownership through the listener, while a tap anywhere
				// else on the row opens the web page.
				viewHolder.statusImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//同步我的装备
						updateMyEquipmentListener.updateMyEquipment(equipmentTypeBean);
					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
						intent.putExtra("title", "装备列表");
						TreeMap<String, String> params = new TreeMap<>();
						// The token here comes from SharePrefUtil's stored login user, and
						// class_id is the item's own id.
						params.put("token", SharePrefUtil.getInstance().getLoginUser().tk);
						params.put("class_id", equipmentTypeBean.getId());
						intent.putExtra("url", HttpHelper.createGetUrl("KNOT_INFO", params));
						mActivity.startActivity(intent);
					}
				});
				
			}
			return convertView;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			EquipmentTypeBean equipmentTypeBean = (EquipmentTypeBean) getItem(position);
			// A row is a header when its own field is null or empty; item rows carry their
			// category's id there.
			if(TextUtils.isEmpty(equipmentTypeBean.getOwn())){
				return 0;
			}else{
				return 1;
			}
		}
		
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			if(viewType == 0)
				return true;
			else
				return false;
		}
		
		final class ViewHolder{
			TextView typeNameText; //类别名称
			ImageView iconImage;//装备图标
			ImageView statusImage; //装备 已拥有或者未拥有标志
		}

	}

}
