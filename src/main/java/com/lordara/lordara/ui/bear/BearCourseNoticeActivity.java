/*
 * Shows the camp course notice screen for the BearCourse passed in the intent under "course".
 * onCreate reads the course, inflates the layout and wires the views and title. It then posts
 * /bearcamp/notice with the course id and login token, preferring a cached answer over the
 * network. When the reply succeeds with type 2, its fields fill the time, place, meeting, goods,
 * car, contact and weather texts; any other reply leaves those views unchanged.
 */
package com.lordara.lordara.ui.bear;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearCourse;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.view.MScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

public class BearCourseNoticeActivity extends BaseBackImageActivity {
	private MScrollView mScrollView;
	private ImageView topImage;
	private TextView courseTitleText;
	private TextView courseTimeText;
	private TextView coursePlaceText;
	private TextView meetPlaceText;
	private TextView meetTimeText;
	private TextView essentialGoodsText;
	private TextView alternativeGoodsText;
	private TextView pickUpCaText;
	private TextView carNoText;
	private TextView contactText;
	private TextView weatherText;
	private TextView phoneButton;
	/**
	 * Date-only pattern used for the course start and end; sdfTime below adds hours and minutes
	 * for the meeting time. Both follow the device locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd",
			Locale.getDefault());
	private SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy.MM.dd HH:mm",
			Locale.getDefault());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView, which reads course_name and issues from this object for the
		// title line; getParams later reads course_id from it as well.
		course = (BearCourse) getIntent().getParcelableExtra("course");
		setContentView(R.layout.activity_bear_course_notice);

		initView();
		getNotice(CachePolicy.POLICY_CACHE_ELSE_NET);
	}

	private void initView() {
		initBackView();
		titleText.setText("上课须知");
		rightButton.setVisibility(View.INVISIBLE);

		mScrollView = (MScrollView) findViewById(R.id.scroll_view);
		topImage = (ImageView) findViewById(R.id.top_image);
		courseTitleText = (TextView) findViewById(R.id.course_title_text);
		courseTimeText = (TextView) findViewById(R.id.course_time_text);
		coursePlaceText = (TextView) findViewById(R.id.course_place_text);
		meetPlaceText = (TextView) findViewById(R.id.meet_place_text);
		meetTimeText = (TextView) findViewById(R.id.meet_time_text);
		essentialGoodsText = (TextView) findViewById(R.id.essential_goods_text);
		alternativeGoodsText = (TextView) findViewById(R.id.alternative_goods_text);
		pickUpCaText = (TextView) findViewById(R.id.pick_up_car_text);
		carNoText = (TextView) findViewById(R.id.car_no_text);
		contactText = (TextView) findViewById(R.id.contact_text);
		weatherText = (TextView) findViewById(R.id.weather_text);
		phoneButton = (TextView) findViewById(R.id.phone_button);

		// Title is the course name, a dot, then the issue number rendered by NumberText in its
		// ChineseSimplified language inside 第…期.
		courseTitleText
				.setText(course.course_name
						+ "•"
						+ "第"
						+ NumberText.getInstance(NumberText.Lang.ChineseSimplified)
								.getText(course.issues) + "期");

		phoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call; NEW_TASK lets the dialer start in its own task.
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:4000000000"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

	}

	private void getNotice(CachePolicy cachePolicy) {

		// Posts with a wait message and the caller's cache policy; the listener's getParams
		// supplies the body and doInUI renders the result.
		new HttpHelper(this).post(Request.getRequset("/bearcamp/notice"),
				"请稍等...", cachePolicy, new AbstractHttpListener() {

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						if (status == Constants.STATUS_SUCCESS) {
							int type = JSONUtil.getInt(response.jSON(), "type");
							// Only type 2 carries the notice fields; for other types, and for a
							// non-success status, the screen keeps its layout defaults.
							if (type == 2) {
								String essential_goods = JSONUtil.getString(response.jSON(), "essential_goods");
								String alternative_goods = JSONUtil.getString(response.jSON(), "alternative_goods");
								String car_no = JSONUtil.getString(response.jSON(), "car_no");
								String contact_information = JSONUtil.getString(response.jSON(), "contact_information");
								String pick_up_car = JSONUtil.getString(response.jSON(), "pick_up_car");
								String meet_place = JSONUtil.getString(response.jSON(), "meet_place");
								String course_place = JSONUtil.getString(response.jSON(), "course_place");
								String weather = JSONUtil.getString(response.jSON(), "weather");
								JSONUtil.getString(response.jSON(), "cteacher");
								long meet_time = JSONUtil.getLong(response.jSON(), "meet_time");
								long course_begin = JSONUtil.getLong(response.jSON(), "course_begin");
								long course_end = JSONUtil.getLong(response.jSON(), "course_end");
								
								// Server times are in seconds, so each is multiplied by 1000 for
								// Date: a course_begin of 86400 becomes 86400000 ms. Because the
								// values are long, the product does not overflow int.
								courseTimeText.setText(sdf.format(new Date(course_begin*1000))+"-"+sdf.format(new Date(course_end*1000)));
								coursePlaceText.setText(course_place);
								meetPlaceText.setText(meet_place);
								meetTimeText.setText(sdfTime.format(new Date(meet_time*1000)));
								
								// Goods arrive as one comma-separated string and are shown one per
								// line, each prefixed by a circled numeral.
								String[] goods = essential_goods.split(",");
								if (goods != null) {
									String[] preArgs = new String[] { "①", "②", "③",
										"④", "⑤", "⑥", "⑦", "⑧", "⑨", "⑩" };
									StringBuilder goodBuilder = new StringBuilder();
									
									int len = 0;
									// Caps the list at the ten available numerals, so an eleventh
									// item onward is dropped; three items use only the first
									// three.
									if (goods.length <= preArgs.length) {
										len = goods.length;
									} else {
										len = preArgs.length;
									}
									for (int i = 0; i < len; i++) {
										goodBuilder.append(preArgs[i] + " "+goods[i]+"\n");
									}
									// Removes the newline after the last item, so "a,b" becomes "①
									// a\n② b". The len check keeps an empty builder from being
									// indexed at -1.
									if(len>0)
									goodBuilder.deleteCharAt(goodBuilder.length()-1);
									essentialGoodsText.setText(goodBuilder.toString());
								}
								// Alternative goods are HTML markup, so they are parsed into
								// styled text instead of being shown raw.
								alternativeGoodsText.setText(Html.fromHtml(alternative_goods));
								pickUpCaText.setText(pick_up_car);
								carNoText.setText(car_no);
								contactText.setText(contact_information);
								weatherText.setText(weather);
								
							}
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {

						// The TreeMap keeps the parameters sorted by key: course_id, then token.
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("token", loginUser.tk);
						params.put("course_id", course.course_id);
						return params;

					}
				});

	}

	
	
	/**
	 * Set once in onCreate from the intent extra and read by initView and getParams. The extra is
	 * required, because initView dereferences this field straight away.
	 */
	private BearCourse course;
}
