/*
 * Adapter for a pinned-section city list in which each City's type field picks one of three row
 * kinds: 0 is a selectable city, 1 is a pinned letter header, and 2 is a top header showing the
 * current city above a grid of hot cities. Tapping a city row or a hot-grid cell returns its name
 * and id to the calling activity as RESULT_OK and finishes it. getPositionForSection maps a letter
 * to the first matching row so the list can jump to a section.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.model.City;
import com.lordara.lordara.utils.AppUtils;

import java.util.List;
import java.util.Locale;

public class CityAdapter extends SimpleBaseAdapter<City> implements PinnedSectionListView.PinnedSectionListAdapter{

    /**
     * Text shown in the type-2 header's current-city button.
     */
    String currentCity;

    public CityAdapter(Activity context, List<City> list, String currentCity) {
        super(context, list);
        this.currentCity = currentCity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        City item = list.get(position);
        // The type comes from City.type and must be 0, 1 or 2 to match getViewTypeCount.
        int type = getItemViewType(position);
        final ViewHolder holder;

        View view = null;
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type){
                case 0:
                    view = inflater.inflate(R.layout.item_city, null);
                    holder.cityText = (TextView) view.findViewById(R.id.city_text);
                    break;
                case 1:
                    // Letter headers are plain TextViews built in code, with a grey background and
                    // padding taken from the AppUtils sizes.
                    holder.pinyinText = new TextView(mActivity);
                    view = holder.pinyinText;
                    view.setBackgroundColor(parent.getResources().getColor(R.color.greylittle));
                    holder.pinyinText.setTextSize(14);
                    int lardgeWidth = AppUtils.getLardgeHeight();
                    int smallWidth = AppUtils.getSmallHeight();
                    holder.pinyinText.setPadding(lardgeWidth, smallWidth, lardgeWidth, smallWidth);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.city_header, null);
                    holder.currentCityText = (TextView) view.findViewById(R.id.current_city_button);
                    holder.hotGridView = (GridView) view.findViewById(R.id.hot_gridview);
            }
            // The holder rides on the view's tag, so a recycled view gets back its own widgets.
            // ListView recycles only within a view type, so the fields set here match the type
            // later.
            view.setTag(holder);
        }else {
            view = convertView;
            holder = (CityAdapter.ViewHolder) view.getTag();
        }
        if (type == 0) {
            holder.cityText.setText(item.name);
            holder.cityText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("city", item.name);
                    intent.putExtra("cid", item.id);
                    // The caller reads the extras "city" and "cid" from this result.
                    mActivity.setResult(Activity.RESULT_OK,intent);
                    mActivity.finish();
                }
            });

        }else if(type==1){
            holder.pinyinText.setText(item.name);
        }else if(type==2){
            holder.currentCityText.setText(currentCity);
            // A fresh HotGridAdapter is attached on every bind of the header.
            holder.hotGridView.setAdapter(new HotGridAdapter(mActivity));
            holder.currentCityText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Finishing without setResult leaves the default RESULT_CANCELED, so the
                    // caller keeps its city.
                    mActivity.finish();
                }
            });
        }

        return view;
    }

    final class ViewHolder {
        TextView cityText;
        TextView pinyinText;
        TextView currentCityText;
        GridView hotGridView;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct City.type values used.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        City city = (City) getItem(position);
        return city.type;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only letter header rows stick to the top while scrolling.
        return viewType == 1;
    }

    /**
     * Linear scan that compares a char code with the row's uppercased first letter. For example,
     * section 'B' (66) returns the first row whose name begins with b or B. Empty names are
     * skipped, and -1 means no match.
     */
    public int getPositionForSection(int section) {
        for (int i=0; i < getCount(); i++) {
            City city = (City) getItem(i);
            String sortStr = city.name;
            if(TextUtils.isEmpty(sortStr))
                continue;
            char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Grid adapter with fixed city names and a parallel id array. Index i of list pairs with index
     * i of ids.
     */
    class HotGridAdapter extends BaseAdapter {
        private Activity mContext;
        private String[] list = {"北京","上海","广州","重庆","杭州"};
        private Integer[] ids = {1,9,231,22,121};

        public HotGridAdapter(Activity c) { mContext = c; }
        public int getCount() { return list.length; }
        /**
         * No item objects or ids are exposed, and getView reads the arrays directly.
         */
        public Object getItem(int arg0) { return null; }
        public long getItemId(int arg0) { return 0; }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final String city =  list[position];
            ViewHolder holder;
            //如果当前的convertView为空的话，需要初始化convertView
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_city_hot, null);
                holder.cityText = (TextView) convertView.findViewById(R.id.city_text);
                //设置标记
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.cityText.setText(city);
            holder.cityText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("city", city);
                    // Position is captured per cell, so position 2 sends the name list[2] with
                    // ids[2], which is 231.
                    intent.putExtra("cid", ids[position]);
                    mActivity.setResult(Activity.RESULT_OK,intent);
                    mActivity.finish();
                }
            });

            return convertView;
        }

        /**
         * A holder separate from the outer one that carries only the cell's text view.
         */
        public class ViewHolder{
            public TextView cityText;
        }
    }
}
