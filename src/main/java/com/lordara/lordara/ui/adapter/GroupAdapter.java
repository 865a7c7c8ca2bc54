/*
 * Shows a flat list of Group entries that mixes two row kinds chosen by Group.type. Type 0 is a
 * group row with an image, name, member count and description that opens GroupSettingActivity when
 * tapped. Type 1 is a plain TextView section header, and PinnedSectionListView pins it.
 * getPositionForSection scans the list for the first entry whose uppercased name begins with the
 * given section character. It returns that entry's index, or -1 when there is none.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.ui.group.GroupSettingActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.List;

public class GroupAdapter extends SimpleBaseAdapter<Group> implements
        PinnedSectionListView.PinnedSectionListAdapter {

    public GroupAdapter(Activity context, List<Group> list) {
        super(context, list);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Group group = list.get(position);
        int type = getItemViewType(position);
        // Because getViewTypeCount and getItemViewType are overridden, ListView only hands back a
        // recycled view of the same type. The cached holder therefore matches the row kind, and
        // type must be 0 or 1.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_group, null);
                    holder.groupImage = (ImageView) convertView
                            .findViewById(R.id.group_image);
                    holder.groupNameText = (TextView) convertView
                            .findViewById(R.id.groupname_text);
                    holder.userNumText = (TextView) convertView
                            .findViewById(R.id.group_usernum_text);
                    holder.groupDesText = (TextView) convertView
                            .findViewById(R.id.groupdes_text);
                    break;
                case 1:
                    // Header rows are built in code rather than inflated. Their holder only fills
                    // pinyinText, and the TextView itself is the row.
                    holder.pinyinText = new TextView(mActivity);
                    convertView = holder.pinyinText;
                    convertView.setBackgroundColor(parent.getResources().getColor(R.color.bg_color));
                    holder.pinyinText.setTextSize(14);
                    int pLeft = AppUtils.getLardgeHeight();
                    int pTop = AppUtils.getSmallHeight();
                    holder.pinyinText.setPadding(pLeft, pTop, pLeft, pTop);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding follows the same type value used for inflation, so the group fields are only
        // touched on views that have them.
        if (type == 0) {
            ImageCacheUtil.bindImage(mActivity, holder.groupImage, group.iu, "auto");
            holder.groupNameText.setText(group.gn);
            holder.groupDesText.setText(group.de);
            holder.userNumText.setText("人数：" + group.gmc);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, GroupSettingActivity.class);
                    // The group id is sent as a string extra, and includeMe is always true.
                    intent.putExtra("gi", "" + group.gi);
                    intent.putExtra("includeMe", true);
                    mActivity.startActivity(intent);
                }
            });
        } else {
            holder.pinyinText.setText(group.gn);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Group group = (Group) getItem(position);
        // The row type is read straight from the item, so the data decides which rows are headers.
        return group.type;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only header rows (type 1) are pinned at the top while scrolling.
        return viewType == 1;
    }

    /**
     * Compares the uppercased first character of each name with section as a character code. For
     * example, section 'B' (66) matches a name "beta", because 'B' == 66. Both header and group
     * rows are checked in order, and every gn must be non-empty.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < this.getCount(); i++) {
            Group group = (Group) this.getItem(i);
            String sortStr = group.gn;
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    final class ViewHolder {
        ImageView groupImage;//群图片
        TextView groupNameText;//群名
        TextView userNumText;//群人数
        TextView groupDesText;//群描述
        TextView pinyinText;
    }

}
