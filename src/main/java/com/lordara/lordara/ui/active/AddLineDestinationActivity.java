/*
 * Lets the user pick a city and type a scenic spot for one destination entry, and returns "cid",
 * "city", "scenic" and the caller's "position" as the result. syncCity looks up the incoming cid's
 * name on a worker thread and shows it on the main thread through a Handler. Picking a new city
 * goes through CityListActivity and onActivityResult, which replaces cid, city and the shown text.
 * Saving is refused until cid is positive and the scenic text is non-empty.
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

public class AddLineDestinationActivity extends BaseBackImageActivity {
	private EditText scenicEdit;
	private TextView cityText;
	private View cityView;
	/**
	 * Defaults to 0 when the extra is absent, which blocks saving until a city is picked.
	 */
	private int cid;
    /**
     * Returned on save; syncCity only changes the shown text, so this keeps the incoming extra
     * until a city is picked.
     */
    private String city;
	private int position;
	private String scenic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cid = getIntent().getIntExtra("cid", 0);
		position = getIntent().getIntExtra("position", 0);
		city = getIntent().getStringExtra("city");
		scenic = getIntent().getStringExtra("scenic");
		setContentView(R.layout.activity_add_active_destination);
		initView();
	}

	private void initView() {
		initBackView();
		titleText.setText("添加目的地");
		rightButton.setImageResource(R.drawable.top_save_ic);
		scenicEdit = (EditText) findViewById(R.id.scenic_edit);
		cityText = (TextView) findViewById(R.id.city_text);
		cityView = (View) findViewById(R.id.city_layout);
		cityView.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
		scenicEdit.setText(scenic);
		syncCity(cid);
	}
	
	/**
	 * A field initializer, so it already exists when initView registers it during onCreate.
	 */
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.right_button:
				String scenic = scenicEdit.getText().toString();
				if (cid <= 0) {
					AppUtils.showMsgCenter(AddLineDestinationActivity.this, "请先选择城市");
				} else if (TextUtils.isEmpty(scenic)) {
					AppUtils.showMsgCenter(AddLineDestinationActivity.this, "请先填写景点信息");
				} else {
					Intent intent = new Intent();
					intent.putExtra("cid", cid);
					intent.putExtra("city", city);
					intent.putExtra("scenic", scenic);
					intent.putExtra("position", position);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			case R.id.city_layout:
				Intent intent_city = new Intent(AddLineDestinationActivity.this, CityListActivity.class);
                intent_city.putExtra("showHeaderCity", false);
                startActivityForResult(intent_city, Constants.CODE_CITY);
				break;
			default:
				break;
			}
		}
	};

    private void syncCity(int cid) {
        final int cityId = cid;
        // Created on the thread running onCreate, so messages sent from the worker are handled
        // there and may touch cityText.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                String city = msg.getData().getString("city");
                cityText.setText(city);
            };
        };
        // look up the city name off the UI thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                String city = CityDataUtil.getInstance().getCity(cityId);
                Message msg = new Message();
                Bundle data = new Bundle(); 
                data.putString("city", city); 
                msg.setData(data);
                handler.sendMessage(msg);
                
            }
        });
        // shutdown lets the queued lookup finish and then lets the thread end, so each call uses
        // one short-lived thread.
        executor.shutdown();
    }

	private void commit() {

	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the city request is handled; a cancelled pick keeps the current
        // city.
        switch (resultCode) {
        case RESULT_OK:
            switch (requestCode) {
            case Constants.CODE_CITY:
                if (data != null) {
                    String city = data.getStringExtra("city");
                    // A result without "cid" falls back to 1, which passes the cid > 0 check on
                    // save.
                    int cid = data.getIntExtra("cid", 1);
                    this.cid = cid;
                    this.city = city;
                    cityText.setText(city);
                }
                break;
            default:
                break;
            }
            break;

        default:
            break;
        }
    }
	@Override
	public void finish() {
		super.finish();
		closeInput();
	}
	
}
