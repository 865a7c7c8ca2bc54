/*
 * Shows the notice page for one course as a single scrolling list whose only header is a form with
 * collapsible sections: basic info, shuttle, weather, teachers and travel. After the course
 * arrives in the fragment arguments, initView binds the header's views and initData fills the
 * local fields, then starts two server requests and a one-shot location fix. The notice response
 * fills the meeting time, address, goods lists, shuttle details and weather rows, and keeps the
 * raw meeting place for the navigation tap. The teacher response fills up to three teacher cards.
 * The fix stored by the location listener is later read by the navigation and flight-search taps.
 */
package com.lordara.lordara.ui.course;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.util.TimeTransHelper;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.PointBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.WebNaviHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearCourse;
import com.lordara.lordara.model.BearCourseTeacher;
import com.lordara.lordara.ui.adapter.SimpleRecyclerViewBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles every section-title, location and flight-search tap itself through onClick;
 * the views in the header layout are looked up through the overridden findViewById.
 */
public class CourseNoticeFragment extends BaseFragment implements View.OnClickListener{
	private View contentView;
	private RecyclerView mRecyclerView;
	/**
	 * Each section has a checked text view that onClick flips on every title tap, paired with a
	 * body view on the next line that is collapsed or expanded by ViewExpandAnimation.
	 */
	private CheckedTextView baseinfoCtv,shuttleCtv,weatherCtv,teacherCtv,trafficCtv;
	private View baseinfoView,shuttleView,weatherView,teacherView,trafficView;
	private TextView baseInfoTimeText,baseInfoAddressText,baseInfoMustText,
	baseInfoOptionText,baseInfoSafeNumText,shuttleNameText,shuttleCarNumText,
	shuttlePhoneText,shuttleNoticeText,weatherAddressText,teacherNameText0,teacherNameText1
	,teacherNameText2;
	private ImageView teacherImg0,teacherImg1,teacherImg2;
	private View teacherView0,teacherView1,teacherView2;
	/**
	 * Read from the "bearCourse" argument; when it is absent, nothing is initialised and no
	 * request is sent.
	 */
	private BearCourse bearCourse;
	//定位相关
	public AMapLocationClient mLocationClient = null;
	/**
	 * Set only by a successful fix; route navigation checks it for null before starting.
	 */
	private LatLng cunrrentLocation;

	/**
	 * 位置变化监听回调
	 */
	public AMapLocationListener mLocationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			if (amapLocation != null) {
			     if (amapLocation != null
			             && amapLocation.getErrorCode() == 0) {
			    	 // Both forms are kept: the full result supplies the city for the flight
			    	 // search, and the LatLng is the start point for route navigation.
			    	 mAmapLocation = amapLocation; 
			        	cunrrentLocation = new LatLng(amapLocation.getLatitude(),amapLocation.getLongitude());
					//已定位
				 }else{
					// Failure leaves any earlier fix in place, so a previous position is still
					// used after a later failed attempt.
					AppUtils.showMsg(mActivity, "定位失败,"+amapLocation.getErrorCode()+": "+ amapLocation.getErrorInfo());
				 } 
			}
		}
	};
	/**
	 * Holds the last successful fix; the flight-search tap returns early while it is null.
	 */
	private AMapLocation mAmapLocation;
	/**
	 * Raw meeting-place text from the notice response, parsed again as JSON when the location view
	 * is tapped.
	 */
	private String meet_place;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The form is inflated with no parent because it is not placed in the fragment's own view;
		// initView hands it to the recycler adapter as a header.
		contentView = inflater.inflate(R.layout.fragment_course_notice_view, null);
		// Only this outer list layout is returned as the fragment's view; the form reaches the
		// screen as the list header.
		View mainView = inflater.inflate(R.layout.fragment_recycler_layout, container,
				false);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are bound only here, after the activity exists, and only when the course argument
		// is present, so every later method can assume that bearCourse and the bound views are
		// non-null.
		if(getArguments()!=null){
			bearCourse = getArguments().getParcelable("bearCourse");
			if(bearCourse!=null){
				initView();
				initData();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch events unconsumed, so normal scrolling and clicks still
		// happen.
		return false;
	}

	@Override
	public View findViewById(int viewId) {
		// Redirected to the detached header form, so every plain findViewById call in this class
		// searches the form rather than the fragment's root view.
		return contentView.findViewById(viewId);
	}
	
	private void initView(){
		// super.findViewById is used because the recycler lives in the fragment's own layout, not
		// in the form that the override searches.
		mRecyclerView = (RecyclerView) super.findViewById(R.id.view_recyclerview);
		baseinfoCtv = (CheckedTextView) findViewById(R.id.course_info_baseinfo_ctv);
		shuttleCtv = (CheckedTextView) findViewById(R.id.course_info_shuttle_ctv);
		weatherCtv = (CheckedTextView) findViewById(R.id.course_info_weather_ctv);
		teacherCtv = (CheckedTextView) findViewById(R.id.course_info_teacher_ctv);
		trafficCtv = (CheckedTextView) findViewById(R.id.course_info_traffic_ctv);
		
		baseinfoView = findViewById(R.id.course_info_baseinfo_view);
		shuttleView = findViewById(R.id.course_info_shuttle_view);
		weatherView = findViewById(R.id.course_info_weather_view);
		teacherView = findViewById(R.id.course_info_teacher_view);
		trafficView = findViewById(R.id.course_info_traffic_view);
		findViewById(R.id.course_info_baseinfo_title).setOnClickListener(this);
		findViewById(R.id.course_info_shuttle_title).setOnClickListener(this);
		findViewById(R.id.course_info_weather_title).setOnClickListener(this);
		findViewById(R.id.course_info_teacher_title).setOnClickListener(this);
		findViewById(R.id.course_info_traffic_title).setOnClickListener(this);
		
		findViewById(R.id.course_info_traffic_air_view).setOnClickListener(this);
		
		//初始化信息
		baseInfoTimeText = (TextView) findViewById(R.id.course_info_baseinfo_time_text);
		baseInfoAddressText = (TextView) findViewById(R.id.course_info_baseinfo_address_text);
		baseInfoMustText = (TextView) findViewById(R.id.course_info_baseinfo_must_goods_text);
		baseInfoOptionText = (TextView) findViewById(R.id.course_info_baseinfo_option_goods_text);
		baseInfoSafeNumText = (TextView) findViewById(R.id.course_info_baseinfo_safe_num_text);
		shuttleNameText = (TextView) findViewById(R.id.course_info_shuttle_name_text);
		shuttleCarNumText = (TextView) findViewById(R.id.course_info_shuttle_car_num_text);
		shuttlePhoneText = (TextView) findViewById(R.id.course_info_shuttle_phone_text);
		shuttleNoticeText = (TextView) findViewById(R.id.course_info_shuttle_notice_text);
		weatherAddressText = (TextView) findViewById(R.id.course_info_weather_address_text);
		
		teacherNameText0 =  (TextView) findViewById(R.id.course_info_teacher_name_text0);
		teacherNameText1 =  (TextView) findViewById(R.id.course_info_teacher_name_text1);
		teacherNameText2 =  (TextView) findViewById(R.id.course_info_teacher_name_text2);
		
		teacherImg0 = (ImageView) findViewById(R.id.course_info_teacher_img0);
		teacherImg1 = (ImageView) findViewById(R.id.course_info_teacher_img1);
		teacherImg2 = (ImageView) findViewById(R.id.course_info_teacher_img2);
		
		teacherView0 = findViewById(R.id.course_info_teacher_view0);
		teacherView1 = findViewById(R.id.course_info_teacher_view1);
		teacherView2 = findViewById(R.id.course_info_teacher_view2);
		
		// Sets the teacher image height to 130/315 of the width left after 46dp of margins; with a
		// 1080px screen and dpToPx(46) at 138, (1080 - 138) * 130 / 315 = 388 px, multiplying
		// before the integer division to keep precision.
		int textHeight = (AppUtils.getScreenWidth() - AppUtils.dpToPx(46))* 130 /315;
		teacherImg0.getLayoutParams().height=textHeight;
		teacherImg1.getLayoutParams().height=textHeight;
		teacherImg2.getLayoutParams().height=textHeight;
		
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				mActivity);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		// The adapter starts with an empty item list and nothing here adds items, so the child
		// holder methods are stubs and the list shows the form header.
		SimpleRecyclerViewBaseAdapter<BearCourse, RecyclerView.ViewHolder> mRecyclerAdapter = new SimpleRecyclerViewBaseAdapter<BearCourse, RecyclerView.ViewHolder>(
				mActivity, new ArrayList<BearCourse>()) {
			
			@Override
			protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent,
					int viewType) {
				return null;
			}
			
			@Override
			protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int position) {
				
			}
		};
		mRecyclerAdapter.addHeader(contentView);
		mRecyclerView.setAdapter(mRecyclerAdapter);
	}
	
	private void initData(){
		// A missing insurance number shows a fixed fallback text instead of an empty field.
		if (!TextUtils.isEmpty(bearCourse.insurance_no)) {
			baseInfoSafeNumText.setText(bearCourse.insurance_no);
		}else{
			baseInfoSafeNumText.setText("安排购买中");
		}
		// A place such as "A-B" shows "B" as the weather city, and a place without a dash shows
		// the whole text; "A-B-C" also shows "B", so parts after the second are ignored. This city
		// text is later read back as the flight-search destination.
		String[] placeArray = bearCourse.getPlace().split("-");
		if (placeArray.length == 1) {
			weatherAddressText.setText(placeArray[0]);
		}else if (placeArray.length >=2) {
			weatherAddressText.setText(placeArray[1]);
		}
		
		// The two requests and the location fix are started together with no ordering; each
		// callback fills only its own section.
		getNotice();
		getTeachers();
		reqeustLocation();
	}
	
	/**
	 * Adds one weather row per forecast entry to the weather section, reading a JSON array whose
	 * objects have "temperature", "dayTime", "night" and "date" fields.
	 */
	private void initWeatherData(String weather){
		// The first row is inflated before parsing, so the catch block and the empty-array branch
		// always have text views to write to.
		View view1 = mActivity.getLayoutInflater().inflate(R.layout.item_course_info_weather_layout
				, null);
			TextView weatherTimeText = (TextView) view1.findViewById(R.id.course_info_weather_time_text);
			TextView weatherStatusText = (TextView) view1.findViewById(R.id.course_info_weather_status_text);
			TextView weatherTempText = (TextView) view1.findViewById(R.id.course_info_weather_temp_text);
			// The first row gets a 15dp top margin and each later row 10dp.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = AppUtils.dpToPx(15);
			((LinearLayout)findViewById(R.id.course_info_weather_view)).addView(view1,layoutParams);
		try {
			JSONArray array = new JSONArray(weather);
			if (array.length()>0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					String temperature = JSONUtil.getString(jsonObject,"temperature");
					String dayTime = JSONUtil.getString(jsonObject, "dayTime");
					String night = JSONUtil.getString(jsonObject, "night");
					String date = JSONUtil.getString(jsonObject, "date");
					
					// Entry 0 reuses the pre-built row, and each later entry appends a fresh row
					// and points the three text views at it, so the loop writes into the newest
					// row.
					if (i>0) {
						View view = mActivity.getLayoutInflater().inflate(R.layout.item_course_info_weather_layout
								, null);
							weatherTimeText = (TextView) view.findViewById(R.id.course_info_weather_time_text);
							weatherStatusText = (TextView) view.findViewById(R.id.course_info_weather_status_text);
							weatherTempText = (TextView) view.findViewById(R.id.course_info_weather_temp_text);
							LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams1.topMargin = AppUtils.dpToPx(10);
							((LinearLayout)findViewById(R.id.course_info_weather_view)).addView(view,layoutParams1);
					}
					SimpleDateFormat sdfParse = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd (EEEE) ");
					// Turns a "yyyy-MM-dd" date into month/day followed by the weekday name in the
					// default locale.
					weatherTimeText.setText(sdf1.format(sdfParse.parse(date)));
					// When day and night conditions differ they are joined with a separator
					// character; identical conditions are shown once.
					if (!TextUtils.equals(dayTime, night)) {
						dayTime = dayTime+"转"+night;
					}
					weatherStatusText.setText(dayTime);
					// The degree sign is removed because the row layout is expected to supply its
					// own unit.
					weatherTempText.setText(temperature.replace("℃", ""));
				}
			}else{
				weatherStatusText.setText("暂无天气信息");
			}
		}catch (Exception e) {
			weatherTimeText.setText("");
			weatherStatusText.setText("暂无天气信息");
			weatherTempText.setText("");
		}
	}
	
	/**
	 * Maps the hour of day in the default time zone to one of five fixed period words: 0–5, 6–7,
	 * 8–11, 12–17 and 18–23. For example, 07:30 falls in the 6–7 bucket. The word is placed into a
	 * date pattern next to the 12-hour "hh" field.
	 */
	public static String getTimePeriod(Date date){
	            String result = "";
	                Calendar cal = Calendar.getInstance();
	                cal.setTimeInMillis(date.getTime());
	                int hour = cal.get(Calendar.HOUR_OF_DAY);
	                if (hour >= 0 && hour < 6) {
	                    result = "凌晨";
	                } else if (hour >= 6 && hour < 8) {
	                    result = "早上";
	                } else if (hour >= 8 && hour < 12) {
	                    result = "上午";
	                } else if (hour >= 12 && hour < 18) {
	                    result = "下午";
	                } else if (hour >= 18) {
	                    result = "晚上";
	                }
	            return result;
	        }
	/**
	 * Loads this course's teachers and fills up to three fixed teacher cards; any teachers beyond
	 * the third are ignored.
	 */
	private void getTeachers(){
		new HttpHelper(mActivity).post(
				Request.getRequset("/bearcamp/teachers"),
				new AbstractHttpListener() {
					// Filled in doInBackground and read in doInUI, so doInUI relies on that
					// earlier call having run first on a successful status.
					List<BearCourseTeacher> list = null;
					int listSize;
					@Override
					public void doInBackground(Request request, Response response) {
						// Any status at or above the success constant is accepted here, whereas
						// the notice request needs an exact match.
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							list  = response.listFrom(BearCourseTeacher.class
									, "teachers");
							listSize = list.size();
						}
					}
					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						if (status >= Constants.STATUS_SUCCESS) {
							// Cards 0 to 2 are shown only for teachers that exist; with two
							// teachers, card 2 keeps whatever visibility the layout gives it.
							for (int i = 0; i < list.size(); i++) {
								final BearCourseTeacher bearCourseTeacher = list.get(i);
								if(i==0){
									teacherView0.setVisibility(View.VISIBLE);
									teacherNameText0.setText(bearCourseTeacher.name);
									ImageCacheUtil.bindImage(mActivity, teacherImg0,  bearCourseTeacher.icon, "media", R.drawable.empty_bg);
									teacherView0.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(mActivity, UserInfoActivity.class);
											// The clicked teacher's id goes to the user-info
											// screen under the "ui" extra; the final local lets
											// each listener capture its own teacher.
											intent.putExtra("ui", bearCourseTeacher.id);
											startActivity(intent);
										}
									});
								}else if (i==1) {
									teacherView1.setVisibility(View.VISIBLE);
									teacherNameText1.setText(bearCourseTeacher.name);
									ImageCacheUtil.bindImage(mActivity, teacherImg1,  bearCourseTeacher.icon, "media", R.drawable.empty_bg);
									teacherView1.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(mActivity, UserInfoActivity.class);
											intent.putExtra("ui", bearCourseTeacher.id);
											startActivity(intent);
										}
									});
								}else if (i==2) {
									teacherView2.setVisibility(View.VISIBLE);
									teacherNameText2.setText(bearCourseTeacher.name);
									ImageCacheUtil.bindImage(mActivity, teacherImg2,  bearCourseTeacher.icon, "media", R.drawable.empty_bg);
									teacherView2.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(mActivity, UserInfoActivity.class);
											intent.putExtra("ui", bearCourseTeacher.id);
											startActivity(intent);
										}
									});
								}
							}
						} else {
							// A failed status shows the server message and leaves every teacher
							// card untouched.
							AppUtils.showMsgCenter(mActivity, response.getMsg());
						}
					}
					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> map = new TreeMap<String, Object>();
						// The login token is sent under the key "tk" for this endpoint, while the
						// notice request uses "token".
						map.put("tk", loginUser.tk);
						map.put("course_id", bearCourse.course_id);
						return map;
					}
				});
	}
	
	/**
	 * Loads the course notice and fills the basic-info, shuttle and weather sections from its
	 * fields.
	 */
	private void getNotice(){
		new HttpHelper(mActivity).post(
				Request.getRequset("/bearcamp/notice"),
				new AbstractHttpListener() {
			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				// Only an exact success status is handled; any other status shows the server
				// message.
				if (status ==Constants.STATUS_SUCCESS) {
					int type = JSONUtil.getInt(response.jSON(), "type");
					// Only notice type 2 fills the sections; any other type leaves the form as
					// initView and initData left it.
					if (type == 2) {
						String essential_goods = JSONUtil.getString(response.jSON(), "essential_goods");
						String alternative_goods = JSONUtil.getString(response.jSON(), "alternative_goods");
						String car_no = JSONUtil.getString(response.jSON(), "car_no");
						String contact_information = JSONUtil.getString(response.jSON(), "contact_information");
						String pick_up_car = JSONUtil.getString(response.jSON(), "pick_up_car");
						// Stored in a field as well as used here, because the location-view tap
						// parses it again to get coordinates.
						meet_place = JSONUtil.getString(response.jSON(), "meet_place");
						JSONUtil.getString(response.jSON(), "course_place");
						String weather = JSONUtil.getString(response.jSON(), "weather");
						String cteacher = JSONUtil.getString(response.jSON(), "cteacher");
						long meet_time = JSONUtil.getLong(response.jSON(), "meet_time");
						JSONUtil.getLong(response.jSON(), "course_begin").longValue();
						JSONUtil.getLong(response.jSON(), "course_end").longValue();
						
						try {
							// A meeting place in JSON form shows "name" plus "detail" and enables
							// the location view for navigation.
							JSONObject jSONObject = new JSONObject(meet_place);
							// Dots are removed from the name before it is joined to the detail.
							String name = JSONUtil.getString(jSONObject, "name").replace(".", "");
							String detail = JSONUtil.getString(jSONObject, "detail");
							baseInfoAddressText.setText(name+detail);
							findViewById(R.id.bear_course_notice_location_view).setOnClickListener(CourseNoticeFragment.this);
						} catch (Exception e) {
							baseInfoAddressText.setText(meet_place);
							findViewById(R.id.course_info_baseinfo_address_img).setVisibility(View.GONE);
						}
						// meet_time is in seconds and is multiplied by 1000 for Date. The period
						// word is fixed into the pattern as literal text, as it contains no ASCII
						// pattern letters, giving for example a month/day, weekday, period word
						// and a 12-hour time.
						SimpleDateFormat sdf1 = new SimpleDateFormat("MM月dd日 (EEEE) "+getTimePeriod(new Date(meet_time*1000))+"hh:mm");
						baseInfoTimeText.setText(sdf1.format(new Date(meet_time*1000)));
						// Splitting an empty string still gives one empty element, so the isEmpty
						// test below is what decides between showing and hiding the list.
						String[] essentialGoodArray = essential_goods.split(",");
						
						if (!TextUtils.isEmpty(essential_goods)&&essentialGoodArray != null && essentialGoodArray.length > 0) {
							String [] preArgs= new String[]{"①","②","③","④","⑤","⑥","⑦","⑧","⑨","⑩"};
							StringBuilder builder = new StringBuilder();
							// At most ten goods are listed because there are only ten
							// circled-number prefixes; for "tent,lamp" the text becomes "① tent"
							// and "② lamp" on two lines.
							int num = essentialGoodArray.length <= preArgs.length ? essentialGoodArray.length : preArgs.length;
							for (int i = 0; i < num; i++) {
								builder.append(preArgs[i]+" "+essentialGoodArray[i] + "\n");
							}
							// Removes the trailing newline added after the last item.
							if (num > 0) {
								builder.deleteCharAt(builder.length() -1);
							}
							baseInfoMustText.setText(builder.toString());
						}else{
							baseInfoMustText.setVisibility(View.GONE);
						}
						// Optional goods are rendered as HTML, so the server can send markup;
						// empty text hides the view.
						if (!TextUtils.isEmpty(alternative_goods)) {
							baseInfoOptionText.setText(Html.fromHtml(alternative_goods));
						}else{
							baseInfoOptionText.setVisibility(View.GONE);
						}
						
						shuttleNoticeText.setText(pick_up_car);
						shuttleCarNumText.setText(car_no);
						shuttlePhoneText.setText(contact_information);
						shuttleNameText.setText(cteacher);
						// Weather rows are added only when the field is non-empty, so the section
						// otherwise keeps just its address line.
						if (!TextUtils.isEmpty(weather)) {
							initWeatherData(weather);
						}
					}
				} 
				else {
					AppUtils.showMsgCenter(mActivity, response.getMsg());
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> map = new TreeMap<String, Object>();
				// The notice endpoint takes the same login token under the key "token".
				map.put("token", loginUser.tk);
				map.put("course_id", bearCourse.course_id);
				return map;
			}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops and releases the location client so no fix is delivered after the fragment is
		// gone.
		deactivate();
	}
	@Override
	protected View getLoadingTargetView() {
		return mainView;
	}

	/**
	 * Title taps flip the section's check mark and animate its body, and each tap reverses the
	 * last one; the location and flight views need data from earlier callbacks.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.course_info_baseinfo_title:
			baseinfoCtv.setChecked(baseinfoCtv.isChecked()?false:true );
			baseinfoView.startAnimation(new ViewExpandAnimation(baseinfoView));
			break;
			// Navigation needs both the JSON meeting place, whose "detail", "lat" and "lon" fields
			// form the destination, and a current position.
			case R.id.bear_course_notice_location_view:
				PointBean pointBean = new PointBean();
				try {
					JSONObject jsonObject = new JSONObject(meet_place);
					pointBean.setStart_point_name(JSONUtil.getString(jsonObject
							, "detail"));
					pointBean.setStart_point_latitude(JSONUtil.getFloat(jsonObject, "lat"));
					pointBean.setStart_point_longitude(JSONUtil.getFloat(jsonObject, "lon"));
				} catch (Exception e) {
					AppUtils.showMsg(mActivity, "暂无目的地");
					return;
				}
				// Without a fix this starts a new location request and returns, so the user has to
				// tap again once the fix arrives.
				if (cunrrentLocation == null) {
					AppUtils.showMsg(mActivity, "暂无当前位置");
					reqeustLocation();
					return;
				}
				WebNaviHelper webNaviHelper = new WebNaviHelper();
				webNaviHelper.startNavi(mActivity, pointBean, cunrrentLocation);
			break;
		case R.id.course_info_shuttle_title:
			shuttleCtv.setChecked(shuttleCtv.isChecked()?false:true );
			shuttleView.startAnimation(new ViewExpandAnimation(shuttleView));
			break;
		case R.id.course_info_weather_title:
			weatherCtv.setChecked(weatherCtv.isChecked()?false:true );
			weatherView.startAnimation(new ViewExpandAnimation(weatherView));
			break;
		case R.id.course_info_teacher_title:
			teacherCtv.setChecked(teacherCtv.isChecked()?false:true );
			teacherView.startAnimation(new ViewExpandAnimation(teacherView));
			break;
		case R.id.course_info_traffic_title:
			trafficCtv.setChecked(trafficCtv.isChecked()?false:true );
			trafficView.startAnimation(new ViewExpandAnimation(trafficView));
			break;
		// Opens a flight search in an external viewer, from the city of the last fix to the
		// weather-section city, for today's date.
		case R.id.course_info_traffic_air_view:
			// A missing fix triggers a new request and stops here, like the navigation tap.
			if (mAmapLocation==null) {
				AppUtils.showMsgCenter(mActivity, "暂无当前位置");
				reqeustLocation();
				return;
			}
			Intent intent = new Intent();
	     	intent.setAction("android.intent.action.VIEW");
	     	// TreeMap keeps the query parameters in key order.
	     	TreeMap<String, String> params = new TreeMap<String, String>();
	     	params.put("depCity", mAmapLocation.getCity());
	     	params.put("goDate", TimeTransHelper.dateToString(new Date(), "yyyy-MM-dd"));
	     	params.put("arrCity", weatherAddressText.getText().toString());
			// createUrl adds the parameters to the base search address, and the resulting URI is
			// opened with a VIEW intent.
			Uri content_url = Uri.parse(HttpHelper.createUrl("https://m.flight.qunar.com/ncs/page/flightlist",params));
	     	intent.setData(content_url);
	     	startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Creates the client lazily on the first call, set to high accuracy and a single fix. Each
	 * call, including retries from onClick, starts one more fix, which is delivered to
	 * mLocationListener.
	 */
	private void reqeustLocation(){
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(mActivity);
			AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
			mLocationClient.setLocationListener(mLocationListener);
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// A single fix per start means the client stops after one result, so every retry must
			// call startLocation again.
			mLocationOption.setOnceLocation(true);
			mLocationClient.setLocationOption(mLocationOption);
		}
		mLocationClient.startLocation();
	}
	
	/**
	 * Stops any fix in progress and destroys the client.
	 */
	public void deactivate() {
		if (mLocationClient != null) {
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
		// Clearing the field makes the next reqeustLocation build a new client rather than reuse a
		// destroyed one.
		mLocationClient = null;
	}
	
	/**
	 * Collapses or expands a LinearLayout child by animating its bottom margin between 0 and minus
	 * its height, then hides it once collapsed. The view must sit in a LinearLayout, because its
	 * layout params are cast to that type.
	 */
	static class ViewExpandAnimation extends Animation {
		private View mAnimationView = null;
		private LinearLayout.LayoutParams mViewLayoutParams = null;
		private int mStart = 0;
		private int mEnd = 0;

		/**
		 * Uses a default duration of 300 ms.
		 */
		public ViewExpandAnimation(View v) {
			final int DURATION = 300;
			animationSettings(v, DURATION);
		}

		public ViewExpandAnimation(View v, int duration) {
			animationSettings(v, duration);
		}

		/**
		 * Reads the current margin to pick the direction, and makes the view visible at once so an
		 * expand is seen from its first frame.
		 */
		private void animationSettings(View v, int duration) {
			setDuration(duration);
			mAnimationView = v;
			mViewLayoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
			mStart = mViewLayoutParams.bottomMargin;
			// A margin of 0 means the view is open, so it collapses to minus its height; any other
			// margin means it is closed, so it opens back to 0. For a 200 px view this runs 0 to
			// -200, then -200 to 0 on the next tap.
			mEnd = (mStart == 0) ? (0 - v.getHeight()) : 0;
			v.setVisibility(View.VISIBLE);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if (interpolatedTime < 1.0f) {
				// Interpolates linearly between start and end; halfway through a 0 to -200
				// collapse this gives -100.
				int bottomMargin = mStart + (int) ((mEnd - mStart) * interpolatedTime);
				mViewLayoutParams.bottomMargin = bottomMargin;
				mAnimationView.requestLayout();
			} else {
				// The last frame sets the exact end margin so rounding in the interpolation does
				// not leave a gap.
				mViewLayoutParams.bottomMargin = mEnd;
				mAnimationView.requestLayout();
				// Only the collapse ends with GONE, which keeps the closed view out of the layout;
				// its negative margin stays, so the next tap sees a nonzero start and expands.
				if (mEnd != 0) {
					mAnimationView.setVisibility(View.GONE);
				}
			}
		}
	}
}
