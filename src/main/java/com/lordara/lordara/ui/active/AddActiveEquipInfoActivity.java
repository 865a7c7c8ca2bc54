/*
 * Lets the user choose a set of equipment from two lists: equipment types on one side, and the
 * items of the selected type on the other. A row of removable views shows the current selection.
 * The "equips" extra fills the selection at start; tapping an item adds it once, and removing a
 * view takes its item out of the same list. Saving returns that list as "equips" together with the
 * unchanged "type" extra, so the caller knows which of its lists to replace. Types and items come
 * from SettingDataUtil's equip type list, and the first type's items are shown at start.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.EquipType;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.view.ActiveEquipDelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加/修改活动装备信息
 * 
 */
public class AddActiveEquipInfoActivity extends BaseBackImageActivity {
	private ListView typeListView;
	private ListView equipListView;
	private LinearLayout equipLayout;
	private ArrayList<SettingData> equipList;
	private int type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null when the caller sends no list; it is then created on the first item tap.
		equipList = getIntent().getParcelableArrayListExtra("equips");
		type = getIntent().getIntExtra("type", 1);
		setContentView(R.layout.activity_add_active_equip_info);
		initView();
		// The selection views are added after initView, because addEquipView needs equipLayout to
		// exist.
		if(equipList != null ){
			for(int i=0;i<equipList.size();i++){
				SettingData settingData = equipList.get(i);
				addEquipView(settingData);
			}
		}
		
	}

	private void initView() {
		initBackView();
		titleText.setText("装备选择");
		rightButton.setImageResource(R.drawable.top_save_ic);
		equipLayout = (LinearLayout) findViewById(R.id.equip_layout);
		typeListView = (ListView) findViewById(R.id.type_list);
		equipListView = (ListView) findViewById(R.id.equip_list);
		typeListView.setDividerHeight(0);
		typeListView.setSelector(R.drawable.list_selector_trans);
		equipListView.setDividerHeight(0);
		equipListView.setSelector(R.drawable.list_selector_trans);
		rightButton.setOnClickListener(buttonOnClickListener);
		List<String> listType = new ArrayList<String>();
		List<String> listEquip = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			listType.add("类型" + NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(i));
			listEquip.add("装备" + NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(i));
		}
		SettingDataUtil settingDataUtil = SettingDataUtil.getInstance(this);
		EquipTypeAdapter typeAdapter = new EquipTypeAdapter(this,settingDataUtil.getEquipTypeList());
		// The first type's items are shown at start, which requires the type list to contain at
		// least one entry; an empty list makes get(0) throw.
		EquipAdapter equipAdapter = new EquipAdapter(this,settingDataUtil.getEquipTypeList().get(0).array);
		typeListView.setAdapter(typeAdapter);
		equipListView.setAdapter(equipAdapter);
		
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Stores the tapped row as selected and redraws the type list so the highlight
				// moves. The item list is then swapped for the tapped type's items.
				EquipType equipType = (EquipType) parent.getItemAtPosition(position);
				((EquipTypeAdapter)parent.getAdapter()).selectPositon = position;
				((EquipTypeAdapter)parent.getAdapter()).notifyDataSetChanged();
				equipListView.setAdapter(new EquipAdapter(AddActiveEquipInfoActivity.this,equipType.array));
			}
		});
		equipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				SettingData settingData = (SettingData) parent.getItemAtPosition(position);
				if(equipList == null){
					equipList = new ArrayList<SettingData>();
				}
				// Duplicates are detected with equals, so whether an item that arrived through the
				// intent matches a tapped one depends on how SettingData defines equality.
				if(!equipList.contains(settingData)){
					addEquipView(settingData);
					equipList.add(settingData);
				}
			}
		});
	}

	/**
	 * Adds one removable view for the item and links it to equipLayout. Its remove callback drops
	 * the same item from equipList, keeping the list in step with the views.
	 */
	private void addEquipView(SettingData settingData) {
		final ActiveEquipDelView labelDelView = new ActiveEquipDelView(this);
		labelDelView.initData(settingData);
		equipLayout.addView(labelDelView);
		labelDelView.setParentView(equipLayout);
		labelDelView.setOnViewRemoveListener(new ViewRemoveListener() {
			public void onViewRemove() {
				equipList.remove(settingData);
			}
		});
	}
	
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.right_button:
				intent = new Intent();
				// Returns the selection in the order the items were added; type is passed back
				// exactly as it was received.
				intent.putExtra("equips", equipList);
				intent.putExtra("type",type);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	};
	/**
	 * Highlights the row at selectPositon in green. Because selectPositon starts at 0, the first
	 * type is highlighted, matching the item list shown at start.
	 */
	class EquipTypeAdapter extends SimpleBaseAdapter<EquipType> {
		private LayoutInflater inflater;
		public int selectPositon;

		public EquipTypeAdapter(Activity context, List<EquipType> list) {
			super(context, list);
			inflater = LayoutInflater.from(context);
		}

		final class ViewHolder {
			CheckedTextView nameText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EquipType equipType = list.get(position);
			ViewHolder holder;
			// Views without a holder tag are inflated again instead of being reused.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_equip_type, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.nameText = (CheckedTextView) convertView.findViewById(R.id.name_text);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameText.setText(equipType.name);
			if(position == selectPositon){
				holder.nameText.setBackgroundResource(R.color.green);
			}else{
				holder.nameText.setBackgroundResource(R.color.transparent);
				// Unchecking is only done for rows that are not selected; the selected row keeps
				// whatever checked state it already had.
				holder.nameText.setChecked(false);
			}
			return convertView;
		}
	}
	/**
	 * Lists the items of one type by name only; tapping a row is handled by the listener set in
	 * initView.
	 */
	class EquipAdapter extends SimpleBaseAdapter<SettingData> {
		private LayoutInflater inflater;

		public EquipAdapter(Activity context, List<SettingData> list) {
			super(context, list);
			inflater = LayoutInflater.from(context);
		}

		final class ViewHolder {
			TextView nameText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingData settingData = list.get(position);
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_equip, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameText.setText(settingData.name);
			return convertView;
		}
	}

}
