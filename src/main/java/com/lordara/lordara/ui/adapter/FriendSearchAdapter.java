/*
 * Shows friend-search results, each with an avatar, a name, a role badge and an add-friend button
 * whose state comes from the user's isf code. getView reuses row views through ViewHolder and
 * looks up the user's leader-check record for the role. It then sets the button for the user's own
 * account, an existing friend, a user who can be added, or an invitation already sent. Tapping add
 * opens FriendApplyActivity for that user, and tapping the avatar opens the user card.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.msg.FriendApplyActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友搜索适配器
 */
public class FriendSearchAdapter extends SimpleBaseAdapter<User> {
    private User loginUser;
    // 领队认证信息
    private ArrayList<LeaderCheckBean> leaderCheckBeanArrayList = new ArrayList<LeaderCheckBean>();

    public FriendSearchAdapter(Activity context, List<User> list) {
        super(context, list);
        // Stored once; its ui is compared with each row so the add button can be hidden on the
        // user's own entry.
        loginUser = SharePrefUtil.getInstance().getLoginUser();
    }

    // GET
    public ArrayList<LeaderCheckBean> getLeaderCheckBeanArrayList() {
        // Returns the field itself, not a copy.
        return leaderCheckBeanArrayList;
    }

    // SET
    public void addLeaderCheckInfos(List<LeaderCheckBean> leaderCheckBeanList) {
        // Appends without removing duplicates and without refreshing, so rows show new roles only
        // when they are next bound.
        leaderCheckBeanArrayList.addAll(leaderCheckBeanList);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final User user = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_friendsearch, null);
            holder = new ViewHolder();
            // The tag is set before the holder is filled. It holds the same holder object, which
            // is filled right after, so a later getTag still finds every view.
            convertView.setTag(holder);
            holder.headImage = (CircularImage) convertView
                    .findViewById(R.id.head_image);
            holder.headImageIco = (ImageView) convertView
                    .findViewById(R.id.head_image_small_iv);

            // The role icon is 12dp here, against 10dp in the friend-request list, and is sized
            // only on inflation.
            holder.headImageIco.getLayoutParams().height = AppUtils.dpToPx(12);
            holder.headImageIco.getLayoutParams().width = AppUtils.dpToPx(12);

            holder.usernameText = (TextView) convertView
                    .findViewById(R.id.username_text);
            holder.addFriendButton = (CheckedTextView) convertView
                    .findViewById(R.id.add_friend);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 增加角色
        int userRole = UserUtil.getUserRole(UserUtil.getLeaderCheckBean(leaderCheckBeanArrayList, "" + user.ui));
        // Uses the three-view UserViewHelper form, since search rows have no content text.
        new UserViewHelper(holder.headImage, holder.headImageIco, holder.usernameText).initData(mActivity, userRole, user);

        // This check comes first, so the user's own account never shows the button even when its
        // isf is 2.
        if (user.ui == loginUser.ui) {
            holder.addFriendButton.setVisibility(View.GONE);
        }
        // 已经是好友
        else if (user.isf == 1) {
            holder.addFriendButton.setVisibility(View.GONE);
        }
        // 可加为好友
        else if (user.isf == 2) {
            // Enabled, shown and relabelled explicitly because a recycled row may have been left
            // disabled by the isf 3 branch or hidden by the others.
            holder.addFriendButton.setEnabled(true);
            holder.addFriendButton.setVisibility(View.VISIBLE);
            holder.addFriendButton.setText("加为好友");

            // The listener is set only in this branch. Rows in the isf 3 state are disabled, so a
            // listener left over from a recycled view does not fire there.
            holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the user's name, id and row index to the apply screen.
                    Intent intent = new Intent(mActivity, FriendApplyActivity.class);
                    intent.putExtra("name", user.un);
                    intent.putExtra("ui", user.ui);
                    // The row index travels with the intent; the screen marks the row by ui.
                    intent.putExtra("position", position);
                    mActivity.startActivity(intent);
                }
            });
        }
        // 已经发送邀请
        else if (user.isf == 3) {
            holder.addFriendButton.setVisibility(View.VISIBLE);

            holder.addFriendButton.setText("已发送邀请");
            holder.addFriendButton.setEnabled(false);
        }

        holder.headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, UserCardActivity.class);
                intent.putExtra("ui", user.ui);
                mActivity.startActivity(intent);
            }
        });

        return convertView;
    }

    // 存放控件
    final class ViewHolder {
        CircularImage headImage;
        ImageView headImageIco;
        TextView usernameText;
        CheckedTextView addFriendButton;
    }
}
