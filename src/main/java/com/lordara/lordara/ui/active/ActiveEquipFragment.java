/*
 * Shows the equipment of one Active in two grids, required and optional, plus a free-text note. A
 * fragment is built through getInstance, which stores the Active in a field. onActivityCreated
 * then runs initView, which splits the comma-separated id strings from active.equip_info and looks
 * each id up in the equip map from SettingDataUtil. The matches go to one EquipAdapter per grid,
 * which fills one cell per SettingData with its name and icon.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 活动器材
 */
public class ActiveEquipFragment extends BaseFragment {

	private GridView mustGrid;
	private GridView optionalGrid;
	private TextView otherText;
	
	private Active active;
	
	/**
	 * The Active is held only in a field, not in the arguments Bundle, so only instances made here
	 * have it; a fragment created any other way has a null active, and onActivityCreated then
	 * skips initView.
	 */
	public static ActiveEquipFragment getInstance(Active active){
		ActiveEquipFragment feedFragment = new ActiveEquipFragment();
		feedFragment.active = active;
		return feedFragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_active_equip, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (active == null) {
			return;
		}
		initView();
	}
	
	private void initView() {
		mustGrid = (GridView) mainView.findViewById(R.id.must_grid);
		optionalGrid = (GridView) mainView.findViewById(R.id.optional_grid);
		otherText = (TextView) mainView.findViewById(R.id.other_text);
		
		ArrayList<SettingData> mustEquips = new ArrayList<>();
		ArrayList<SettingData> optionalEquips = new ArrayList<>();
		
		// Starting from empty arrays means a null or empty id string gives no cells, rather than
		// one lookup of an empty token.
		String[] mustArray = new String[0];
		String[] optionalArray = new String[0];
		
		if(!TextUtils.isEmpty(active.equip_info.equip_must)){
			mustArray = active.equip_info.equip_must.split(",");
		}
		
		if(!TextUtils.isEmpty(active.equip_info.equip_optional)){
			optionalArray = active.equip_info.equip_optional.split(",");
		}
		
		SettingDataUtil settingDataUtil = SettingDataUtil.getInstance(mActivity);
		Map<String, SettingData> equipMap = settingDataUtil.getEquipMap();
		
		// Ids keep their string order, and blank tokens and ids with no map entry are dropped; for
		// example "3,,5,9" with no entry for 9 gives two cells.
		for (int i = 0; i < mustArray.length; i++) {
			if(!TextUtils.isEmpty(mustArray[i])){
				SettingData sd = equipMap.get(mustArray[i]);
				if(sd != null){
					mustEquips.add(sd);
				}
			}
		}
		
		for (int i = 0; i < optionalArray.length; i++) {
			if(!TextUtils.isEmpty(optionalArray[i])){
				SettingData sd = equipMap.get(optionalArray[i]);
				if(sd != null){
					optionalEquips.add(sd);
				}
			}
		}

		mustGrid.setAdapter(new EquipAdapter(mActivity, mustEquips));
		optionalGrid.setAdapter(new EquipAdapter(mActivity, optionalEquips));
		otherText.setText(active.equip_info.description);
	}

	@Override
	protected View getLoadingTargetView() {
		return null;
	}
	
	class EquipAdapter extends SimpleBaseAdapter<SettingData>{
		public EquipAdapter(Activity context, List<SettingData> list) {
			super(context, list);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingData sd = list.get(position);
			ViewHolder holder = null;
			
			// A recycled cell keeps its ViewHolder in its tag, so findViewById runs only when a
			// cell is first inflated.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_active_equip_view, null);
				holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
				holder.iconImage = (ImageView) convertView.findViewById(R.id.icon_image);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Name and icon are set on every call, because a recycled cell still shows the
			// previous item's data.
			holder.nameText.setText(sd.name);
			ImageCacheUtil.bindImage(mActivity, holder.iconImage, sd.icon);
			
			return convertView;
		}
		
		final class ViewHolder {
			TextView nameText;
			ImageView iconImage;
		}
	}
}
