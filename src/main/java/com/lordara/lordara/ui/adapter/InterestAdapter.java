/*
 * Shows a grid of interest tags, each an image with a checkable label, and tracks which tags are
 * chosen. Each TagInfo keeps its own checked flag. selectList and selectTotal hold the chosen tag
 * ids and their count for the caller to read. Tapping a row, selectAll and selectNone each update
 * these together and post an InterestAdd event with the new count.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.TagInfo;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterestAdapter extends BaseAdapter {

    public Activity mActivity;
    public List<TagInfo> list;
    public boolean allChecked;
    /**
     * Ids of checked tags in the order they were chosen; selectTotal is raised and lowered
     * alongside it.
     */
    public List<Integer> selectList = new ArrayList<Integer>();
    public Map<String, String> map = new HashMap<String, String>();
    public int selectTotal = 0;
    private int clolumWidth;

    public InterestAdapter(Activity act, List<TagInfo> list) {
        mActivity = act;
        // 设置列宽度
        clolumWidth = (AppUtils.getScreenWidth() - AppUtils.getMediaHeight() * 4) / 3;

        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as item ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TagInfo tagInfo;
        tagInfo = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mActivity, R.layout.item_interest, null);
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.image_view);
            // Makes the image a square of the column width, using layout params that match a
            // LinearLayout parent.
            holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(clolumWidth, clolumWidth));
            holder.checkText = (CheckedTextView) convertView
                    .findViewById(R.id.check_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 绑定图片
        ImageCacheUtil.bindImage(mActivity, holder.imageView, tagInfo.tiu);
        // 设置文字
        holder.checkText.setText(tagInfo.tt);
        // The check mark is reset from the tag on every bind, as a recycled view may carry another
        // tag's state.
        if (tagInfo.checked) {
            holder.checkText.setChecked(true);
        } else {
            holder.checkText.setChecked(false);
        }

        ViewHolder tempHolder = holder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the view's check mark, which was just set from
                // tagInfo.checked, so the two stay in step.
                if (tempHolder.checkText.isChecked()) {
                    tempHolder.checkText.setChecked(false);
                    tagInfo.checked = false;
                    // Integer.valueOf makes this remove(Object), which drops the id itself rather
                    // than the element at index ti.
                    selectList.remove(Integer.valueOf(tagInfo.ti));
                    selectTotal--;
                } else {
                    tempHolder.checkText.setChecked(true);
                    tagInfo.checked = true;
                    selectTotal++;
                    selectList.add(Integer.valueOf(tagInfo.ti));
                }
                // Posted after every toggle so listeners receive the new total.
                EventBus.getDefault().post(new AppBusEvent.InterestAdd(selectTotal));
            }
        });
        return convertView;
    }

    class ViewHolder {
        private ImageView imageView;
        private CheckedTextView checkText;
    }

    public void selectAll() {
        // Clears first so no id is added twice. Afterwards the list holds every tag id and the
        // count equals the number of tags.
        selectTotal = 0;
        selectList.clear();
        for (int i = 0; i < list.size(); i++) {
            TagInfo tagInfo = list.get(i);
            tagInfo.checked = true;
            selectList.add(Integer.valueOf(tagInfo.ti));
            selectTotal++;
        }
        // Redraws visible rows from the updated checked flags.
        notifyDataSetChanged();
        allChecked = true;
        EventBus.getDefault().post(new AppBusEvent.InterestAdd(selectTotal));
    }

    public void selectNone() {
        // Unchecks every tag and empties the selection, so the posted count is 0.
        selectTotal = 0;
        selectList.clear();
        for (int i = 0; i < list.size(); i++) {
            TagInfo tagInfo = list.get(i);
            tagInfo.checked = false;
        }
        notifyDataSetChanged();
        allChecked = false;
        EventBus.getDefault().post(new AppBusEvent.InterestAdd(selectTotal));
    }
}
