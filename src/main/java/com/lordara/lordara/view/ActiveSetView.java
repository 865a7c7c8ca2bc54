/*
 * Edits one meeting point of an activity. The time is picked in a DateChooseHelper dialog. The
 * place comes from outside through setPlaceInfo, after the caller handles clicks on getPlaceView.
 * Both paths write into a lazily created ActiveSet, which getActiveSet returns. initData shows an
 * existing set and looks up its city name on a background thread.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.CityDataUtil;
import com.lordara.lordara.helper.DateChooseHelper;
import com.lordara.lordara.listener.DateChooseListener;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.ActiveSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//活动集合点
public class ActiveSetView extends LinearLayout{
	private TextView titleText;
	private TextView setTimeText;
	private TextView setPlaceText;
	private View setTimeView;
	private View setPlaceView;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private Activity mActivity;
	
	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setClickListener(OnClickListener clickListener) {
		
	}
	public ActiveSetView(Activity context) {
		super(context);
		this.mActivity = context;
		initView(context);
	}
	
	public ActiveSetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.active_set_view, this);
		titleText = (TextView) findViewById(R.id.title_text);
		setTimeText = (TextView) findViewById(R.id.active_set_time_text);
		setPlaceText = (TextView) findViewById(R.id.active_set_place_text);
		setTimeView = findViewById(R.id.active_set_time_view);
		setPlaceView = findViewById(R.id.active_set_place_view);
		// Only the time row gets this listener; clicks on the place row are left to whoever holds
		// getPlaceView.
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.active_set_time_view:
					DateChooseHelper dateChooseHelper = new DateChooseHelper(mActivity);
					dateChooseHelper.showDialog(new DateChooseListener() {
						
						@Override
						public void onDateChoose(long time) {
							// The set is created on demand, so a time chosen before initData or
							// setPlaceInfo is still kept.
							if(as == null){
								as = new ActiveSet();
							}
							as.time = time;
							setTimeText.setText(sdf.format(new Date(time)));
						}
					});
					break;

				default:
					break;
				}
				
			}
		};
		setTimeView.setOnClickListener(onClickListener);
	}
	private ActiveSet as;
	private ViewRemoveListener removeListener;

	public void setParentView(LinearLayout parentView) {
		
	}
	public View getPlaceView(){
		return setPlaceView;
	}
	/**
	 * position is 0-based, so 0 gives the title "集合1".
	 */
	public void setPosition(int position){
		titleText.setText("集合" + (position+1));
	}
	/**
	 * Only the city id is stored in the model; cityName is used just for the displayed text.
	 */
	public void setPlaceInfo(int city, String cityName, String address, double lat, double lng){
		if(as == null){
			as = new ActiveSet();
		}
		as.city = city;
		as.address = address;
		as.lat = lat;
		as.lng = lng;
		setPlaceText.setText(cityName + " " + address);
	}
	//获取ActiveSet信息
	public ActiveSet getActiveSet(){
		if(as == null){
			as = new ActiveSet();
		}
		return as;
	}
	/**
	 * Keeps the caller's object, so later picks and setPlaceInfo calls change it directly. A time
	 * of 0 or less leaves the time label unchanged.
	 */
	public void initData(ActiveSet as){
		this.as = as;
		if(as.time>0){
			setTimeText.setText(sdf.format(new Date(as.time)));
		}
		syncCity(as.city, as.address);
	}
	
	/**
	 * Looks up the city name on a single-thread executor and posts it back through a Handler. The
	 * no-argument Handler binds to the calling thread's Looper, so initData must run on a Looper
	 * thread such as the UI thread. The handler reads as.address when the message arrives, not the
	 * address parameter. shutdown lets the queued lookup finish and then stops the thread.
	 */
	private void syncCity(final int cid, final String address){
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String city = bundle.getString("city");
				setPlaceText.setText(city + " " + as.address);
			}
		};
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {

			@Override
			public void run() {
				String city = CityDataUtil.getInstance().getCity(cid);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("city", city);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
		executor.shutdown();
	}
}
