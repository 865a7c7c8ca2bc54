/*
 * Third step of creating an activity: it collects the scheduled arrangements and a cancellation
 * deadline onto the ActiveDraft obtained from the host in onAttach. Each arrangement is shown as
 * an ActiveArrangeView inside arrangeLayout, and these views, not the draft, hold the current
 * data. The add button opens AddActiveArrangeActivity with a target position. The result either
 * updates the view at that position or adds a new one. Save and publish both rebuild
 * draft.arrange_info from the child views. Publish then validates and hands the draft to
 * ActivePublishHelper behind a progress dialog.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.view.switchbutton.CheckSwitchButton;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.helper.ActivePublishHelper;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveArrange;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ActiveArrangeView;

import java.util.ArrayList;

public class AddActiveStep3Fragment extends BaseFragment {
	private ImageButton leftButton;
	private TextView titleText;
	private TextView addArrangeButton;
	private TextView saveButton;
	private TextView nextButton;
	private LinearLayout arrangeLayout;
	private View costTypeView;
	private View deadlineView;
	private TextView deadlineText;
	private TextView costTypeText;
	private CheckSwitchButton approveCheckButton;
	private AddActiveListener activeListener;
	private ActiveDraft activeDraft;
	/**
	 * Defaults to "online" and is replaced only by a CODE_PAY result.
	 */
	private String pay = "online";

	public static AddActiveStep3Fragment getInstance() {
		AddActiveStep3Fragment addActiveFragment = new AddActiveStep3Fragment();
		return addActiveFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_active_step3, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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
		titleText.setText("创建排期");
		arrangeLayout = (LinearLayout) mainView.findViewById(R.id.arrange_layout);
		addArrangeButton = (TextView) mainView.findViewById(R.id.add_arrange_button);
		costTypeView = mainView.findViewById(R.id.active_cost_type_layout);
		deadlineView = mainView.findViewById(R.id.active_cancel_deadline_layout);
		deadlineText = (TextView) mainView.findViewById(R.id.active_cancel_deadline_text);
		approveCheckButton = (CheckSwitchButton) mainView.findViewById(R.id.active_approve_toggle);
		costTypeText = (TextView) mainView.findViewById(R.id.active_cost_type_text);
		saveButton = (TextView) mainView.findViewById(R.id.save_button);
		nextButton = (TextView) mainView.findViewById(R.id.next_button);

		addArrangeButton.setOnClickListener(onclickListener);
		deadlineView.setOnClickListener(onclickListener);
		leftButton.setOnClickListener(onclickListener);
		saveButton.setOnClickListener(onclickListener);
		nextButton.setOnClickListener(onclickListener);
		approveCheckButton.setChecked(true);
	}

	View.OnClickListener onclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_button:
				activeListener.backStep();
				break;
			case R.id.add_arrange_button:
				Intent arrangeIntent = new Intent(mActivity, AddActiveArrangeActivity.class);
				// Sending the current child count makes a new arrangement target one past the last
				// view. getChildAt returns null there, so onActivityResult appends a view.
				arrangeIntent.putExtra("position", arrangeLayout.getChildCount());
				// Passes the trip's length in days, taken from the line info, to the arrangement
				// editor.
				arrangeIntent.putExtra("day", activeDraft.draft_info.line_info.schedule);
				startActivityForResult(arrangeIntent, Constants.CODE_ADD_ARRANGE);
				break;
			case R.id.active_cancel_deadline_layout:
				showDayDialog();
				break;
			case R.id.save_button:
				saveDraft();
				break;
			case R.id.next_button:
				createActive();
				break;
			default:
				break;
			}
		}
	};

	private void initData() {
		// A value of 0 or less means no deadline has been chosen, so the label keeps its layout
		// default.
		if (activeDraft.beforeCancelDay > 0) {
			deadlineText.setText(activeDraft.beforeCancelDay + "天");
		}
		if (activeDraft.arrange_info != null) {
			for (int i = 0; i < activeDraft.arrange_info.size(); i++) {
				ActiveArrange arrange = activeDraft.arrange_info.get(i);
				ActiveArrangeView arrangeView = new ActiveArrangeView(mActivity);
				arrangeLayout.addView(arrangeView);
				// The loop index becomes the view's position, which matches its child index in
				// arrangeLayout.
				arrangeView.initData(arrange, i);
			}
		}
	}

	protected void showDayDialog() {
		DialogImpl.getInstance().showItemDialog(mActivity, null, getResources().getStringArray(R.array.line_days), new DialogCallBack() {
			@Override
			public void onClick(int what) {
				// Dialog items are zero-based, so picking the third entry (what = 2) stores 3 days
				// and shows "3天".
				activeDraft.beforeCancelDay = what + 1;
				deadlineText.setText(activeDraft.beforeCancelDay + "天");
			}
		});
	}

	private void saveDraft() {
		// The list is rebuilt from scratch so that it follows the current views in display order.
		activeDraft.arrange_info = new ArrayList<ActiveArrange>();
		for (int i = 0; i < arrangeLayout.getChildCount(); i++) {
			ActiveArrangeView arrangeView = (ActiveArrangeView) arrangeLayout.getChildAt(i);
			activeDraft.arrange_info.add(arrangeView.getData());
		}
		activeDraft.draftTime = System.currentTimeMillis();
		ACacheUtil.getInstance().saveActiveDraft(activeDraft);
		Intent intent = new Intent();
		intent.putExtra("activeDraft", activeDraft);
		mActivity.setResult(Activity.RESULT_OK, intent);
		mActivity.finish();
	}

	public void createActive() {
		// The button is disabled while the checks run and re-enabled on each failed check and just
		// before publishing starts.
		nextButton.setEnabled(false);
		if (arrangeLayout.getChildCount() <= 0) {
			AppUtils.showMsgCenter(mActivity, "活动排期不能为空");
			nextButton.setEnabled(true);
			return;
		}

		// The arrangements are copied before the deadline check, so a failed attempt still updates
		// arrange_info.
		activeDraft.arrange_info = new ArrayList<ActiveArrange>();
		for (int i = 0; i < arrangeLayout.getChildCount(); i++) {
			ActiveArrangeView arrangeView = (ActiveArrangeView) arrangeLayout.getChildAt(i);
			activeDraft.arrange_info.add(arrangeView.getData());
		}

		if (activeDraft.beforeCancelDay <= 0) {
			AppUtils.showMsgCenter(mActivity, "退订时间不能为空");
			nextButton.setEnabled(true);
			return;
		}

		showProgressDialog("正在发布...");
		nextButton.setEnabled(true);
		ActivePublishHelper helper = new ActivePublishHelper(mActivity, loginUser);
		// The progress dialog closes on any publish result, successful or not. Progress updates
		// are not handled.
		helper.publish(activeDraft, new ActivePublishHelper.ActivePublishListener() {
			@Override
			public void onPublishResult(Active active, boolean success) {
				dismissProgressDialog();
			}
			@Override
			public void onPublishProgress(Active active, int progress) {
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_PAY:
				if (data != null) {
					String pay = data.getStringExtra("pay");
					if (pay.equals("online")) {
						costTypeText.setText("在线支付");
					} else {
						costTypeText.setText("线下支付");
					}
					this.pay = pay;
				}
				break;
			case Constants.CODE_ADD_ARRANGE:
				if (data != null) {
					// A missing position gives -1, and getChildAt(-1) returns null, so the
					// arrangement is appended with position -1.
					int position = data.getIntExtra("position", -1);
					ActiveArrange arrange = data.getParcelableExtra("arrange");
					// An existing view at the position is refilled in place; otherwise a new view
					// is added at the end.
					ActiveArrangeView arrangeView = (ActiveArrangeView) arrangeLayout.getChildAt(position);
					if (arrangeView == null) {
						arrangeView = new ActiveArrangeView(mActivity);
						arrangeLayout.addView(arrangeView);
					}
					arrangeView.initData(arrange, position);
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
		activeListener = (AddActiveListener) activity;
		// The host must implement AddActiveListener, and the draft taken here is the object that
		// all later edits change.
		activeDraft = activeListener.getActiveDraft();
	}

}
