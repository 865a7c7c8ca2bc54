/*
 * Lets the user pick a city and type a detailed meeting address, then hands cid, city, address and
 * position back to the caller as a RESULT_OK intent. Starting values come from the launching
 * intent's extras, and the city label is filled by a background lookup of cid. Tapping the city
 * row opens CityListActivity, and its result replaces cid, city and the label. Saving is refused
 * until cid is positive and the address is non-empty.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.CityDataUtil;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.ui.setting.CityListActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddActiveSetPlaceActivity extends BaseBackImageActivity {
	private TextView cityText;
	private View cityView;
	private EditText scenicEdit;

	/**
	 * A cid of 0 (the default when the intent has no "cid") means no city is chosen yet, and save
	 * refuses it until a city result sets a positive id.
	 */
	private int cid;
	/**
	 * Not used here except to be echoed back unchanged in the result intent.
	 */
	private int position;
	private String city;
	private String address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cid = getIntent().getIntExtra("cid", 0);
		position = getIntent().getIntExtra("position", 0);
		city = getIntent().getStringExtra("city");
		address = getIntent().getStringExtra("address");
		setContentView(R.layout.activity_add_active_destination);
		initView();
	}

	private void initView() {
		initBackView();
		titleText.setText("添加集合地点");
		rightButton.setImageResource(R.drawable.top_save_ic);
		scenicEdit = (EditText) findViewById(R.id.scenic_edit);
		cityText = (TextView) findViewById(R.id.city_text);
		cityView = findViewById(R.id.city_layout);
		cityView.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
		scenicEdit.setHint("集合详细地址");
		scenicEdit.setText(address);
		// This lookup only sets the label; the city field returned on save keeps the intent's
		// value until a city is picked from the list.
		syncCity(cid);
	}

	// Looks up the city name off the main thread and shows it via the handler
	private void syncCity(final int cityId) {
		// Created on the main thread (initView runs from onCreate), so handleMessage runs on the
		// UI thread, where cityText may be touched.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final Bundle bundle = msg.getData();
				final String city = bundle.getString("city");
				cityText.setText(city);
			}
		};
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String city = CityDataUtil.getInstance().getCity(cityId);
				final Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("city", city);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
		// shutdown does not cancel the queued lookup; it lets the single worker thread end once
		// that one task is done.
		executor.shutdown();
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.city_layout:
				Intent searchIntent = new Intent(AddActiveSetPlaceActivity.this, CityListActivity.class);
				searchIntent.putExtra("showHeaderCity", false);
				startActivityForResult(searchIntent, Constants.CODE_CITY);
				break;
			case R.id.right_button:
				String address = scenicEdit.getText().toString();
				// The city is checked before the address, so with both missing only the city
				// prompt is shown.
				if (cid <= 0) {
					AppUtils.showMsgCenter(AddActiveSetPlaceActivity.this, "请先选择城市");
					return;
				}
				if (TextUtils.isEmpty(address)) {
					AppUtils.showMsgCenter(AddActiveSetPlaceActivity.this, "请先填写集合地址");
					return;
				}
				Intent data = new Intent();
				data.putExtra("cid", cid);
				data.putExtra("city", city);
				data.putExtra("address", address);
				data.putExtra("position", position);
				// The result carries cid and city from the last city pick (or the intent), the
				// edited address, and the original position.
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	};

	private void commit() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The city pick replaces both cid and city together, keeping the label, the id and the
			// returned name in step.
			case Constants.CODE_CITY:
				if (data != null) {
					String city = data.getStringExtra("city");
					int cid = data.getIntExtra("cid", 1);
					this.cid = cid;
					this.city = city;
					cityText.setText(city);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void finish() {
		// closeInput from the base class runs on every finish path, including after a successful
		// save.
		super.finish();
		closeInput();
	}
}
