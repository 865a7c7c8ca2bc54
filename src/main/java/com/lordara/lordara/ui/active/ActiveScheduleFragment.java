/*
 * Lists an activity's itinerary day by day, using the schedule_info list of the Active given to
 * getInstance. ScheduleAdapter builds one row per day from the comma-separated day descriptions,
 * the meals, and the hotel, room and bed names looked up through SettingDataUtil. addTimeView
 * appends one ActiveScheduleTimeView per time slot to that row. The pull frame is used only as a
 * list holder, because its handler never allows a refresh.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveScheduleDay;
import com.lordara.lordara.model.ActiveScheduleTime;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.view.ActiveLineDescriptionView;
import com.lordara.lordara.view.ActiveScheduleTimeView;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

/**
 * 活动日程
 * 
 */
public class ActiveScheduleFragment extends BaseFragment {
	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private Active active;
	/**
	 * Day descriptions taken from line_info.description by splitting on commas; entry i belongs to
	 * day i + 1.
	 */
	private String[] lines;

	/**
	 * The data is stored in fields rather than in arguments. The split here requires line_info and
	 * its description to be non-null.
	 */
	public static ActiveScheduleFragment getInstance(Active act) {
		ActiveScheduleFragment frag = new ActiveScheduleFragment();
		frag.active = act;
		frag.lines = act.line_info.description.split(",");
		return frag;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pull_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only getInstance sets active, so an instance built any other way shows just the empty
		// inflated layout.
		if (active == null) {
			return;
		}
		initView();
	}

	private void initView() {
		mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Returning false means a pull gesture never starts a refresh, so onRefreshBegin
				// stays empty.
				return false;
			}
		});

		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);

		// Each element of schedule_info becomes one row, so the list has as many rows as days.
		mListView.setAdapter(new ScheduleAdapter(mActivity, active.schedule_info));

	}

	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}

	class ScheduleAdapter extends SimpleBaseAdapter<ActiveScheduleDay> {

		public ScheduleAdapter(Activity context, List<ActiveScheduleDay> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			ActiveScheduleDay schadule = list.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_schedule_day_view, null);
				convertView.setTag(holder);
				holder.lineView = (ActiveLineDescriptionView) convertView.findViewById(R.id.line_view);
				holder.scheduleDayLayout = (LinearLayout) convertView.findViewById(R.id.schedule_day_layout);
				holder.scheduleTimeLayout = (LinearLayout) convertView.findViewById(R.id.schedule_time_layout);

				holder.breakfastText = (TextView) convertView.findViewById(R.id.breakfast_text);
				holder.launchText = (TextView) convertView.findViewById(R.id.lunch_text);
				holder.dinnerText = (TextView) convertView.findViewById(R.id.dinner_text);

				holder.hotelTypeText = (TextView) convertView.findViewById(R.id.hotel_type_text);
				holder.hotelNameText = (TextView) convertView.findViewById(R.id.hotel_name_text);
				holder.hotelAddressText = (TextView) convertView.findViewById(R.id.hotel_address_text);
				holder.roomTypeText = (TextView) convertView.findViewById(R.id.room_type_text);
				holder.bedTypeText = (TextView) convertView.findViewById(R.id.bed_type_text);
				// The background of the day header is set once at inflation, because it is the
				// same for every row.
				holder.lineView.setBackgroundResource(R.color.greylittle);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Day numbers start at 1, so position 0 shows as day 1.
			holder.lineView.setDay(position + 1);
			// This needs at least as many comma-separated parts in the description as there are
			// schedule days. For example, "a,b" with three days throws
			// ArrayIndexOutOfBoundsException on the third row.
			holder.lineView.setDayDesText(lines[position]);

			holder.breakfastText.setText(schadule.breakfast);
			holder.launchText.setText(schadule.lunch);
			holder.dinnerText.setText(schadule.dinner);

			SettingDataUtil dateUtile = SettingDataUtil.getInstance(mActivity);
			SettingData dataHotel = dateUtile.getHotelType(schadule.hotel_type);
			SettingData dataRoom = dateUtile.getRoomType(schadule.room_type);
			SettingData dataBad= dateUtile.getBedType(schadule.bed_type);
			// When a lookup returns null, the text view is cleared.
			holder.hotelTypeText.setText(dataHotel != null ? dataHotel.name : "");
			holder.roomTypeText.setText(dataRoom != null ? dataRoom.name : "");
			holder.bedTypeText.setText(dataBad != null ? dataBad.name : "");

			holder.hotelNameText.setText(schadule.hotel_name);
			holder.hotelAddressText.setText(schadule.hotel_address);


			//holder.scheduleTimeLayout的时间
			holder.scheduleTimeLayout.removeAllViews();
			// A null duration_info leaves the time area empty after the clear above.
			if (schadule.duration_info != null) {
				holder.scheduleTimeLayout.removeAllViews();
				for (int i = 0; i < schadule.duration_info.size(); i++) {
					ActiveScheduleTime ast = schadule.duration_info.get(i);
					addTimeView(holder.scheduleTimeLayout, ast);
				}
			}

			return convertView;
		}
		/**
		 * Appends one time slot to the row. The first slot keeps the view's default line image,
		 * and every later slot gets the middle-segment image, so a column of three reads as
		 * default, mid, mid.
		 */
		public void addTimeView(LinearLayout scheduleTimeLayout, ActiveScheduleTime ast) {
			ActiveScheduleTimeView timeView = new ActiveScheduleTimeView(mActivity);
			timeView.initData(ast);
			if (scheduleTimeLayout.getChildCount() > 0) {
				timeView.setLineImage(R.drawable.active_schedule_time_mid_ic);

			}
			scheduleTimeLayout.addView(timeView);

		}

		/**
		 * This caches the row's child views so that recycled rows skip the findViewById calls.
		 */
		final class ViewHolder {
			ActiveLineDescriptionView lineView;
			LinearLayout scheduleDayLayout;
			LinearLayout scheduleTimeLayout;

			private TextView breakfastText;
			private TextView launchText;
			private TextView dinnerText;

			private TextView hotelTypeText;
			private TextView hotelNameText;
			private TextView hotelAddressText;
			private TextView roomTypeText;
			private TextView bedTypeText;
		}
	}

}
