/*
 * Builds child rows for a grouped user list, one row per User, showing the avatar, the name, and
 * an add-friend button, an invite button or neither. The user's role comes from the
 * LeaderCheckBean list filled by addLeaderCheckInfos and is looked up by the user's ui. The login
 * user, read once in the constructor, marks the viewer's own row. Registered users (ui above 0)
 * open a profile from the avatar and a friend request page from the button; unregistered ones open
 * an SMS invite.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

public class MobileAdapter extends MBaseExpandableAdapter<User> {
	private User loginUser;// 登录用户的实体

	public int firstVisibleItem;
	public int visibleItemCount;
    /**
     * Only grows through addLeaderCheckInfos; the getter returns this same list, not a copy.
     */
    private ArrayList<LeaderCheckBean> leaderCheckBeanArrayList=new ArrayList<LeaderCheckBean>();

	public MobileAdapter(Activity c, List<String> grouList,
						 List<List<User>> list) {
		super(c, grouList, list);
		// Read once, so a later change of login user is not seen by this adapter.
		loginUser = SharePrefUtil.getInstance().getLoginUser();
	}

    public ArrayList<LeaderCheckBean> getLeaderCheckBeanArrayList(){
        return leaderCheckBeanArrayList;
    }

    public void addLeaderCheckInfos(List<LeaderCheckBean> leaderCheckBeanList){
        // Appends without removing duplicates, so repeated calls with the same beans grow the
        // list.
        leaderCheckBeanArrayList.addAll(leaderCheckBeanList);
    }

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
							 ViewGroup parent) {
		final User user = childList.get(groupPosition).get(childPosition);
		ChildHolder holder = null;
		if (convertView == null) {
			holder = new ChildHolder();
			convertView = inflater.inflate(R.layout.item_mobile, null);
			holder.headImage = (CircularImage) convertView
					.findViewById(R.id.head_image);
			holder.headImageIco = (ImageView) convertView.findViewById(R.id.head_image_small_iv);
			// Forces the small icon to 10 dp square in code, whatever the layout file sets.
			holder.headImageIco.getLayoutParams().height = AppUtils.dpToPx(10f);
			holder.headImageIco.getLayoutParams().width = AppUtils.dpToPx(10f);
			holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
			holder.addFriendButton = (CheckedTextView) convertView.findViewById(R.id.add_friend);//加好友
			// Keeps the button's starting text so a recycled row that showed the sent label can
			// restore it.
			holder.addFriendText = holder.addFriendButton.getText();
			holder.inviteButton = (TextView) convertView.findViewById(R.id.invite_button);//邀请
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

        // The numeric ui is turned into a string key, so ui 42 is looked up as "42".
        int role= UserUtil.getUserRole(UserUtil.getLeaderCheckBean(leaderCheckBeanArrayList,user.ui+""));
        UserViewHelper userViewHelper=new UserViewHelper(holder.headImage,holder.headImageIco,holder.usernameText);
        userViewHelper.initData(mContext,role,user);

		//设置按钮显示邀请还是加好友
		if(user.ui <= 0){ //未注册的
			holder.addFriendButton.setVisibility(View.GONE);
			holder.inviteButton.setVisibility(View.VISIBLE);
		}else {//注册了的
			if(user.ui == loginUser.ui){
				//是自己
				holder.addFriendButton.setVisibility(View.GONE);
				holder.inviteButton.setVisibility(View.GONE);
			}else {
				if (user.isf == 1) {
					//已是好友
					holder.addFriendButton.setVisibility(View.GONE);
					holder.inviteButton.setVisibility(View.GONE);
				} else if(user.isf == 2) {
					holder.inviteButton.setVisibility(View.GONE);
					holder.addFriendButton.setVisibility(View.VISIBLE);
					holder.addFriendButton.setText(holder.addFriendText);
					holder.addFriendButton.setEnabled(true);
				} else if(user.isf == 3){
					holder.inviteButton.setVisibility(View.GONE);
					holder.addFriendButton.setVisibility(View.VISIBLE);
					holder.addFriendButton.setText("已发送邀请");
					holder.addFriendButton.setEnabled(false);
				}else{
					holder.inviteButton.setVisibility(View.GONE);
					holder.addFriendButton.setVisibility(View.VISIBLE);
					holder.addFriendButton.setText(holder.addFriendText);
					holder.addFriendButton.setEnabled(true);
				}
			}
		}


		// Listeners follow the same ui split; in each branch the button not given a listener here
		// is hidden above, so a listener left from an earlier row cannot be tapped.
		if(user.ui > 0) { //点击查看个人资料
			holder.headImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mContext, UserCardActivity.class);
					intent.putExtra("ui", user.ui);
					mContext.startActivity(intent);
				}
			});
			holder.addFriendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					//加好友，跳转到申请添加好友页面
					Intent intent = new Intent(mContext, FriendApplyActivity.class);
					intent.putExtra("name", user.un);
					intent.putExtra("ui", user.ui);
					mContext.startActivity(intent);

				}
			});
		}else {
			// Cleared so an unregistered row does not open the profile of a user who was shown
			// earlier in this recycled view.
			holder.headImage.setOnClickListener(null);
			holder.inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The smsto URI carries the user's phone number p, so the messaging app opens
					// addressed to it, with a body that starts with the login user's name.
					Uri smsToUri = Uri.parse("smsto:"+user.p);
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", loginUser.un+"想邀请您一起体验贝尔生存训练营，此刻正在户外星球等着您哦！http://a.app.qq.com/o/simple.jsp?pkgname=com.lordara.lordara");
					mContext.startActivity(intent);

				}
			});
		}

		return convertView;

	}

	final class ChildHolder {
		CircularImage headImage;//头像
        ImageView headImageIco;//头像小图标
		TextView usernameText;//用户名
		CheckedTextView addFriendButton;//加好友的按钮
		CharSequence addFriendText;//加好友按钮的默认文字
		TextView inviteButton;//邀请按钮
	}
}
