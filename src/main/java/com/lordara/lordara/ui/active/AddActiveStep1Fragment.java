/*
 * First step of publishing an activity: it edits the Active object that the host activity hands
 * out in onAttach, where the host must implement AddActiveListener. onActivityCreated finds the
 * views, builds selectable chips for traffic, tags and strength from SettingDataUtil's lists,
 * fills the fields from pubActive and wires the listeners, in that order. Save copies the fields
 * leniently into pubActive, stores the host's draft through ACacheUtil and finishes the host with
 * RESULT_OK. Next validates every field and, on success, writes them and calls forwardStep. The
 * cover image goes from the photo picker, through a 4:3 crop, into acpu.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.crop.Crop;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.flowlayout.FlowLayout;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;
import com.lordara.lordara.view.SettingImageView;
import com.lordara.lordara.view.SettingTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddActiveStep1Fragment extends BaseFragment {
	private TextView titleText, saveButton, nextButton;
	private ImageButton leftButton;
	private EditText titleEdit;
	private EditText subTitleEdit;
	private EditText costEdit;
	private EditText childCostEdit;
	private EditText childCostDesEdit;
	private EditText numEdit;
	private EditText contactEdit;
	private FlowLayout trafficLayout;
	private FlowLayout tagLayout;
	private FlowLayout strengthLayout;

	private ImageView activeImage;
	private CheckBox childTypeBox;
	private LinearLayout priceLabelLayout;

	/**
	 * Selected ids held as strings. The click handlers only add while fewer than three are held,
	 * but ids loaded from the saved att string are not capped.
	 */
	private List<String> selTrafficList = new ArrayList<String>();
	private List<String> selTagList = new ArrayList<String>();

	/**
	 * Set in onAttach from the host's getActive, so it is ready before onActivityCreated reads it;
	 * every field write in this fragment goes to this object.
	 */
	Active pubActive;

	public static AddActiveStep1Fragment getInstance() {
		AddActiveStep1Fragment fragment = new AddActiveStep1Fragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_active_step1, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initSettingDataView();
		initData();
		initListener();
	}

	@Override
	protected View getLoadingTargetView() {
		return null;
	}

	public void initView() {
		leftButton = (ImageButton) mainView.findViewById(R.id.left_button);
		titleText = (TextView) mainView.findViewById(R.id.title_text);
		titleText.setText("活动基本信息");
		activeImage = (ImageView) mainView.findViewById(R.id.active_image);
		titleEdit = (EditText) mainView.findViewById(R.id.active_title_edit);
		subTitleEdit = (EditText) mainView.findViewById(R.id.active_subtitle_edit);
		costEdit = (EditText) mainView.findViewById(R.id.active_cost_edit);
		childCostEdit = (EditText) mainView.findViewById(R.id.active_child_cost_edit);
		childCostDesEdit = (EditText) mainView.findViewById(R.id.active_child_cost_des_edit);
		childTypeBox = (CheckBox) mainView.findViewById(R.id.active_child_cost_type_button);
		priceLabelLayout = (LinearLayout) mainView.findViewById(R.id.active_price_label_layout);
		numEdit = (EditText) mainView.findViewById(R.id.active_num_edit);
		contactEdit = (EditText) mainView.findViewById(R.id.active_contact_edit);
		trafficLayout = (FlowLayout) mainView.findViewById(R.id.traffic_layout);
		tagLayout = (FlowLayout) mainView.findViewById(R.id.tag_layout);
		strengthLayout = (FlowLayout) mainView.findViewById(R.id.strength_layout);

		saveButton = (TextView) mainView.findViewById(R.id.save_button);
		nextButton = (TextView) mainView.findViewById(R.id.next_button);
	}

	private void initSettingDataView() {
		SettingDataUtil settingDataUtil = SettingDataUtil.getInstance(mActivity);
		List<SettingData> trafficList = settingDataUtil.getTrafficList();
		List<SettingData> tagList = settingDataUtil.getTagList();
		List<SettingData> strengthList = settingDataUtil.getStrengthList();

		// att holds comma-separated ids; splitting "2,5" gives ["2","5"], and each chip is matched
		// by comparing those strings with ""+id.
		if (!TextUtils.isEmpty(pubActive.att)) {
			selTrafficList.addAll(Arrays.asList(pubActive.att.split(",")));
		}
		for (int i = 0; i < trafficList.size(); i++) {
			final SettingData settingData = trafficList.get(i);
			final SettingImageView settingDataView = new SettingImageView(mActivity);
			settingDataView.initData(settingData);
			trafficLayout.addView(settingDataView);
			if (selTrafficList.contains("" + settingData.id)) {
				settingDataView.setChecked(true);
			}
			settingDataView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a checked chip removes its id and unchecks it. Tapping an unchecked
					// chip while three are held only shows a message, and the chip stays
					// unchecked.
					if (settingDataView.isChecked()) {
						selTrafficList.remove("" + settingData.id);
						settingDataView.setChecked(false);
					} else {
						if (selTrafficList.size() >= 3) {
							AppUtils.showMsgCenter(mActivity, "最多选择3种交通方式");
						} else {
							selTrafficList.add("" + settingData.id);
							settingDataView.setChecked(true);
						}
					}
				}
			});
		}

		// acts is parsed and matched the same way as att, with its own limit of three in the click
		// handler.
		if (!TextUtils.isEmpty(pubActive.acts)) {
			selTagList.addAll(Arrays.asList(pubActive.acts.split(",")));
		}
		for (int i = 0; i < tagList.size(); i++) {
			final SettingData settingData = tagList.get(i);
			final SettingImageView settingDataView = new SettingImageView(mActivity);
			settingDataView.initData(settingData);
			tagLayout.addView(settingDataView);
			if (selTagList.contains(settingData.id + "")) {
				settingDataView.setChecked(true);
			}
			settingDataView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (settingDataView.isChecked()) {
						selTagList.remove("" + settingData.id);
						settingDataView.setChecked(false);
					} else {
						if (selTagList.size() >= 3) {
							AppUtils.showMsgCenter(mActivity, "最多选择3种活动类型");
						} else {
							selTagList.add("" + settingData.id);
							settingDataView.setChecked(true);
						}
					}
				}
			});
		}

		// Strength is a single choice stored straight in pubActive.acit, not in a list.
		for (int i = 0; i < strengthList.size(); i++) {
			final SettingData settingData = strengthList.get(i);
			final SettingTextView settingDataView = new SettingTextView(mActivity);
			settingDataView.initData(settingData);
			strengthLayout.addView(settingDataView);
			if (pubActive.acit == settingData.id) {
				settingDataView.setChecked(true);
			}
			settingDataView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Radio-like behaviour: every chip is unchecked, then only the tapped one is
					// checked. The cast means strengthLayout must hold only SettingTextView
					// children.
					for (int j = 0; j < strengthLayout.getChildCount(); j++) {
						SettingTextView selImageView = (SettingTextView) strengthLayout.getChildAt(j);
						selImageView.setChecked(false);
					}
					pubActive.acit = settingData.id;
					settingDataView.setChecked(true);
				}
			});
		}
	}

	private void initData() {
		titleEdit.setText(pubActive.acn);
		subTitleEdit.setText(pubActive.sub_title);
		contactEdit.setText(pubActive.contact);
		// A value of 0 or less counts as unset, so the field stays empty and shows its hint.
		if (pubActive.acel > 0) {
			numEdit.setText(pubActive.acel + "");
		}
		if (pubActive.accs > 0) {
			costEdit.setText(pubActive.accs + "");
		}
		ImageCacheUtil.bindImage(mActivity, activeImage, pubActive.acpu);
		// A positive child cost opens the child section already checked; otherwise the section
		// keeps the state the layout gives it.
		if (pubActive.child_cost > 0) {
			childTypeBox.setChecked(true);
			mainView.findViewById(R.id.child_cost_layout).setVisibility(View.VISIBLE);
			childCostEdit.setEnabled(true);
			childCostEdit.setText(pubActive.child_cost + "");
			childCostDesEdit.setText(pubActive.child_des);
		}
	}

	private void initListener() {
		childTypeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking only hides the section and disables the field; the typed child cost
				// and description stay in the views.
				if (isChecked) {
					mainView.findViewById(R.id.child_cost_layout).setVisibility(View.VISIBLE);
					childCostEdit.setEnabled(true);
				} else {
					mainView.findViewById(R.id.child_cost_layout).setVisibility(View.GONE);
					childCostEdit.setEnabled(false);
				}
			}
		});

		View.OnClickListener onclickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.active_image:
					PhotoPickerIntent intent = new PhotoPickerIntent(mActivity);
					intent.setPhotoCount(1);
					intent.setShowCamera(true);
					// Started from the fragment, so the picked photo comes back to this fragment's
					// onActivityResult under CODE_ALBUM.
					startActivityForResult(intent, Constants.CODE_ALBUM);
					break;
				case R.id.left_button:
					showExitDialog();
					break;
				case R.id.save_button:
					saveDraft();
					break;
				case R.id.next_button:
					stepNext();
					break;
				}
			}
		};
		leftButton.setOnClickListener(onclickListener);
		saveButton.setOnClickListener(onclickListener);
		nextButton.setOnClickListener(onclickListener);
		activeImage.setOnClickListener(onclickListener);
	}

	private void saveDraft() {
		showProgressDialog("保存中...");
		ActiveDraft activeDraft = activeListener.getActiveDraft();
		// The draft is stamped with the current time in epoch milliseconds before it is stored.
		activeDraft.draftTime = System.currentTimeMillis();
		pubActive.acn = titleEdit.getText().toString();
		pubActive.sub_title = subTitleEdit.getText().toString();
		pubActive.contact = contactEdit.getText().toString();
		String num = numEdit.getText().toString();
		String cost = costEdit.getText().toString();
		String childCost = childCostEdit.getText().toString();
		String childCostDes = childCostDesEdit.getText().toString();
		// Each parse has its own try, so a bad number keeps only its own field's old value. For
		// example, if num is "" then only acel keeps its old value.
		try {
			pubActive.acel = Integer.valueOf(num);
		} catch (NumberFormatException e) {
			// incomplete numbers are allowed in a draft
		}
		try {
			pubActive.accs = Integer.valueOf(cost);
		} catch (NumberFormatException e) {
			// incomplete numbers are allowed in a draft
		}
		// Only parsed when the box is checked; unchecked, child_cost and child_des keep their
		// earlier values. child_des is set before the parse, so it is kept even when the cost
		// fails to parse.
		try {
			if (childTypeBox.isChecked()) {
				pubActive.child_des = childCostDes;
				pubActive.child_cost = Integer.valueOf(childCost);
				childCostEdit.setEnabled(true);
			}
		} catch (NumberFormatException e) {
			// incomplete numbers are allowed in a draft
		}
		// Stored comma-separated, the form that initSettingDataView splits when the draft is
		// reopened.
		pubActive.att = StringUtils.listToString(selTrafficList, ",");
		pubActive.acts = StringUtils.listToString(selTagList, ",");
		// The draft is stored before the result is set, then the host activity is finished with
		// the draft attached, so this screen closes after every save.
		ACacheUtil.getInstance().saveActiveDraft(activeDraft);
		dismissProgressDialog();
		Intent data = new Intent();
		data.putExtra("activeDraft", activeDraft);
		mActivity.setResult(Activity.RESULT_OK, data);
		mActivity.finish();
	}

	private void stepNext() {
		pubActive.acn = titleEdit.getText().toString();
		pubActive.sub_title = subTitleEdit.getText().toString();
		pubActive.contact = contactEdit.getText().toString();
		String num = numEdit.getText().toString();
		String cost = costEdit.getText().toString();
		String childCost = childCostEdit.getText().toString();
		String childCostDes = childCostDesEdit.getText().toString();

		// Checks run in this order and only the first failure is shown; on any failure nothing is
		// parsed and the step does not advance.
		if (TextUtils.isEmpty(pubActive.acpu)) {
			AppUtils.showMsgCenter(mActivity, "活动封面图片不能为空");
		} else if (TextUtils.isEmpty(pubActive.acn)) {
			AppUtils.showMsgCenter(mActivity, "活动标题不能为空");
		} else if (pubActive.acn.length() > 15) {
			AppUtils.showMsgCenter(mActivity, "活动标题最多15个字");
		} else if (TextUtils.isEmpty(pubActive.sub_title)) {
			AppUtils.showMsgCenter(mActivity, "活动副标题不能为空");
		} else if (TextUtils.isEmpty(pubActive.contact)) {
			AppUtils.showMsgCenter(mActivity, "联系方式不能为空");
		} else if (TextUtils.isEmpty(num)) {
			AppUtils.showMsgCenter(mActivity, "活动人数不能为空");
		} else if (TextUtils.isEmpty(cost)) {
			AppUtils.showMsgCenter(mActivity, "活动价格不能为空");
		} else if (childTypeBox.isChecked() && TextUtils.isEmpty(childCost)) {
			AppUtils.showMsgCenter(mActivity, "儿童价格不能为空");
		} else if (selTrafficList.size() <= 0) {
			AppUtils.showMsgCenter(mActivity, "交通方式不能为空");
		} else if (selTagList.size() <= 0) {
			AppUtils.showMsgCenter(mActivity, "活动类型不能为空");
		} else if (pubActive.acit <= 0) {
			AppUtils.showMsgCenter(mActivity, "活动强度不能为空");
		} else {
			// Reached only after num and cost were found non-empty.
			pubActive.acel = Integer.valueOf(num);
			pubActive.accs = Integer.valueOf(cost);
			if (childTypeBox.isChecked()) {
				pubActive.child_cost = Integer.valueOf(childCost);
				pubActive.child_des = childCostDes;
			} else {
				// Unchecked at this step clears the child price to 0 and the description to null,
				// so a reopened draft shows the child section collapsed.
				pubActive.child_cost = 0;
				pubActive.child_des = null;
			}
			pubActive.att = StringUtils.listToString(selTrafficList, ",");
			pubActive.acts = StringUtils.listToString(selTagList, ",");
			// The host moves on to the next step; the keyboard is then closed.
			activeListener.forwardStep();
			closeInput();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// The crop's output Uri is reduced to a file path, and that path is what the Next
			// check on acpu relies on.
			case Crop.REQUEST_CROP:
				Uri zoomOutput = Crop.getOutput(data);
				pubActive.acpu = zoomOutput.getPath();
				ImageCacheUtil.bindImage(mActivity, activeImage, pubActive.acpu);
				break;
			case Constants.CODE_ALBUM:
				// The picker returns its paths under "SELECTED_PHOTOS"; only the first is used,
				// matching the photo count of 1 set when it was opened.
				List<String> selPhotoList = null;
				if (data != null) {
					selPhotoList = data.getStringArrayListExtra("SELECTED_PHOTOS");
				}
				if (selPhotoList != null && selPhotoList.size() > 0) {
					String selPhotoPath = selPhotoList.get(0);
					Uri source = Uri.fromFile(new File(selPhotoPath));
					// Each crop writes a new file in the draft directory named by the current time
					// in milliseconds, e.g. "1700000000000.jpg", so earlier cover files are not
					// overwritten.
					File desFile = new File(FileUtil.getDraftDir().getAbsolutePath(), System.currentTimeMillis() + ".jpg");
					Uri destination = Uri.fromFile(desFile);
					Crop.of(source, destination).withAspect(4, 3).start(mActivity);
				}
				break;
			}
		}
	}

	protected void showExitDialog() {
		// Only the positive button finishes the host; any other button just closes the dialog.
		// Nothing is saved on exit.
		DialogImpl.getInstance().showDialog(mActivity, null, "确定退出发布", new DialogCallBack() {
			@Override
			public void onClick(int what) {
				switch (what) {
				case DialogInterface.BUTTON_POSITIVE:
					mActivity.finish();
					break;
				}
			}
		});
	}

	private AddActiveListener activeListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not implement AddActiveListener, so
		// every host of this fragment must implement it.
		activeListener = (AddActiveListener) activity;
		pubActive = activeListener.getActive();
	}
	
}
