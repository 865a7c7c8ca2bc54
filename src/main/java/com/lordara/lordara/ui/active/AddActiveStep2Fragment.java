/*
 * Second step of creating an activity: it gathers the photos, scenic spots, day-by-day schedule,
 * equipment advice, costs, refund notes and other notes into the Active object that the host
 * activity supplies in onAttach. Each section row opens an editor activity for a result and passes
 * it the current value. onActivityResult writes the returned value back onto pubActive. Photos are
 * the exception: they stay in selectedPhotos until save or next joins them into pic_urls. Save
 * stores the draft through ACacheUtil and finishes the host. Next runs the section checks in a
 * fixed order, then calls the listener's forwardStep.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.model.ActiveLine;
import com.lordara.lordara.model.ActiveScheduleDay;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.WebViewActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AddActiveStep2Fragment extends BaseFragment {
	private View scenicView;
	private View picView;
	private View scheduleView;
	private View equipView;
	private View costView;
	private View refundView;
	private View otherView;
	private View responsibilityView;
	private ImageButton leftButton;
	private TextView titleText;
	private TextView saveButton;
	private TextView nextButton;
	private TextView agreeText;
	private CheckBox agreeBox;
	private AddActiveListener activeListener;
	/**
	 * Set in onAttach from the host's getActive(). Every editor result is written directly onto
	 * this reference, and initData reads it, so onAttach must run first.
	 */
	private Active pubActive;
	/**
	 * Null until initData finds saved pic_urls or the photo editor returns a list. It is joined
	 * into pic_urls only on save or next.
	 */
	private ArrayList<String> selectedPhotos;
	public static AddActiveStep2Fragment getInstance() {
		AddActiveStep2Fragment addActiveFragment = new AddActiveStep2Fragment();
		return addActiveFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_active_step2, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onAttach, so pubActive is already available when initData splits its
		// pic_urls.
		initView();
		initData();
	}

	@Override
	protected View getLoadingTargetView() {
		return null;
	}

	public void initView() {
		leftButton = (ImageButton) mainView.findViewById(R.id.left_button);
		titleText = (TextView) mainView.findViewById(R.id.title_text);
		titleText.setText("活动详情");
		picView = mainView.findViewById(R.id.pics_layout);
		scenicView = mainView.findViewById(R.id.scenic_layout);
		scheduleView = mainView.findViewById(R.id.schedule_layout);
		equipView = mainView.findViewById(R.id.equip_layout);
		costView = mainView.findViewById(R.id.cost_layout);
		refundView = mainView.findViewById(R.id.refund_layout);
		otherView = mainView.findViewById(R.id.other_layout);
		responsibilityView = mainView.findViewById(R.id.responsibility_layout);
		saveButton = (TextView) mainView.findViewById(R.id.save_button);
		nextButton = (TextView) mainView.findViewById(R.id.next_button);
		agreeText = (TextView) mainView.findViewById(R.id.agree_text);
		agreeBox = (CheckBox) mainView.findViewById(R.id.agree_box);

		picView.setOnClickListener(onclickListener);
		scenicView.setOnClickListener(onclickListener);
		scheduleView.setOnClickListener(onclickListener);
		equipView.setOnClickListener(onclickListener);
		costView.setOnClickListener(onclickListener);
		refundView.setOnClickListener(onclickListener);
		otherView.setOnClickListener(onclickListener);
		responsibilityView.setOnClickListener(onclickListener);
		leftButton.setOnClickListener(onclickListener);
		saveButton.setOnClickListener(onclickListener);
		nextButton.setOnClickListener(onclickListener);
		agreeText.setOnClickListener(onclickListener);
	}

	/**
	 * A single listener serves every clickable view and dispatches on the view id.
	 */
	View.OnClickListener onclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_button:
				activeListener.backStep();
				break;
			case R.id.pics_layout:
				// 活动图集
				Intent picsIntent = new Intent(mActivity, AddActivePhotoActivity.class);
				// May pass null on the first visit, when no photos exist yet.
				picsIntent.putStringArrayListExtra("photos", selectedPhotos);
				startActivityForResult(picsIntent, Constants.CODE_PHOTOS);
				break;
			case R.id.scenic_layout:
				// 活动景点
				Intent scenicIntent = new Intent(mActivity, AddActiveScenicActivity.class);
				scenicIntent.putParcelableArrayListExtra("scenics", pubActive.scenic_info);
				startActivityForResult(scenicIntent, Constants.CODE_SCENICS);
				break;
			case R.id.schedule_layout:
				// 活动行程
				Intent scheduleIntent = new Intent(mActivity, AddActiveScheduleActivity.class);
				// The line's schedule field is used as the number of days in the trip.
				ActiveLine line = activeListener.getActive().line_info;
				// The day list is built only on the first visit. For example, schedule = 3 gives
				// days with day_th 1, 2 and 3 and nothing filled in. Later visits reuse the
				// existing list unchanged.
				if(pubActive.schedule_info == null) {
					pubActive.schedule_info = new ArrayList<ActiveScheduleDay>();
					for(int i=0;i<line.schedule;i++) {
						ActiveScheduleDay asd = new ActiveScheduleDay();
						asd.day_th = i+1;
						pubActive.schedule_info.add(asd);
					}
				}
				
				scheduleIntent.putParcelableArrayListExtra("schedules", pubActive.schedule_info);
				scheduleIntent.putExtra("line",line);
				startActivityForResult(scheduleIntent, Constants.CODE_SCHEDULES);
				break;
			case R.id.equip_layout:
				// 活动设备装备建议
				Intent equipIntent = new Intent(mActivity, AddActiveEquipActivity.class);
				equipIntent.putExtra("equip", pubActive.equip_info);
				startActivityForResult(equipIntent, Constants.CODE_EQUIP);
				break;
			case R.id.cost_layout:
				// 活动费用说明
				Intent costIntent = new Intent(mActivity, AddActiveCostActivity.class);
				costIntent.putParcelableArrayListExtra("costs", pubActive.cost_info);
				startActivityForResult(costIntent, Constants.CODE_COSTS);
				break;
			case R.id.refund_layout:
				// 活动退改说明
				Intent refundIntent = new Intent(mActivity, ActiveEditActivity.class);
				refundIntent.putExtra("title", "退改说明");
				refundIntent.putExtra("value", pubActive.cancel_info);
				startActivityForResult(refundIntent, Constants.CODE_EDIT);
				break;
			case R.id.other_layout:
				// 活动其他说明
				Intent otherIntent = new Intent(mActivity, ActiveEditActivity.class);
				otherIntent.putExtra("title", "其他说明");
				otherIntent.putExtra("value", pubActive.other_info);
				startActivityForResult(otherIntent, Constants.CODE_EDIT);
				break;
			case R.id.save_button:
				saveDraft();
				break;
			case R.id.next_button:
				stepNext();
				break;
			case R.id.agree_text:
				Intent intent = new Intent(mActivity, WebViewActivity.class);
				intent.putExtra("url", "http://text.trailhub.example/app_activitydeal.html");
				intent.putExtra("title", "活动协议");
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	private void initData() {
		// pic_urls is a comma-separated string, so "a,b" becomes [a, b]. A null or empty value
		// leaves selectedPhotos null.
		if (!TextUtils.isEmpty(pubActive.pic_urls)) {
			selectedPhotos = new ArrayList<String>();
			selectedPhotos.addAll(Arrays.asList(pubActive.pic_urls.split(",")));
		}
	}

	/**
	 * Saving skips every validation step: it writes the photos back, stamps draftTime, caches the
	 * draft, returns it as RESULT_OK and closes the host activity.
	 */
	private void saveDraft() {
		pubActive.pic_urls = StringUtils.listToString(selectedPhotos, ",");
		ActiveDraft activeDraft = activeListener.getActiveDraft();
		activeDraft.draftTime = System.currentTimeMillis();
		ACacheUtil.getInstance().saveActiveDraft(activeDraft);
		Intent intent = new Intent();
		intent.putExtra("activeDraft", activeDraft);
		mActivity.setResult(Activity.RESULT_OK, intent);
		mActivity.finish();
	}

	/**
	 * The checks run in order, and the first failure shows a centred message and stops. The order
	 * is photos, scenic spots, schedule, each schedule day, equipment, costs, refund notes, other
	 * notes, then the agreement checkbox.
	 */
	private void stepNext() {
		if (selectedPhotos == null || selectedPhotos.size() <= 0) {
			AppUtils.showMsgCenter(mActivity, "活动图集不能为空");
			return;
		}
		if (pubActive.scenic_info == null || pubActive.scenic_info.size() <= 0) {
			AppUtils.showMsgCenter(mActivity, "景点介绍不能为空");
			return;
		}
		if (pubActive.schedule_info == null) {
			AppUtils.showMsgCenter(mActivity, "行程安排不能为空");
			return;
		}
		if (pubActive.schedule_info != null) {
			for (int i = 0; i < pubActive.schedule_info.size(); i++) {
				ActiveScheduleDay day = pubActive.schedule_info.get(i);
				// A day with no duration entries blocks the step. Index i + 1 gives the day
				// number, so a missing second day is reported with the simplified Chinese numeral
				// for 2.
				if (day.duration_info == null || day.duration_info.size() == 0) {
					AppUtils.showMsgCenter(mActivity, "行程安排第" + NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(i + 1) + "天不能为空");
					return;
				}
			}
		}
			if (pubActive.equip_info == null) {
				AppUtils.showMsgCenter(mActivity, "装备建议不能为空");
				return;
			}
			// The refund, other-notes and agreement checks happen only once costs are present. An
			// empty or null cost list goes straight to the cost message.
			if (pubActive.cost_info != null && pubActive.cost_info.size() > 0) {
				if (TextUtils.isEmpty(pubActive.cancel_info)) {
					AppUtils.showMsgCenter(mActivity, "退改说明不能为空");
					return;
				}
				if (TextUtils.isEmpty(pubActive.other_info)) {
					AppUtils.showMsgCenter(mActivity, "其他说明不能为空");
					return;
				}
				if (!agreeBox.isChecked()) {
					AppUtils.showMsgCenter(mActivity, "请先同意免责协议");
					return;
				}
			} else {
				AppUtils.showMsgCenter(mActivity, "费用说明不能为空");
				return;
			}
		// pic_urls is updated only after every check passes, and then control moves to the next
		// step.
		pubActive.pic_urls = StringUtils.listToString(selectedPhotos, ",");
		activeListener.forwardStep();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so the previous values stay in place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_PHOTOS:
				if (data != null) {
					// The result key "SELECTED_PHOTOS" differs from the "photos" key used to
					// launch the editor.
					selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
				}
				break;
			case Constants.CODE_SCENICS:
				if (data != null) {
					pubActive.scenic_info = data.getParcelableArrayListExtra("scenics");
				}
				break;
			case Constants.CODE_SCHEDULES:
				if (data != null) {
					pubActive.schedule_info = data.getParcelableArrayListExtra("schedules");
				}
				break;
			case Constants.CODE_EQUIP:
				if (data != null) {
					pubActive.equip_info = data.getParcelableExtra("equip");
				}
				break;
			case Constants.CODE_COSTS:
				if (data != null) {
					pubActive.cost_info = data.getParcelableArrayListExtra("costs");
				}
				break;
			case Constants.CODE_EDIT:
				if (data != null) {
					// The title echoed back by the editor decides the target. Only the refund
					// title goes to cancel_info; any other title goes to other_info.
					if (data.getStringExtra("title").equals("退改说明")) {
						pubActive.cancel_info = data.getStringExtra("value");
					} else {
						pubActive.other_info = data.getStringExtra("value");
					}
				}
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement AddActiveListener, or this cast throws when the
		// fragment attaches.
		activeListener = (AddActiveListener) activity;
		pubActive = activeListener.getActive();
	}

}
