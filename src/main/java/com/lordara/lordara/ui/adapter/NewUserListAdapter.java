/*
 * Renders one row per like record, where each record holds a user id and a like time, and looks up
 * that user's profile in a caller-supplied map keyed by the same id string. When the map has the
 * user, the row shows avatar, name, signature and gender, and shows an add-friend icon under a
 * friendship condition. When it does not, the row falls back to the raw id as the name and clears
 * the other fields. A tap on any row opens the user's info screen with the id parsed as an
 * integer.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.LikeUserBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.utils.UserUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewUserListAdapter extends SimpleBaseAdapter<LikeUserBean> {

    /**
     * The map is read on every getView call, so users the caller adds to it later appear once
     * notifyDataSetChanged runs.
     */
    private HashMap<String, User> userHashMap;
    private User loginUser = SharePrefUtil.getInstance().getLoginUser();

    public NewUserListAdapter(Activity context,
                              List<LikeUserBean> userList,
                              HashMap<String, User> userHashMap) {
        super(context, userList);
        this.userHashMap = userHashMap;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final LikeUserBean likeUserBean = list.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_new_user, null);
            holder = new ViewHolder();
            // The tag is set before the fields are filled, which works because the same holder
            // object is stored and then populated.
            convertView.setTag(holder);
            holder.userImage = (ImageView) convertView.findViewById(R.id.user_item_image);
            holder.userImageIco = (ImageView) convertView.findViewById(R.id.user_head_small_iv);
            holder.usernameText = (TextView) convertView.findViewById(R.id.user_name_text);
            holder.contentText = (TextView) convertView.findViewById(R.id.user_info_text);
            holder.addFriendButton = (ImageView) convertView.findViewById(R.id.add_friend_button);
            holder.sexText = (TextView) convertView.findViewById(R.id.user_sex_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.user_time_text);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final User user = userHashMap.get(likeUserBean.getLike_uid());
        if (user != null) {
            //头像
            ImageCacheUtil.bindImage(mActivity,
                    holder.userImage,
                    user.iu,
                    user.ug == 1 ? "womanSmall" : "manSmall");
            //用户名称
            holder.usernameText.setText(user.un);
            //签名
            holder.contentText.setText(user.usd);
            //性别
            switch (user.ug) {
                // 0 maps to male, 1 to female, and any other value to undisclosed.
                case 0:
                    holder.sexText.setText("男");
                    break;
                case 1:
                    holder.sexText.setText("女");
                    break;
                default:
                    holder.sexText.setText("保密");
                    break;
            }
            //处理加好友逻辑
            if (user.ui != loginUser.ui && user.isf == 2) {
                holder.addFriendButton.setVisibility(View.VISIBLE);
            } else {
                holder.addFriendButton.setVisibility(View.GONE);
            }
        } else {//user为null
            // Every field is reset in this branch because a recycled row may still show a previous
            // user.
            holder.userImage.setImageResource(R.drawable.user_head_default);
            holder.usernameText.setText(likeUserBean.getLike_uid());
            holder.contentText.setText("");
            holder.sexText.setText("");
            holder.addFriendButton.setVisibility(View.GONE);
        }
        //处理用户级别
        holder.userImageIco.setImageResource(UserUtil.getUserHeadSmallIcoRes(UserUtil.getUserRole(user)));
        // The like time is treated as epoch milliseconds.
        holder.timeText.setText(TimeUtil.getShowTime(new Date(likeUserBean.getLike_time())));
        //点击跳转用户详情
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, UserInfoActivity.class);
                // The string id is converted to an Integer because the info screen reads the "ui"
                // extra as an integer.
                intent.putExtra("ui", Integer.valueOf(likeUserBean.getLike_uid()));
                mActivity.startActivity(intent);
            }
        });
        return convertView;
    }

    final class ViewHolder {
        ImageView userImage;
        ImageView userImageIco;
        TextView usernameText;
        TextView contentText;
        ImageView addFriendButton;
        TextView sexText;
        TextView timeText;
    }

    /**
     * Also guards against a null list, and returns the like_uid of the last record or an empty
     * string.
     */
    public String getLastId() {
        return list != null && !list.isEmpty() ? list.get(list.size() - 1).getLike_uid() : "";
    }
}
