/*
 * Lays out a group's members in a grid followed by action cells. The group owner, whose login ui
 * equals group.goi, gets an add cell and then a remove-mode toggle at the end, while everyone else
 * gets only the add cell. While the del flag is set, each member cell except the owner's shows a
 * kick badge; tapping it opens a confirmation dialog, and confirming posts /group/kick, after
 * which the user is dropped from the shared list and the grid is redrawn. The add cell opens
 * GroupUserInviteActivity with a copy of the current members.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.group.GroupUserInviteActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class GroupUsersGridAdapter extends SimpleBaseAdapter<User> {

    Group group;
    /**
     * Read once when the adapter is built; every owner check in getCount and getView compares its
     * ui against group.goi.
     */
    private User loginUser;
    private boolean del;//是否删除成员状态
    private int columnWidth;//邀请图片的宽度

    public boolean isDel() {
        return del;
    }

    public void setDel(boolean del) {
        this.del = del;
    }

    public GroupUsersGridAdapter(Activity context, List<User> list, Group group) {
        super(context, list);
        this.group = group;
        this.loginUser = SharePrefUtil.getInstance().getLoginUser();
        // The cell side is screen width minus seven times getLardgeHeight, divided by six with
        // truncation; a 1080 px screen and a 20 px height give (1080 - 140) / 6 = 156.
        this.columnWidth = (AppUtils.getScreenWidth() - (AppUtils.getLardgeHeight() * 7)) / 6;
    }

    @Override
    public int getCount() {
        // Members plus the trailing action cells. With 5 members the owner gets 7 positions (0 to
        // 4 members, 5 add, 6 toggle), and anyone else gets 6 (0 to 4 members, 5 add); getView and
        // the button listener both locate the action cells from this count.
        return list.size() + (loginUser.ui == group.goi ? 2 : 1);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        ViewHolder viewHolder = null;
        // Views are looked up and sized only on first inflation, and the ViewHolder in the tag
        // carries them over to recycled cells.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mActivity, R.layout.item_groupgridusers,
                    null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
            viewHolder.kickImage = (ImageView) convertView.findViewById(R.id.kick_image);
            viewHolder.userLayout = convertView.findViewById(R.id.user_layout);
            viewHolder.imageButton = (ImageButton) convertView.findViewById(R.id.image_button);
            viewHolder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(columnWidth, columnWidth));
            viewHolder.imageButton.setLayoutParams(new FrameLayout.LayoutParams(columnWidth, columnWidth));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final User follow;
        if (loginUser.ui == group.goi && position == getCount() - 1) {//群主登陆状态只有一个减号按钮
            viewHolder.userLayout.setVisibility(View.GONE);
            viewHolder.imageButton.setVisibility(View.VISIBLE);
            viewHolder.imageButton.setBackgroundResource(R.drawable.group_user_del_btn);
        } else if ((loginUser.ui == group.goi && position == getCount() - 2) || (loginUser.ui != group.goi && position == getCount() - 1)) {//其他是处理加号按钮
            viewHolder.userLayout.setVisibility(View.GONE);
            viewHolder.imageButton.setVisibility(View.VISIBLE);
            viewHolder.imageButton.setBackgroundResource(R.drawable.group_user_add_btn);
        } else {
            viewHolder.userLayout.setVisibility(View.VISIBLE);
            viewHolder.imageButton.setVisibility(View.GONE);
            // follow is assigned only in this member branch, and the kick listener below captures
            // it, so each badge acts on the user who held this position when the cell was bound.
            follow = list.get(position);
            ImageCacheUtil.bindImage(mActivity, viewHolder.imageView, follow.iu, follow.ug == 1 ? "womanSmall" : "manSmall");
            if (del && group.goi != follow.ui) {//剔除群成员状态，且群主的头像不显示剔除按钮
                viewHolder.kickImage.setVisibility(View.VISIBLE);
                viewHolder.kickImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog(follow);
                    }
                });
            } else {
                viewHolder.kickImage.setVisibility(View.GONE);
            }

        }
        // Looks the user up by position at tap time rather than at bind time, then opens the
        // profile screen with that user's ui under "ui".
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = list.get(position);
                Intent intent = new Intent(mActivity, UserCardActivity.class);
                intent.putExtra("ui", user.ui);
                mActivity.startActivity(intent);
            }
        });

        // Works out from position and getCount which action cell was tapped. The owner's last cell
        // flips del and redraws every cell, so the kick badges appear or vanish together; any
        // other button opens the invite screen.
        viewHolder.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginUser.ui == group.goi && position == getCount() - 1) {//对于群组的群主显示减号按钮
                    del = !del;
                    notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(mActivity, GroupUserInviteActivity.class);
                    // The extra takes an ArrayList of Parcelable items, so the members are copied
                    // into a fresh ArrayList and sent along with the group id under "gi".
                    ArrayList<User> users = new ArrayList<>();
                    users.addAll(list);
                    intent.putExtra("gi", group.gi);
                    intent.putParcelableArrayListExtra("users",users);
                    mActivity.startActivity(intent);
                }
            }
        });
        return convertView;
    }

    public class ViewHolder {
        public ImageView kickImage;
        public ImageView imageView;
        public ImageButton imageButton;
        public View userLayout;
    }

    /**
     * Posts the kick with the login token, the target ui and the group gi. In doInUI, success
     * removes that same User object from the list and refreshes the grid, and any other status
     * shows the server's message.
     */
    private void doDelFollow(final User user) {
        new HttpHelper(mActivity).post(Request.getRequset("/group/kick"), "踢出中...", new AbstractHttpListener() {

            @Override
            public void doInBackground(Request request, Response response) {

            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    list.remove(user);
                    GroupUsersGridAdapter.this.notifyDataSetChanged();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                final TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                params.put("ui", user.ui);
                params.put("gi", group.gi);
                return params;
            }
        });

    }


    private void showDialog(final User follow) {
        // Only the positive button leads to doDelFollow; any other button leaves the member in
        // place.
        DialogImpl.getInstance().showDialog(mActivity, null, "要踢出 " + follow.un + " 吗？", new DialogCallBack() {

            @Override
            public void onClick(int what) {
                switch (what) {
                    case DialogInterface.BUTTON_POSITIVE://确定
                        doDelFollow(follow);
                        break;
                    default:
                        break;
                }
            }
        });
    }


}
