/*
 * Collects a new route: a title, a destination picked on a child screen, a day count, and one
 * description per day. Each day's description is edited on its own screen and kept in an
 * ActiveLineDescriptionView row. The layout always holds as many rows as the chosen day count.
 * Saving validates the fields, joins the descriptions with commas and posts them to
 * "/activity/create_line". The exit flag then decides whether the screen just closes or also opens
 * AddActiveActivity with the created route.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.ActiveLine;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;
import com.lordara.lordara.view.ActiveLineDescriptionView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class AddLineActivity extends BaseBackTextActivity {

	private EditText titleEdit;
	private View destinationView;
	private View scheduleView;
	private TextView destinationText;
	private TextView scheduleText;
	private LinearLayout descriptionLayout;
	private TextView saveButton;
	private TextView nextButton;
	/**
	 * Destination city id from AddLineDestinationActivity; 0 until one is picked, which validation
	 * rejects.
	 */
	private int cid;
	/**
	 * Day count; starts at 1, so a new screen shows one description row.
	 */
	private int schedule=1;
	private String city;
	private String scenic;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_line);
		initView();
	}
	
	private void initView() {
		initBackView();
		titleText.setText("创建线路");
		titleEdit = (EditText) findViewById(R.id.title_edit);
		destinationText = (TextView) findViewById(R.id.destination_text);
		scheduleText = (TextView) findViewById(R.id.schedule_text);
		destinationView = findViewById(R.id.destination_layout);
		scheduleView = findViewById(R.id.schedule_layout);
		descriptionLayout=(LinearLayout) findViewById(R.id.description_layout);
		saveButton = (TextView) findViewById(R.id.save_button);
		nextButton = (TextView) findViewById(R.id.next_button);
		destinationView.setOnClickListener(buttonOnClickListener);
		scheduleView.setOnClickListener(buttonOnClickListener);
		saveButton.setOnClickListener(buttonOnClickListener);
		nextButton.setOnClickListener(buttonOnClickListener);
		scheduleText.setText(schedule+"天");
		// Builds the first row or rows to match the default day count.
		initDescriptionLayout(schedule);
	}
	
	protected void showDayDialog() {
		DialogImpl.getInstance().showItemDialog(this, null,
				getResources().getStringArray(R.array.line_days), new DialogCallBack() {

					@Override
					public void onClick(int what) {
						// Item index 0 means 1 day; the row count is then adjusted to match.
						schedule = what+1;
						scheduleText.setText(schedule+"天");
						initDescriptionLayout(schedule);
					}
				});
	}
	
	
	View.OnClickListener buttonOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.destination_layout:
				Intent intent=new Intent(AddLineActivity.this,AddLineDestinationActivity.class);
				intent.putExtra("cid", cid);
				intent.putExtra("city", city);
				intent.putExtra("scenic", scenic);
				startActivityForResult(intent, Constants.CODE_DESTINATION);
				break;
			case R.id.schedule_layout:
				showDayDialog();
				break;
			case R.id.save_button:
				// Save passes exit=true, so the screen closes after creating the route; Next
				// passes false and also moves on to adding an activity.
				addLineAuth(true);
				break;
			case R.id.next_button:
				addLineAuth(false);
				break;
			}
		}
	};
	
	// Adds or removes day description views so that exactly one exists per day
	private void initDescriptionLayout(int schedule){
		// Appends rows from the current count up to schedule-1: going from 3 rows to 5 adds
		// indices 3 and 4, labelled days 4 and 5. Otherwise it removes rows from the end: going
		// from 5 to 3 removes indices 4 and 3. Existing rows and their text are kept either way.
		if(schedule>=descriptionLayout.getChildCount()){
			int hadCount=descriptionLayout.getChildCount();
			for(int i=hadCount;i<schedule;i++){
				addDescriptionView(i);
			}
		}else{
			for(int i=descriptionLayout.getChildCount()-1;i>schedule-1;i--){
				descriptionLayout.removeViewAt(i);
			}
		}
	}
	
	private void addDescriptionView(final int position){
		final ActiveLineDescriptionView descriptionItemView=new ActiveLineDescriptionView(this);
		// Rows are labelled from day 1, while the position sent to the editor is the 0-based row
		// index used to find the row again on return.
		descriptionItemView.setDay(position+1);
		descriptionLayout.addView(descriptionItemView);
		descriptionItemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(AddLineActivity.this,AddLineDescriptionActivity.class);
				intent.putExtra("position", position);
				// The current text is passed along so the editor opens with it.
				intent.putExtra("description", descriptionItemView.getDayDesText());
				startActivityForResult(intent, Constants.CODE_DESCRIPTION);
			}
		});
	}
	
	private void addLineAuth(boolean exit){
		String title=titleEdit.getText().toString();
		// Checks run in order and only the first failing one is shown; a title of 16 characters is
		// rejected.
		if(TextUtils.isEmpty(title)){
			AppUtils.showMsgCenter(this, "线路标题不能为空");
		}else if(title.length()>15){
			AppUtils.showMsgCenter(this, "线路标题不能超过15字");
		}else if(cid<=0){
			AppUtils.showMsgCenter(this, "线路目的地不能为空");
		}else if(schedule<=0){
			AppUtils.showMsgCenter(this, "请选择线路日程天数");
		}else{
			List<String> desArray=new ArrayList<String>();
			for(int i=0;i<descriptionLayout.getChildCount();i++){
				ActiveLineDescriptionView descriptionView=(ActiveLineDescriptionView) descriptionLayout.getChildAt(i);
				// Every day needs a description; the first empty one stops the save.
				if(TextUtils.isEmpty(descriptionView.getDayDesText())){
					AppUtils.showMsgCenter(this, "线路描述不能为空");
					return;
				}else{
					desArray.add(descriptionView.getDayDesText());
				}
			}
			ActiveLine activeLine=new ActiveLine();
			activeLine.title=title;
			activeLine.city=cid;
			activeLine.scenic=scenic;
			activeLine.schedule=schedule;
			// Descriptions are joined with commas in day order into one string.
			activeLine.description=StringUtils.listToString(desArray, ",");
			addLine(activeLine,exit);
		}
	}
	
	private synchronized void addLine(final ActiveLine line, final boolean exit) {
		HttpHelper helper = new HttpHelper(this);
		helper.post(Request.getRequset("/activity/create_line"),"请稍等...",
				new AbstractHttpListener() {

					@Override
					public void doInBackground(Request request, Response response) {
						int status=response.getSuccess();
						if(status>=Constants.STATUS_SUCCESS){
							// Stores the server's line_id on the route object, so the route passed
							// to AddActiveActivity carries its new id.
							line.id=JSONUtil.getInt(response.jSON(), "line_id");
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						dismissProgressDialog();
						if (status >= Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(AddLineActivity.this, "线路创建成功");
							if(!exit){
								Intent intent=new Intent(AddLineActivity.this,AddActiveActivity.class);
								intent.putExtra("line", line);
								startActivity(intent);
							}
							// RESULT_OK tells the caller a route was created, whichever button was
							// used.
							setResult(RESULT_OK);
							finish();
						} else {
							AppUtils.showMsgCenter(AddLineActivity.this, response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
						treeMap.put("tk", loginUser.tk);
						treeMap.put("title", line.title);
						treeMap.put("city", line.city);
						treeMap.put("scenic", line.scenic);
						treeMap.put("schedule", line.schedule);
						treeMap.put("description", line.description);
						return treeMap;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case Constants.CODE_DESTINATION:
				if (data != null) {
					String city = data.getStringExtra("city");
					String scenic = data.getStringExtra("scenic");
					// If the cid extra is missing, it defaults to 1.
					int cid = data.getIntExtra("cid", 1);
					this.cid=cid;
					this.city=city;
					this.scenic=scenic;
					destinationText.setText(city+" "+scenic);
				}
				break;
			case Constants.CODE_DESCRIPTION:
				if(data!=null){
					String description=data.getStringExtra("description");
					int position=data.getIntExtra("position", 0);
					// Uses the row index sent with the request; getChildAt returns null if that
					// row was removed meanwhile, and then the text is dropped.
					ActiveLineDescriptionView descriptionItemView=(ActiveLineDescriptionView) descriptionLayout.getChildAt(position);
					if(descriptionItemView!=null){
						descriptionItemView.setDayDesText(description);
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void finish() {
		// Also hides the soft keyboard whenever the screen closes, including the success path in
		// addLine.
		super.finish();
		closeInput();
	}
}
