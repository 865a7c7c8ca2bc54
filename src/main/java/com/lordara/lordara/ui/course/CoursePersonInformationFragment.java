/*
 * Shows a course member's survey record (insured people, clothing sizes, emergency contact and
 * other details) as the single header of a recycler list, and lets the user edit it in a four-step
 * dialog. Once the activity exists, the fragment reads the course from its arguments, builds the
 * header and posts a detail request. The reply fills the header and, when no survey comes back,
 * opens the edit dialog unless the course status is 5. The dialog validates each step into a fresh
 * survey object and uploads it on the last step when it differs from the loaded one. It reports
 * back through a callback that updates the fragment's copy and redraws the header, and a popup
 * window supplies the clothing sizes.
 */
package com.lordara.lordara.ui.course;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.ClothesInfo;
import com.lordara.lordara.bean.CoursePersonInfo;
import com.lordara.lordara.bean.CourseSurveyInfo;
import com.lordara.lordara.bean.InsuranceInfo;
import com.lordara.lordara.bean.OtherInfo;
import com.lordara.lordara.bean.UrgentContactInfo;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearCourse;
import com.lordara.lordara.model.CourseMemberInfo;
import com.lordara.lordara.ui.adapter.SimpleRecyclerViewBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The loaded survey in mCourseSurveyInfo is shared by the header refresh and the edit dialog, and
 * the same detached header view is reused for the life of the fragment's view.
 */
public class CoursePersonInformationFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Read from the "bearCourse" argument; when it is absent, no view setup or request happens at
	 * all.
	 */
	private BearCourse bearCourse;
	/**
	 * Null until the detail reply carries a survey or the dialog reports a saved one; while null,
	 * the header is filled from the course member list instead.
	 */
	private CourseSurveyInfo mCourseSurveyInfo;
	private RecyclerView mRecyclerView;
	/**
	 * Set by showEditDialog and cleared by the dialog callback, whether the user saved or left
	 * without changes.
	 */
	private EditInfomationDialog editInfomationDialog;
	/**
	 * True from the moment the detail request builds its parameters until its reply is handled, so
	 * getSurvey returns early instead of sending a second detail request.
	 */
	private boolean requestSurvey;

	private TextView parentTitleText;
	private TextView childrenTitleText;
	private TextView parentClothesTitle;
	private TextView parentClothesText;
	private TextView childrenClothesText;
	private View childrenInfoView;
	private View childrenCardView;
	private View childrenClothesView;
	private TextView parentNameText;
	private TextView parentCardText;
	private TextView childrenNameText;
	private TextView childrenCardText;
	private TextView urgentContactNameText;
	private TextView urgentContactPhoneText;
	private TextView urgentContactRelationText;
	private TextView urgentContactEmailText;
	private TextView tabooText;
	private TextView addressHotelText;
	private TextView addressFamilyText;

	/**
	 * Inflated without a parent because the adapter adds it as its header; all the text fields
	 * above are looked up inside it.
	 */
	private View contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A null root means the header is not attached here; the recycler attaches it later
		// through the adapter.
		contentView = inflater.inflate(R.layout.fragment_course_infomation_view,
				null);
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_recycler_layout,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments or a course, the view stays empty and no survey request is sent.
		if (getArguments() != null) {
			bearCourse = getArguments().getParcelable("bearCourse");
			if (bearCourse != null) {
				initView();
				initData();
			}
		}
	}

	private void initView() {
		// Only the recycler comes from the fragment's own layout; every other view below is found
		// inside the detached header.
		mRecyclerView = (RecyclerView) findViewById(R.id.view_recyclerview);
		parentTitleText = (TextView) contentView
				.findViewById(R.id.course_infomation_parent_title);
		childrenTitleText = (TextView) contentView
				.findViewById(R.id.course_infomation_children_title);
		parentClothesTitle = (TextView) contentView
				.findViewById(R.id.course_infomation_parent_clothes_title);
		parentClothesText = (TextView) contentView
				.findViewById(R.id.course_infomation_parent_clothes_text);
		childrenClothesText = (TextView) contentView
				.findViewById(R.id.course_infomation_children_clothes_text);
		childrenInfoView = contentView
				.findViewById(R.id.course_infomation_children_name_view);
		childrenCardView = contentView
				.findViewById(R.id.course_infomation_children_card_view);
		childrenClothesView = contentView
				.findViewById(R.id.course_infomation_children_clothes_view);
		parentNameText = (TextView) contentView
				.findViewById(R.id.course_infomation_parent_name_text);
		parentCardText = (TextView) contentView
				.findViewById(R.id.course_infomation_parent_card_text);
		childrenNameText = (TextView) contentView
				.findViewById(R.id.course_infomation_children_name_text);
		childrenCardText = (TextView) contentView
				.findViewById(R.id.course_infomation_children_card_text);
		urgentContactNameText = (TextView) contentView
				.findViewById(R.id.course_infomation_urgent_contact_name_text);
		urgentContactPhoneText = (TextView) contentView
				.findViewById(R.id.course_infomation_urgent_contact_phone_text);
		urgentContactRelationText = (TextView) contentView
				.findViewById(R.id.course_infomation_urgent_contact_relation_text);
		urgentContactEmailText = (TextView) contentView
				.findViewById(R.id.course_infomation_urgent_contact_email_text);
		tabooText = (TextView) contentView
				.findViewById(R.id.course_infomation_taboo_text);
		addressHotelText = (TextView) contentView
				.findViewById(R.id.course_infomation_address_hotel_text);
		addressFamilyText = (TextView) contentView
				.findViewById(R.id.course_infomation_address_family_text);
		// The header's edit button is handled by this fragment's onClick.
		contentView.findViewById(R.id.course_infomation_edit_text)
				.setOnClickListener(this);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				mActivity);
		mRecyclerView.setLayoutManager(linearLayoutManager);

		// The item list starts empty and the adapter is only kept locally, so the child holder
		// methods that build nothing are never needed and the recycler only scrolls the header.
		SimpleRecyclerViewBaseAdapter<CourseSurveyInfo, RecyclerView.ViewHolder> simpleRecyclerViewBaseAdapter = new SimpleRecyclerViewBaseAdapter<CourseSurveyInfo, RecyclerView.ViewHolder>(
				mActivity, new ArrayList<CourseSurveyInfo>()) {

			@Override
			protected void onBindChildViewHolder(RecyclerView.ViewHolder holder,
					int position) {

			}

			@Override
			protected RecyclerView.ViewHolder onCreateChildViewHolder(
					ViewGroup parent, int viewType) {
				return null;
			}
		};
		simpleRecyclerViewBaseAdapter.addHeader(contentView);

		mRecyclerView.setAdapter(simpleRecyclerViewBaseAdapter);
	}

	private void initData() {
		getSurvey();
	}

	/**
	 * Redraws the header from mCourseSurveyInfo, falling back to the course members when no survey
	 * is loaded; it runs after each detail reply and after a saved edit.
	 */
	private void refreshSurveyData() {
		// Setting 1 means a single adult: the child rows are hidden and both titles switch to the
		// adult label.
		if (bearCourse.getSetting() == 1) {
			childrenInfoView.setVisibility(View.GONE);
			childrenCardView.setVisibility(View.GONE);
			childrenClothesView.setVisibility(View.GONE);
			childrenTitleText.setVisibility(View.GONE);
			parentTitleText.setText("成人");
			parentClothesTitle.setText("成人");
		}
		// No survey yet, so the member list supplies names and ID numbers; clothing, contact and
		// other fields are left untouched.
		if (mCourseSurveyInfo == null) {
			List<CourseMemberInfo> memberInfos = bearCourse.members;
			if (memberInfos != null && memberInfos.size() > 0) {
				CourseMemberInfo memberInfo = memberInfos.get(0);
				parentNameText.setText(memberInfo.getName());
				parentCardText.setText(memberInfo.getIdcn());
				// The child is the last member, not the second: with members [A, B, C] and setting
				// 2, A fills the parent row and C the child row.
				if (bearCourse.getSetting() > 1 && memberInfos.size() > 1) {
					CourseMemberInfo lastMemberInfo = memberInfos
							.get(memberInfos.size() - 1);
					childrenNameText.setText(lastMemberInfo.getName());
					childrenCardText.setText(lastMemberInfo.getIdcn());
				}
			}
		} else {
			// Each survey section is checked on its own, so a missing section leaves whatever text
			// its views already showed.
			if (mCourseSurveyInfo.getBuy_insurance() != null) {
				parentNameText.setText(mCourseSurveyInfo.getBuy_insurance()
						.getAdult_info().getName());
				parentCardText.setText(mCourseSurveyInfo.getBuy_insurance()
						.getAdult_info().getIdCard());
				if (bearCourse.getSetting() > 1
						&& mCourseSurveyInfo.getBuy_insurance().getChild_info() != null) {
					childrenNameText.setText(mCourseSurveyInfo.getBuy_insurance()
							.getChild_info().getName());
					childrenCardText.setText(mCourseSurveyInfo.getBuy_insurance()
							.getChild_info().getIdCard());
				}
			}

			if (mCourseSurveyInfo.getClothing() != null) {
				parentClothesText.setText(mCourseSurveyInfo.getClothing()
						.getAdult_size());
				if (bearCourse.getSetting() > 1
						&& mCourseSurveyInfo.getClothing().getChild_size() != null) {
					childrenClothesText.setText(mCourseSurveyInfo.getClothing()
							.getChild_size());
				}
			}
			if (mCourseSurveyInfo.getUrgency_linkman() != null) {
				urgentContactNameText.setText(mCourseSurveyInfo
						.getUrgency_linkman().getName());
				urgentContactPhoneText.setText(mCourseSurveyInfo
						.getUrgency_linkman().getPhone());
				urgentContactRelationText.setText(mCourseSurveyInfo
						.getUrgency_linkman().getRelation());
				urgentContactEmailText.setText(mCourseSurveyInfo
						.getUrgency_linkman().getEmil());
			}
			if (mCourseSurveyInfo.getOther_info() != null) {
				tabooText.setText(mCourseSurveyInfo.getOther_info().getTaboo());
				addressHotelText.setText(mCourseSurveyInfo.getOther_info()
						.getHotel_address());
				addressFamilyText.setText(mCourseSurveyInfo.getOther_info()
						.getFamily_address());
			}
		}
	}

	/**
	 * Posts the survey detail request for the first member of the course and routes the reply to
	 * the header and, when needed, the edit dialog.
	 */
	private void getSurvey() {
		if (requestSurvey) {
			return;
		}
		List<CourseMemberInfo> memberInfos = bearCourse.members;
		// This guard is what makes members.get(0) in getParams below safe.
		if (memberInfos == null || memberInfos.size() == 0) {
			AppUtils.showMsg(mActivity, "课程信息异常，请联系客服");
			return;
		}
		HttpHelper httpHelper = new HttpHelper(mActivity);
		httpHelper.post(Request.getRequset("/survey/detail"),
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						// The flag is cleared first so that a later edit click opens the dialog
						// instead of hitting the in-flight branch.
						int status = response.getSuccess();
						requestSurvey = false;
						if (status == Constants.STATUS_SUCCESS) {

							// The survey is parsed from the reply's "survey_info" field; when that
							// yields null, the header shows member data and the dialog opens to
							// collect a first survey.
							mCourseSurveyInfo = response.modelFrom(
									CourseSurveyInfo.class, "survey_info");
							refreshSurveyData();
							if (mCourseSurveyInfo == null
									&& bearCourse.status != 5) {
								showEditDialog();
							}
						} else if (status == Constants.STATUS_FAIL) {
							// On a failure status the header is redrawn from the current survey
							// value, and the dialog opens regardless of whether a survey was
							// loaded before.
							refreshSurveyData();
							if (bearCourse.status != 5) {
								showEditDialog();
							}
						} else {
							// Any other status only shows the server's message, leaving the header
							// as it was.
							AppUtils.showMsgCenter(mActivity,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						// The flag is raised here, when the helper asks for parameters, rather
						// than before the post call.
						requestSurvey = true;
						// TreeMap keeps the parameter keys in alphabetical order.
						TreeMap<String, Object> map = new TreeMap<>();
						map.put("token", SharePrefUtil.getInstance()
								.getLoginUser().tk);
						map.put("type", 1);
						// The request identifies the person by the first member's ID number.
						map.put("id",
								bearCourse.members.get(0).getIdcn());
						map.put("course_id", bearCourse.course_id);
						return map;
					}
				});
	}

	/**
	 * Returns null whenever no survey is loaded, even while editInfomationDialog is set.
	 */
	public EditInfomationDialog getEditInfomationDialog() {
		if (mCourseSurveyInfo == null) {
			return null;
		}
		return editInfomationDialog;
	}

	/**
	 * Receives the survey the dialog saved, or null when the dialog closed without uploading.
	 */
	interface SurveyEditCallBack {
		void onSurveyInfo(CourseSurveyInfo mCourseSurveyInfo);
	}

	/**
	 * Wizard dialog over four panels (people, clothing, emergency contact, other), driven by
	 * showType. It needs initView and then initData, because initData writes into the views and
	 * shows the dialog that initView builds.
	 */
	static class EditInfomationDialog implements View.OnClickListener {
		private Activity mActivity;
		private View contentView;
		private TextView nextView;
		private View infoView;
		private View clothesView;
		private View urgentContactView;
		private View otherView;
		private TextView parentTitleText;
		private TextView childrenTitleText;
		private TextView parentClothesTitle;
		private TextView parentClothesText;
		private TextView childrenClothesText;
		private View childrenInfoView;
		private View childrenCardView;
		private View childrenClothesView;
		private EditText parentNameEt;
		private EditText parentCardEt;
		private EditText childrenNameEt;
		private EditText childrenCardEt;
		private EditText urgentContactNameEt;
		private EditText urgentContactPhoneEt;
		private EditText urgentContactRelationEt;
		private EditText urgentContactEmailEt;
		private EditText tabooEt;
		private EditText addressHotelEt;
		private EditText addressFamilyEt;

		/**
		 * Built once in initView and shown in initData.
		 */
		private Dialog mDialog;
		/**
		 * Current step, from 0 to 3; it only moves forward, one step per successful validation.
		 */
		private int showType = 0;
		private BearCourse bearCourse;
		/**
		 * The survey the dialog was opened with, possibly null; used to prefill the fields, to
		 * decide whether Back is blocked and to skip an upload when nothing changed.
		 */
		private CourseSurveyInfo oldCourseSurveyInfo;
		/**
		 * Filled step by step by checkSubmitStatus and sent as JSON on save.
		 */
		private CourseSurveyInfo newCourseSurveyInfo = new CourseSurveyInfo();
		private SurveyEditCallBack surveyEditCallBack;

		public EditInfomationDialog(Activity activity) {
			mActivity = activity;
		}

		public Dialog getDialog() {
			return mDialog;
		}

		/**
		 * Inflates the dialog layout, wires the clicks, creates the dialog and shows the first
		 * panel.
		 */
		public void initView() {
			contentView = mActivity
					.getLayoutInflater()
					.inflate(R.layout.dialog_course_infomation_layout, null);
			infoView = contentView.findViewById(R.id.course_infomation_info_view);
			clothesView = contentView
					.findViewById(R.id.course_infomation_clothes_view);
			urgentContactView = contentView
					.findViewById(R.id.course_infomation_urgent_contact_view);
			otherView = contentView.findViewById(R.id.course_infomation_other_view);
			nextView = (TextView) contentView
					.findViewById(R.id.course_infomation_next_text);
			parentTitleText = (TextView) contentView
					.findViewById(R.id.course_infomation_parent_title);
			childrenTitleText = (TextView) contentView
					.findViewById(R.id.course_infomation_children_title);
			parentClothesTitle = (TextView) contentView
					.findViewById(R.id.course_infomation_parent_clothes_title);
			parentClothesText = (TextView) contentView
					.findViewById(R.id.course_infomation_parent_clothes_text);
			childrenClothesText = (TextView) contentView
					.findViewById(R.id.course_infomation_children_clothes_text);
			childrenInfoView = contentView
					.findViewById(R.id.course_infomation_children_name_view);
			childrenCardView = contentView
					.findViewById(R.id.course_infomation_children_card_view);
			childrenClothesView = contentView
					.findViewById(R.id.course_infomation_children_clothes_view);
			parentNameEt = (EditText) contentView
					.findViewById(R.id.course_infomation_parent_name_edit);
			parentCardEt = (EditText) contentView
					.findViewById(R.id.course_infomation_parent_card_edit);
			childrenNameEt = (EditText) contentView
					.findViewById(R.id.course_infomation_children_name_text);
			childrenCardEt = (EditText) contentView
					.findViewById(R.id.course_infomation_children_card_text);
			urgentContactNameEt = (EditText) contentView
					.findViewById(R.id.course_infomation_urgent_contact_name_edit);
			urgentContactPhoneEt = (EditText) contentView
					.findViewById(R.id.course_infomation_urgent_contact_phone_edit);
			urgentContactRelationEt = (EditText) contentView
					.findViewById(R.id.course_infomation_urgent_contact_relation_edit);
			urgentContactEmailEt = (EditText) contentView
					.findViewById(R.id.course_infomation_urgent_contact_email_edit);
			tabooEt = (EditText) contentView
					.findViewById(R.id.course_infomation_taboo_edit);
			addressHotelEt = (EditText) contentView
					.findViewById(R.id.course_infomation_address_hotel_edit);
			addressFamilyEt = (EditText) contentView
					.findViewById(R.id.course_infomation_address_family_edit);
			nextView.setOnClickListener(this);
			parentClothesText.setOnClickListener(this);
			childrenClothesText.setOnClickListener(this);
			// The dialog is created here, but shown only at the end of initData.
			mDialog = DialogImpl.showViewInoutDialog(mActivity, contentView);
			// Back is blocked until a first survey exists; Enter is swallowed
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// This reads fields set by initData, which showEditDialog calls straight
						// after initView.
						if (oldCourseSurveyInfo == null
								&& bearCourse.status != 5) {
							// The prompt opens only on key down, so one press shows one prompt,
							// while returning true for both down and up keeps the dialog open.
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								DialogImpl.getInstance().showDialog(mActivity,
										"提示", "请完成档案信息填写,以便我们为您购买保险",
										new DialogCallBack() {
											@Override
											public void onClick(int what) {
												// The negative button of the prompt finishes the
												// host activity, the only way out while no survey
												// exists.
												if (what == DialogInterface.BUTTON_NEGATIVE) {
													mActivity.finish();
												}
											}
										});
							}
							return true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
						return true;
					}
					// Keys not handled above fall through to the dialog's default handling,
					// including Back once a survey exists.
					return false;
				}
			});
			// With showType at 0, only the people panel becomes visible.
			showNextView();
		}

		/**
		 * Stores the course, the loaded survey and the callback, prefills the fields the same way
		 * the fragment header is filled, then shows the dialog.
		 */
		public void initData(BearCourse bearCourse,
				CourseSurveyInfo courseSurveyInfo,
				SurveyEditCallBack surveyEditCallBack) {
			this.bearCourse = bearCourse;
			oldCourseSurveyInfo = courseSurveyInfo;
			this.surveyEditCallBack = surveyEditCallBack;
			if (bearCourse.getSetting() == 1) {
				childrenInfoView.setVisibility(View.GONE);
				childrenCardView.setVisibility(View.GONE);
				childrenClothesView.setVisibility(View.GONE);
				childrenTitleText.setVisibility(View.GONE);
				parentTitleText.setText("成人");
				parentClothesTitle.setText("成人");
			}
			// Without a survey, the names and ID numbers come from the first and last members, as
			// in the fragment's refreshSurveyData.
			if (oldCourseSurveyInfo == null) {
				List<CourseMemberInfo> memberInfos = bearCourse.members;
				if (memberInfos != null && memberInfos.size() > 0) {
					CourseMemberInfo memberInfo = memberInfos.get(0);
					parentNameEt.setText(memberInfo.getName());
					parentCardEt.setText(memberInfo.getIdcn());
					if (bearCourse.getSetting() > 1 && memberInfos.size() > 1) {
						CourseMemberInfo lastMemberInfo = memberInfos
								.get(memberInfos.size() - 1);
						childrenNameEt.setText(lastMemberInfo.getName());
						childrenCardEt.setText(lastMemberInfo.getIdcn());
					}
				}
			} else {
				if (oldCourseSurveyInfo.getBuy_insurance() != null) {
					parentNameEt.setText(oldCourseSurveyInfo.getBuy_insurance()
							.getAdult_info().getName());
					parentCardEt.setText(oldCourseSurveyInfo.getBuy_insurance()
							.getAdult_info().getIdCard());
					if (bearCourse.getSetting() > 1
							&& oldCourseSurveyInfo.getBuy_insurance()
									.getChild_info() != null) {
						childrenNameEt.setText(oldCourseSurveyInfo
								.getBuy_insurance().getChild_info().getName());
						childrenCardEt.setText(oldCourseSurveyInfo
								.getBuy_insurance().getChild_info().getIdCard());
					}
				}

				if (oldCourseSurveyInfo.getClothing() != null) {
					parentClothesText.setText(oldCourseSurveyInfo.getClothing()
							.getAdult_size());
					if (bearCourse.getSetting() > 1
							&& oldCourseSurveyInfo.getClothing()
									.getChild_size() != null) {
						childrenClothesText.setText(oldCourseSurveyInfo
								.getClothing().getChild_size());
					}
				}
				if (oldCourseSurveyInfo.getUrgency_linkman() != null) {
					urgentContactNameEt.setText(oldCourseSurveyInfo
							.getUrgency_linkman().getName());
					urgentContactPhoneEt.setText(oldCourseSurveyInfo
							.getUrgency_linkman().getPhone());
					urgentContactRelationEt
							.setText(oldCourseSurveyInfo.getUrgency_linkman()
									.getRelation());
					urgentContactEmailEt.setText(oldCourseSurveyInfo
							.getUrgency_linkman().getEmil());
				}
				if (oldCourseSurveyInfo.getOther_info() != null) {
					tabooEt.setText(oldCourseSurveyInfo.getOther_info()
							.getTaboo());
					addressHotelEt.setText(oldCourseSurveyInfo.getOther_info()
							.getHotel_address());
					addressFamilyEt.setText(oldCourseSurveyInfo.getOther_info()
							.getFamily_address());
				}
			}
			// Shown only after every field is prefilled, so the user never sees empty fields fill
			// in.
			mDialog.show();
		}

		/**
		 * Swaps the panels for the current step; each step hides the previous panel and reveals
		 * the next.
		 */
		private void showNextView() {
			switch (showType) {
			case 0:
				infoView.setVisibility(View.VISIBLE);
				break;
			case 1:
				infoView.setVisibility(View.INVISIBLE);
				clothesView.setVisibility(View.VISIBLE);
				break;
			case 2:
				clothesView.setVisibility(View.GONE);
				urgentContactView.setVisibility(View.VISIBLE);
				break;
			case 3:
				urgentContactView.setVisibility(View.GONE);
				otherView.setVisibility(View.VISIBLE);
				// On the last step the same button becomes the save button, which onClick handles
				// through the showType == 3 branch.
				nextView.setText("保存");
				break;
			default:
				break;
			}
		}

		/**
		 * Validates the fields of the current step and copies them into newCourseSurveyInfo. It
		 * returns false after showing a message at the first empty required field, and true
		 * otherwise.
		 */
		private boolean checkSubmitStatus() {
			switch (showType) {
			case 0:
				if (TextUtils.isEmpty(parentNameEt.getText().toString().trim())) {
					if (bearCourse.getSetting() == 1) {
						AppUtils.showMsgCenter(mActivity, "输入成人姓名");
					} else {
						AppUtils.showMsgCenter(mActivity, "输入家长姓名");
					}
					return false;
				}
				// The section object is rebuilt on every attempt, so values stored before a failed
				// check are discarded on retry: with setting 2 and an empty child name, the
				// adult's info is stored, the method returns false, and showType stays 0.
				newCourseSurveyInfo.setBuy_insurance(new InsuranceInfo());
				newCourseSurveyInfo.getBuy_insurance().setAdult_info(
						new CoursePersonInfo());
				newCourseSurveyInfo.getBuy_insurance().getAdult_info()
						.setName(parentNameEt.getText().toString().trim());
				if (TextUtils.isEmpty(parentCardEt.getText().toString().trim())) {
					if (bearCourse.getSetting() == 1) {
						AppUtils.showMsgCenter(mActivity, "输入成人有效证件号");
					} else {
						AppUtils.showMsgCenter(mActivity, "输入家长有效证件号");
					}
					return false;
				}
				newCourseSurveyInfo.getBuy_insurance().getAdult_info()
						.setIdCard(parentCardEt.getText().toString().trim());
				// Child name and ID number are required only when the setting is above 1.
				if (bearCourse.getSetting() > 1) {
					if (TextUtils.isEmpty(childrenNameEt.getText().toString()
							.trim())) {
						AppUtils.showMsgCenter(mActivity, "输入孩子姓名");
						return false;
					}
					newCourseSurveyInfo.getBuy_insurance().setChild_info(
							new CoursePersonInfo());
					newCourseSurveyInfo
							.getBuy_insurance()
							.getChild_info()
							.setName(
									childrenNameEt.getText().toString().trim());
					if (TextUtils.isEmpty(childrenCardEt.getText().toString()
							.trim())) {
						AppUtils.showMsgCenter(mActivity, "输入孩子有效证件号");
						return false;
					}
					newCourseSurveyInfo
							.getBuy_insurance()
							.getChild_info()
							.setIdCard(
									childrenCardEt.getText().toString().trim());
				}
				break;
			case 1:
				// Clothing sizes are plain text views, filled only through the size popup.
				if (TextUtils.isEmpty(parentClothesText.getText().toString()
						.trim())) {
					if (bearCourse.getSetting() == 1) {
						AppUtils.showMsgCenter(mActivity, "选择成人衣服尺寸");
					} else {
						AppUtils.showMsgCenter(mActivity, "选择家长衣服尺寸");
					}
					return false;
				}
				newCourseSurveyInfo.setClothing(new ClothesInfo());
				newCourseSurveyInfo.getClothing().setAdult_size(
						parentClothesText.getText().toString().trim());
				if (bearCourse.getSetting() > 1) {
					if (TextUtils.isEmpty(childrenClothesText.getText()
							.toString().trim())) {
						AppUtils.showMsgCenter(mActivity, "选择孩子衣服尺寸");
						return false;
					}
					newCourseSurveyInfo
							.getClothing()
							.setChild_size(
									childrenClothesText.getText().toString()
											.trim());
				}
				break;
			case 2:
				if (TextUtils
						.isEmpty(urgentContactNameEt.getText().toString().trim())) {
					AppUtils.showMsgCenter(mActivity, "输入紧急联系人姓名");
					return false;
				}
				// Name, relation and phone are required in that order; the email is stored even
				// when empty.
				newCourseSurveyInfo.setUrgency_linkman(new UrgentContactInfo());
				newCourseSurveyInfo.getUrgency_linkman().setName(
						urgentContactNameEt.getText().toString().trim());
				if (TextUtils.isEmpty(urgentContactRelationEt.getText()
						.toString().trim())) {
					AppUtils.showMsgCenter(mActivity, "输入与紧急联系人关系");
					return false;
				}
				newCourseSurveyInfo.getUrgency_linkman().setRelation(
						urgentContactRelationEt.getText().toString().trim());
				if (TextUtils
						.isEmpty(urgentContactPhoneEt.getText().toString()
								.trim())) {
					AppUtils.showMsgCenter(mActivity, "输入与紧急联系人电话");
					return false;
				}
				newCourseSurveyInfo.getUrgency_linkman().setPhone(
						urgentContactPhoneEt.getText().toString().trim());
				newCourseSurveyInfo.getUrgency_linkman().setEmil(
						urgentContactEmailEt.getText().toString().trim());
				break;
			case 3:
				// The last step has no required fields, so it always returns true.
				newCourseSurveyInfo.setOther_info(new OtherInfo());
				newCourseSurveyInfo.getOther_info().setTaboo(
						tabooEt.getText().toString().trim());
				newCourseSurveyInfo.getOther_info().setHotel_address(
						addressHotelEt.getText().toString().trim());
				newCourseSurveyInfo.getOther_info().setFamily_address(
						addressFamilyEt.getText().toString().trim());
				break;
			default:
				break;
			}
			return true;
		}

		/**
		 * Uploads newCourseSurveyInfo for the first member; on success the callback gets the new
		 * survey and the dialog closes.
		 */
		private void submitSurvey() {
			List<CourseMemberInfo> memberInfos = bearCourse.members;
			// Guards members.get(0) in getParams below.
			if (memberInfos == null || memberInfos.size() == 0) {
				AppUtils.showMsgCenter(mActivity, "课程信息异常，请联系客服");
				return;
			}
			HttpHelper httpHelper = new HttpHelper(mActivity);
			httpHelper.post(Request.getRequset("/survey/upload"), "发送数据...",
					new AbstractHttpListener() {
						@Override
						public void doInUI(Request request, Response response) {
							if (response.getSuccess() == Constants.STATUS_SUCCESS) {
								finishDialog();
							} else {
								AppUtils.showMsgCenter(mActivity,
										response.getMsg());
							}
						}

						@Override
						public TreeMap<String, Object> getParams(Request request) {
							TreeMap<String, Object> map = new TreeMap<>();
							map.put("token", SharePrefUtil.getInstance()
									.getLoginUser().tk);
							map.put("type", 1);
							// The upload names the ID-number key "idCard", while the detail
							// request uses "id".
							map.put("idCard",
									bearCourse.members.get(0).getIdcn());
							// The whole survey is sent as one JSON string built by Gson.
							map.put("survey",
									new Gson().toJson(newCourseSurveyInfo));
							map.put("course_id", bearCourse.course_id);
							return map;
						}
					});
		}

		/**
		 * Reports null so the fragment keeps its current survey, then cancels the dialog.
		 */
		private void cancelDialog() {
			surveyEditCallBack.onSurveyInfo(null);
			mDialog.cancel();
		}

		/**
		 * Reports the uploaded survey so the fragment stores it and redraws its header.
		 */
		private void finishDialog() {
			surveyEditCallBack.onSurveyInfo(newCourseSurveyInfo);
			mDialog.cancel();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.course_infomation_parent_clothes_text:
				// The popup shows itself from its constructor, dropped below the arrow, and writes
				// the chosen size into the given text view.
				new ColthesSelectWindows(
						mActivity,
						contentView
								.findViewById(R.id.course_infomation_parent_clothes_arrow),
						parentClothesText,
						R.layout.popupwindows_course_clothes_parent_layout);
				break;
			case R.id.course_infomation_children_clothes_text:
				new ColthesSelectWindows(
						mActivity,
						contentView
								.findViewById(R.id.course_infomation_children_clothes_arrow),
						childrenClothesText,
						R.layout.popupwindows_course_clothes_children_layout);
				break;
			case R.id.course_infomation_next_text:
				// The last step cannot fail validation, so its result is not checked here. When
				// the new survey equals the loaded one, nothing is uploaded and the dialog closes
				// with a null result.
				if (showType == 3) {
					checkSubmitStatus();
					if (!newCourseSurveyInfo.equals(oldCourseSurveyInfo)) {
						submitSurvey();
					} else {
						cancelDialog();
					}
				} else {
					// Advances only when the step validates: at showType 1 with both sizes chosen,
					// it becomes 2 and the contact panel replaces the clothing panel.
					if (checkSubmitStatus()) {
						showType++;
						showNextView();
					}
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Drop-down list of five clothing sizes; tapping one copies its label into the target text
	 * view and closes the popup.
	 */
	static class ColthesSelectWindows extends PopupWindow {
		private Activity mContext;
		private TextView mClothesTextView;

		public ColthesSelectWindows(Activity context, View anchorview,
				TextView textView, int layoytId) {

			super(context);
			this.mContext = context;
			this.mClothesTextView = textView;

			View popView = View.inflate(mContext, layoytId, null);
			setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable together with outside-touchable lets a tap outside the popup
			// dismiss it.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(popView);
			// Shown immediately from the constructor, so callers only construct it and keep no
			// reference.
			showAsDropDown(anchorview, 0, 0);
			update();
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each option view must be a TextView, because its own label becomes the
					// selected size.
					mClothesTextView.setText(((TextView) v).getText().toString());
					dismiss();
				}
			};
			popView.findViewById(R.id.course_clothes_text0).setOnClickListener(
					onClickListener);
			popView.findViewById(R.id.course_clothes_text1).setOnClickListener(
					onClickListener);
			popView.findViewById(R.id.course_clothes_text2).setOnClickListener(
					onClickListener);
			popView.findViewById(R.id.course_clothes_text3).setOnClickListener(
					onClickListener);
			popView.findViewById(R.id.course_clothes_text4).setOnClickListener(
					onClickListener);

		}
	}
	
	/**
	 * Returns false so touches are never consumed here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	protected View getLoadingTargetView() {
		return mainView;
	}

	/**
	 * Handles the header's edit button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.course_infomation_edit_text:
			// While a fetch is in flight, the edit button waits for that fetch instead of opening
			// a dialog built from data that has not arrived.
			if (requestSurvey) {
				AppUtils.showMsg(mActivity, "正在初始化档案信息");
				getSurvey();
			} else {
				showEditDialog();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new dialog on every call, running initView before initData, and passes the
	 * currently loaded survey, which may be null.
	 */
	private void showEditDialog() {
		editInfomationDialog = new EditInfomationDialog(mActivity);
		editInfomationDialog.initView();
		editInfomationDialog.initData(bearCourse, mCourseSurveyInfo,
				new SurveyEditCallBack() {
					@Override
					public void onSurveyInfo(
							CourseSurveyInfo courseSurveyInfo) {
						// A null result means nothing was uploaded, so the header keeps its
						// content.
						if (courseSurveyInfo != null) {
							mCourseSurveyInfo = courseSurveyInfo;
							refreshSurveyData();
						}
						// Cleared in both cases, so getEditInfomationDialog no longer returns the
						// closed dialog.
						editInfomationDialog = null;
					}
				});

	}
}
