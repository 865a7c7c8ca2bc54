/*
 * Feeds a two-level expandable list of enrollments from the base adapter's strList and childList.
 * Group 0 is headed 已报名, and every later group is headed 待审核通过. Each group header shows its
 * strList entry in red as a count. Each child row shows a user's avatar, gender icon, name and the
 * size of that entry's acea list, and tapping it opens that user's profile. A single TextView
 * serves as the pinned header, and updatePinnedHeader rewrites it with the strList entry of the
 * first visible group.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.List;

/**
 * 活动--参加列表
 */
public class ActiveEnrollListAdapter2 extends MBaseExpandableAdapter<ActiveEnrollInfo> {

    public ActiveEnrollListAdapter2(Activity context, List<String> grouList, List<List<ActiveEnrollInfo>> list) {
        super(context, grouList, list);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        // childList is indexed first by group and then by child, so each group position must have
        // a matching inner list.
        final ActiveEnrollInfo activeEnrollInfo = childList.get(groupPosition).get(childPosition);

        ChildHolder holder;
        // Only a null view is inflated. Any reused view must carry the ChildHolder tag set here.
        if (view == null) {
            view = inflater.inflate(R.layout.item_active_enroll_list, null);
            holder = new ChildHolder();
            view.setTag(holder);

            holder.headImage = (ImageView) view.findViewById(R.id.head_image);
            holder.sexImage = (ImageView) view.findViewById(R.id.sex_image);
            holder.numText = (TextView) view.findViewById(R.id.num_text);
            holder.usernameText = (TextView) view.findViewById(R.id.username_text);
            holder.stateText = (TextView) view.findViewById(R.id.state_text);

        } else {
            holder = (ChildHolder) view.getTag();
        }

        // user_head_default is given as the placeholder for the avatar.
        ImageCacheUtil.bindImage(mContext, holder.headImage, activeEnrollInfo.user.iu, R.drawable.user_head_default);

        // The name comes from the nested user's un field.
        holder.usernameText.setText(activeEnrollInfo.user.un);
        // A ug of 1 selects the woman icon, and any other value selects the man icon.
        if (activeEnrollInfo.user.ug == 1) {
            holder.sexImage.setImageResource(R.drawable.user_sex_woman_ic);
        } else {
            holder.sexImage.setImageResource(R.drawable.user_sex_man_ic);
        }

        // The count is the number of elements in acea for this single enrollment.
        holder.numText.setText(Html.fromHtml("人数：<font color='#9dc8be'>" + activeEnrollInfo.acea.size() + "</font>"));

        // A new listener on every bind keeps recycled rows pointing at their current user.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("ui", activeEnrollInfo.user.ui);
                mContext.startActivity(intent);
            }
        });
        return view;
    }

    final class ChildHolder {
        ImageView headImage;//头像
        ImageView sexImage;//性别
        TextView usernameText;//用户名
        TextView numText;//人数
        TextView stateText;//状态
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_active_enroll_list_header, null);
            holder = new GroupHolder();

            holder.titleText = (TextView) view.findViewById(R.id.title_text);
            holder.numText = (TextView) view.findViewById(R.id.num_text);

            view.setTag(holder);
        } else {
            holder = (GroupHolder) view.getTag();
        }

        // Only the first group is labeled as enrolled. Every group after it gets the
        // pending-approval title.
        if (groupPosition == 0) {
            holder.titleText.setText("已报名");
        } else {
            holder.titleText.setText("待审核通过");
        }

        // The red figure is the group's strList entry shown as it is, not a size computed here.
        holder.numText.setText(Html.fromHtml("人数：<font color='#ff0000'>" + strList.get(groupPosition) + "</font>"));
        return view;
    }

    class GroupHolder {
        TextView titleText;
        TextView numText;
    }

    @Override
    public View getPinnedHeader() {
        TextView headerView = new TextView(mContext);
        headerView.setBackgroundResource(R.color.bg_color);
        // The left padding is medium, the top and bottom padding are small, and the right padding
        // is 0.
        headerView.setPadding(AppUtils.getMediaHeight(),
                AppUtils.getSmallHeight(), 0, AppUtils.getSmallHeight());
        // AbsListView.LayoutParams is used because the header is laid out like a list child,
        // filling the width and wrapping its height.
        headerView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return headerView;
    }

    @Override
    public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
        // Returns early when there are no groups or no group is visible. firstVisibleGroupPos must
        // also stay below strList.size(), because the get call below does not check it.
        if (strList.size() == 0 || firstVisibleGroupPos < 0)
            return;

        TextView textView = (TextView) headerView;
        textView.setText(strList.get(firstVisibleGroupPos));
    }
}
