/*
 * Lists incoming friend requests and lets the logged-in user accept or refuse each one. getView
 * binds a row through a recycled ViewHolder, picks the button state from the answered map and
 * wires the buttons to acceptFriend or refuseFriend. Those two methods post the user's token and
 * the requester's ui to the server. A successful reply records the answer in answered and updates
 * the row's buttons at once. Later binds read the same map, so a row scrolled back into view shows
 * its answered state. Leader-check records added through addLeaderCheckInfos decide the role
 * passed along for each avatar.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 好友请求适配器
 */
public class FriendNewAdapter extends SimpleBaseAdapter<User> {
    /**
     * Read once in the constructor. Its tk is sent with every accept or refuse request, so a
     * logged-in user must be stored before the adapter is built.
     */
    private User loginUser;
    // 领队认证信息
    private ArrayList<LeaderCheckBean> leaderCheckBeanArrayList = new ArrayList<LeaderCheckBean>();
    // Requests answered here, by user id: 1 accepted, 2 refused. Rows are drawn from it, as their
    // views are recycled.
    private SparseIntArray answered = new SparseIntArray();

    public FriendNewAdapter(Activity context, List<User> list) {
        super(context, list);
        loginUser = SharePrefUtil.getInstance().getLoginUser();
    }

    // GET
    public ArrayList<LeaderCheckBean> getLeaderCheckBeanArrayList() {
        // Returns the field itself rather than a copy, so a caller's changes show up in later row
        // binds.
        return leaderCheckBeanArrayList;
    }

    // SET
    public void addLeaderCheckInfos(List<LeaderCheckBean> leaderCheckBeanList) {
        // Appends without removing duplicates and without calling notifyDataSetChanged, so visible
        // rows pick up new roles only when they are next bound.
        leaderCheckBeanArrayList.addAll(leaderCheckBeanList);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final User user = list.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_friendnew, null);
            holder.headImage = (CircularImage) convertView
                    .findViewById(R.id.head_image);
            holder.headImageIco = (ImageView) convertView
                    .findViewById(R.id.head_image_small_iv);
            // The small role icon is sized to 10dp only when a row is first inflated; recycled
            // rows keep that size.
            holder.headImageIco.getLayoutParams().height = AppUtils.dpToPx(10);
            holder.headImageIco.getLayoutParams().width = AppUtils.dpToPx(10);
            holder.usernameText = (TextView) convertView
                    .findViewById(R.id.username_text);
            holder.contenttText = (TextView) convertView
                    .findViewById(R.id.content_text);
            holder.refuseButton = (TextView) convertView
                    .findViewById(R.id.refuse_button);
            holder.acceptButton = (TextView) convertView
                    .findViewById(R.id.accept_button);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 增加角色
        int userRole = UserUtil.getUserRole(UserUtil.getLeaderCheckBean(leaderCheckBeanArrayList, "" + user.ui));
        new UserViewHelper(holder.headImage, holder.headImageIco, holder.usernameText,
                holder.contenttText).initData(mActivity, userRole, user);
        // SparseIntArray returns 0 for a missing key, so an unanswered request reads as 0. Every
        // button property is set for all three states because a recycled row may still show
        // another user's answer. With 0 both buttons are shown and enabled. With 1 accept becomes
        // a disabled "已添加" and refuse is hidden. With 2 accept is hidden and refuse becomes a
        // disabled "已拒绝".
        int answer = answered.get(user.ui);
        holder.acceptButton.setText(answer == 1 ? "已添加" : "接受");
        holder.acceptButton.setEnabled(answer == 0);
        holder.acceptButton.setVisibility(answer == 2 ? View.GONE : View.VISIBLE);
        holder.refuseButton.setText(answer == 2 ? "已拒绝" : "拒绝");
        holder.refuseButton.setEnabled(answer == 0);
        holder.refuseButton.setVisibility(answer == 1 ? View.GONE : View.VISIBLE);

        // Listeners are replaced on every bind so they capture this row's user and holder rather
        // than the user the recycled view showed before.
        holder.refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuseFriend(user, holder.acceptButton, holder.refuseButton);
            }
        });

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptFriend(user, holder.acceptButton, holder.refuseButton);
            }
        });

        holder.headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the tapped user's card, passing the id under the extra key "ui".
                Intent intent = new Intent(mActivity, UserCardActivity.class);
                intent.putExtra("ui", user.ui);
                mActivity.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * On success the answer is kept for the user, the accept button becomes a disabled "已添加"
     * label and the refuse button is hidden. user itself is not modified.
     */
    private void acceptFriend(final User user, final TextView acceptButton, final TextView refuseButton) {
        new HttpHelper(mActivity).post(Request.getRequset("/friend/accept"), "发送中", new AbstractHttpListener() {
            List<User> list;

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // The request body holds only the login token and the requester's ui.
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                params.put("ui", user.ui);
                return params;
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                // Any status at or above STATUS_SUCCESS counts as success. A lower status shows
                // the server message and leaves both the row and answered unchanged.
                if (status >= Constants.STATUS_SUCCESS) {
                    // 成功
                    answered.put(user.ui, 1);
                    acceptButton.setText("已添加");
                    acceptButton.setEnabled(false);
                    refuseButton.setVisibility(View.GONE);
                    // Subscribers learn of the new friend through a FriendEvent carrying code 1
                    // and the accepted user.
                    EventBus.getDefault().post(new AppBusEvent.FriendEvent(1, user));

                } else {
                    // 失败
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }
        });
    }

    /**
     * Works like acceptFriend but against /friend/refuse. On success it keeps answer 2 for the
     * user, turns refuse into a disabled "已拒绝" and hides accept. No bus event is posted on this
     * path.
     */
    private void refuseFriend(final User user, final TextView acceptButton, final TextView refuseButton) {
        //请求服务器
        new HttpHelper(mActivity).post(Request.getRequset("/friend/refuse"), "发送中", new AbstractHttpListener() {
            List<User> list;

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                params.put("ui", user.ui);
                return params;
            }

            @Override
            public void doInUI(Request request, Response response) {
                // Uses the same success threshold as acceptFriend; on failure it only shows the
                // server message.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // 成功
                    answered.put(user.ui, 2);
                    refuseButton.setText("已拒绝");
                    refuseButton.setEnabled(false);
                    acceptButton.setVisibility(View.GONE);
                } else {
                    // 失败
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }
        });
    }

    // 存放控件
    final class ViewHolder {
        CircularImage headImage;
        ImageView headImageIco;
        TextView usernameText;
        TextView contenttText;
        TextView refuseButton;
        TextView acceptButton;
    }
}
