/*
 * Shows enrollments grouped into inner lists, one row per inner list. The avatar, gender icon and
 * name come from the first entry of each group, and the count is the group's size. getLastId walks
 * to the final entry of the final group to get its acei, and returns 0 when there are no groups.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.model.User;

import java.util.List;

/**
 * 活动--参加列表
 */
public class ActiveEnrollListAdapter extends SimpleBaseAdapter<List<ActiveEnrollInfo>> {

    public int firstVisibleItem;
    public int visibleItemCount;

    private User loginUser;
    private int leaderUi;
    private LayoutInflater inflater;

    public ActiveEnrollListAdapter(Activity context, List<List<ActiveEnrollInfo>> list, int leaderUi) {
        super(context, list);
        inflater = LayoutInflater.from(context);
        this.leaderUi = leaderUi;
        this.loginUser = SharePrefUtil.getInstance().getLoginUser();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the first entry is bound, so every inner list must hold at least one entry.
        ActiveEnrollInfo activeEnrollInfo = list.get(position).get(0);

        ViewHolder holder;
        // A recycled view without a tag is inflated anew, so the ViewHolder cast only meets views
        // tagged here.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.item_active_enroll_list, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.headImage = (ImageView) convertView.findViewById(R.id.head_image);
            holder.sexImage = (ImageView) convertView.findViewById(R.id.sex_image);
            holder.numText = (TextView) convertView.findViewById(R.id.num_text);
            holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
            holder.stateText = (TextView) convertView.findViewById(R.id.state_text);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageCacheUtil.bindImage(mActivity, holder.headImage, activeEnrollInfo.user.iu);

        // The shown name is the enrollment's acen, not the user's own name field.
        holder.usernameText.setText(activeEnrollInfo.acen);
        // A ug of 1 gets the woman icon. Every other value, 0 or unset included, gets the man
        // icon.
        if (activeEnrollInfo.user.ug == 1) {
            holder.sexImage.setImageResource(R.drawable.user_sex_woman_ic);
        } else {
            holder.sexImage.setImageResource(R.drawable.user_sex_man_ic);
        }

        // Html.fromHtml renders the font tag as a colored span, so only the number is tinted. The
        // number is the count of entries in this group. A group of three, for example, shows 人数：3.
        holder.numText.setText(Html.fromHtml("人数：<font color='#9dc8be'>" + list.get(position).size() + "</font>"));

        return convertView;
    }

    final class ViewHolder {
        ImageView headImage;//头像
        ImageView sexImage;//性别
        TextView usernameText;//用户名
        TextView numText;//人数
        TextView stateText;//状态
    }

    public int getLastId() {
        int size = list.size();
        int acei = 0;
        if (size > 0) {
            List<ActiveEnrollInfo> activeEnrollInfoList = list.get(size - 1);
            // Takes the last entry of the last group. That inner list must not be empty, or the
            // index becomes -1.
            acei = activeEnrollInfoList.get(activeEnrollInfoList.size() - 1).acei;
        }
        return acei;
    }

}
