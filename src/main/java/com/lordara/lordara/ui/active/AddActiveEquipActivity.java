/*
 * Edits an activity's equipment advice as two lists: a required list and an optional list, each
 * shown in its own grid. On create, an ActiveEquip passed as the "equip" extra is turned into
 * these lists by splitting its comma-separated ids and looking each id up in SettingDataUtil's
 * equip map. Each add button sends its list to AddActiveEquipInfoActivity with a type of 1
 * (required) or 2 (optional), and onActivityResult uses the echoed type to pick which list and
 * grid to replace. The save button joins each list's ids back into comma-separated strings, stores
 * the description and returns the ActiveEquip as the "equip" result.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.model.ActiveEquip;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 添加活动装备建议
 * 
 */
public class AddActiveEquipActivity extends BaseBackImageActivity  {
	private ImageView addMustButton;
	private ImageView addOptionalButton;
	private GridView mustGrid;
	private GridView optionalGrid;
	private ArrayList<SettingData> mustEquips = new ArrayList<SettingData>();
	private ArrayList<SettingData> optionalEquips = new ArrayList<SettingData>();
	private ActiveEquip equip;
	private EditText descriptionEdit;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null when the caller passes no equipment; the grids then stay without adapters
		// until a list comes back, and saving builds a new ActiveEquip.
		equip = getIntent().getParcelableExtra("equip");
		// The layout must be set before initView, because initView looks up every view in it.
		setContentView(R.layout.activity_add_active_equip);
		initView();
		if(equip != null){
			SettingDataUtil settingDataUtil = SettingDataUtil.getInstance(this);
			Map<String,SettingData> equipMap = settingDataUtil.getEquipMap();
			// Empty pieces and ids missing from the equip map are skipped. For example, "3,,9"
			// with no entry for 9 yields only the item for 3, and an empty string yields no items
			// at all.
			String[] mustArray = equip.equip_must.split(",");
			String[] optionalArray = equip.equip_optional.split(",");
			for(int i=0;i<mustArray.length;i++){
				if(!TextUtils.isEmpty(mustArray[i]) && equipMap.get(mustArray[i]) != null){
					mustEquips.add(equipMap.get(mustArray[i]));
				}
			}
			for(int i=0;i<optionalArray.length;i++){
				if(!TextUtils.isEmpty(optionalArray[i]) && equipMap.get(optionalArray[i]) != null){
					optionalEquips.add(equipMap.get(optionalArray[i]));
				}
			}
			mustGrid.setAdapter(new EquipAdapter(this, mustEquips));
			optionalGrid.setAdapter(new EquipAdapter(this, optionalEquips));
			descriptionEdit.setText(equip.description);
		}
	}
	private void initView() {
		initBackView();
		titleText.setText("装备建议");
		rightButton.setImageResource(R.drawable.top_save_ic);
		addMustButton = (ImageView) findViewById(R.id.add_must_button);
		addOptionalButton = (ImageView) findViewById(R.id.add_optional_button);
		mustGrid = (GridView) findViewById(R.id.must_grid);
		optionalGrid = (GridView) findViewById(R.id.optional_grid);
		descriptionEdit = (EditText) findViewById(R.id.description_edit);
		addMustButton.setOnClickListener(buttonOnClickListener);
		addOptionalButton.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are ignored unless the picker finished with RESULT_OK for the equipment request
		// code.
		if (resultCode == RESULT_OK && requestCode == Constants.CODE_ADD_EQUIP) {
			if (data != null) {
				ArrayList<SettingData> equips = data.getParcelableArrayListExtra("equips");
				// If the type is missing it defaults to 1, so the result goes to the required
				// list; any value other than 1 goes to the optional list.
				int type = data.getIntExtra("type", 1);
				if(type == 1){
					// The returned list replaces the field as a whole, so a new adapter is built
					// over it rather than the old one being refreshed.
					mustEquips = equips;
					mustGrid.setAdapter(new EquipAdapter(this, mustEquips));
				}else{
					optionalEquips = equips;
					optionalGrid.setAdapter(new EquipAdapter(this, optionalEquips));
				}
			}
		}
	}
	
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.add_must_button:
				intent = new Intent(AddActiveEquipActivity.this,AddActiveEquipInfoActivity.class);
				// The current list is sent along so the picker opens with these items already
				// selected.
				intent.putParcelableArrayListExtra("equips", mustEquips);
				intent.putExtra("type", 1);
				startActivityForResult(intent, Constants.CODE_ADD_EQUIP);
				break;
			case R.id.add_optional_button:
				intent = new Intent(AddActiveEquipActivity.this,AddActiveEquipInfoActivity.class);
				intent.putParcelableArrayListExtra("equips", optionalEquips);
				intent.putExtra("type", 2);
				startActivityForResult(intent, Constants.CODE_ADD_EQUIP);
				break;
			case R.id.right_button:
				intent = new Intent();
				// Editing an existing ActiveEquip changes that same object, which is then returned
				// as the result.
				if(equip == null)
					equip = new ActiveEquip();
				List<String> mustList = new ArrayList<String>();
				List<String> optionalList = new ArrayList<String>();
				for(int i=0;i<mustEquips.size();i++){
					// Each numeric id is turned into a string so both lists can be joined into the
					// comma-separated form that onCreate splits again.
					mustList.add(mustEquips.get(i).id+"");
				}
				for(int i=0;i<optionalEquips.size();i++){
					optionalList.add(optionalEquips.get(i).id+"");
				}
				equip.equip_must = StringUtils.listToString(mustList,",");
				equip.equip_optional = StringUtils.listToString(optionalList,",");
				// The description from the text box always replaces the stored one, even when it
				// is empty.
				equip.description = descriptionEdit.getText().toString();
				intent.putExtra("equip", equip);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	};

	/**
	 * Shows each SettingData as its name plus an icon loaded through ImageCacheUtil. A ViewHolder
	 * is kept in the tag of recycled views so they are not looked up again.
	 */
	class EquipAdapter extends SimpleBaseAdapter<SettingData> {
		public EquipAdapter(Activity context, List<SettingData> list) {
			super(context, list);
		}

		final class ViewHolder {
			TextView nameText;
			ImageView iconImage;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingData sd = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_active_equip_view, null);
				holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
				holder.iconImage = (ImageView) convertView.findViewById(R.id.icon_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameText.setText(sd.name);
			ImageCacheUtil.bindImage(mActivity, holder.iconImage, sd.icon);
			return convertView;
		}
	}

}
