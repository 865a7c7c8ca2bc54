/*
 * Lets the user choose a gathering place: it lists cached past places from ACacheUtil, and either
 * a tapped history row or a place returned by ActiveSetSearchAddressActivity is passed back to the
 * caller with RESULT_OK as cid, city, address, lat, lng and position. The add button opens the
 * search screen for a result, and the clear button empties the cache and the list. The incoming
 * position is forwarded to the search screen and into each result.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.cache.CityDataUtil;
import com.lordara.lordara.model.ActiveSet;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackImageActivity;

import java.util.List;

/**
 * 添加活动集合地活动
 *
 */
public class AddActiveSetActivity extends BaseBackImageActivity{
    
    private ListView mListView;
    
    private TextView addButton;
    private TextView clearButton;
    
    private int cid;
    private String address;
    private String city;
    /**
     * Caller's list position, -1 when absent; a history tap returns this field, while a search
     * result returns the position the search screen hands back.
     */
    private int position;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cid = getIntent().getIntExtra("cid", 0);
        position = getIntent().getIntExtra("position", -1);
        city = getIntent().getStringExtra("city");
        address = getIntent().getStringExtra("address");
        
        setContentView (R.layout.activity_add_active_set);
        
		initView();
		initListener();
    }
    
    private void initView() {
        initBackView();
        titleText.setText("集合地点");
        rightButton.setVisibility(View.GONE);
        addButton = (TextView)findViewById(R.id.add_set_button);
        clearButton = (TextView)findViewById(R.id.clear_button);
        mListView = (ListView)findViewById(R.id.list_view);
        
        // The list and the clear button are shown only when history exists; otherwise they stay as
        // laid out.
        List<ActiveSet> list = ACacheUtil.getInstance().getActiveSetHistorys();
        if(list != null && list.size() > 0) {
        	mListView.setVisibility(View.VISIBLE);
        	clearButton.setVisibility(View.VISIBLE);
        	mListView.setAdapter(new AddressAdapter(this, list));
        }
    }
    
    private void initListener() {
    	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.add_set_button:
						Intent intent = new Intent(AddActiveSetActivity.this, ActiveSetSearchAddressActivity.class);
						intent.putExtra("position", position);
						startActivityForResult(intent, Constants.CODE_ADDRESS);
						break;
					case R.id.clear_button:
						ACacheUtil.getInstance().clearActiveSetHistorys();
						// After the cache is cleared the adapter is replaced with one built on a
						// null list; the list view and clear button are not hidden.
						mListView.setAdapter(new AddressAdapter(AddActiveSetActivity.this, null));
						break;
				}
				
			}
		};
		addButton.setOnClickListener(buttonOnClickListener);
		clearButton.setOnClickListener(buttonOnClickListener);
    }
    
    @Override
  	public void onActivityResult(int requestCode, int resultCode, Intent data) {
  		// Only RESULT_OK from CODE_ADDRESS with non-null data is relayed. These locals shadow the
  		// fields, so every value sent back comes from the search result; a missing cid defaults to
  		// 1 and lat and lng to 0.
  		if (resultCode == Activity.RESULT_OK) {
  			String city;
  			String address;
  			int cid;
  			int position;
  			double lat;
  			double lng;
  			switch (requestCode) {
  			case Constants.CODE_ADDRESS:
  				if (data != null) {
  					city = data.getStringExtra("city");
  					address = data.getStringExtra("address");
  					cid = data.getIntExtra("cid", 1);
  					position = data.getIntExtra("position", -1);
  					lat = data.getDoubleExtra("lat", 0);
  					lng = data.getDoubleExtra("lng", 0);
  					Intent intent = new Intent();
                    intent.putExtra("cid", cid);
                    intent.putExtra("city", city);
                    intent.putExtra("address", address);
                    intent.putExtra("position", position);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
  				}
  				break;
  			}
  		}
  	}

    /**
     * Shows each cached ActiveSet as city name plus address, turning the stored city id into a
     * name through CityDataUtil.
     */
    class AddressAdapter extends SimpleBaseAdapter<ActiveSet> {
    	CityDataUtil util = CityDataUtil.getInstance();
        public AddressAdapter(Activity context, List<ActiveSet> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ActiveSet set = list.get(position);
            ViewHolder holder;
            // Recycled rows reuse their tagged holder; a new row is inflated only when there is no
            // view or no tag.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.item_active_set, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.addressText = (TextView) convertView.findViewById(R.id.address_text);
            }
            // The looked-up name is also sent back as city, so the result matches the label shown
            // in the row.
            final String cityName = util.getCity(set.city);
            holder.addressText.setText(cityName+" "+set.address);
            // A tap returns this row's place at once, using the activity's position field, not the
            // row index that getView's own position parameter holds.
            holder.addressText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("cid", set.city);
                    intent.putExtra("city", cityName);
                    intent.putExtra("address", set.address);
                    intent.putExtra("lat", set.lat);
                    intent.putExtra("lng", set.lng);
                    intent.putExtra("position", AddActiveSetActivity.this.position);
                    AddActiveSetActivity.this.setResult(Activity.RESULT_OK, intent);
                    AddActiveSetActivity.this.finish();
                }
            });
            return convertView;
        }
        
        final class ViewHolder {
            TextView addressText;
        }
    }
}
