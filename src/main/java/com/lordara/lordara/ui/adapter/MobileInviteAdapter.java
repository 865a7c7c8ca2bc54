/*
 * Displays grouped users in an expandable list, each child row showing an avatar, a name, a role
 * badge and an invite button, and sends invitations for one group. The role shown comes from the
 * LeaderCheckBean entries added through addLeaderCheckInfos, matched by each user's ui. Tapping
 * the button either posts a "/group/invite" request (when ui is positive) or opens an SMS composer
 * addressed to p. After a successful invite, the background callback sets the user's unable flag
 * and the UI callback updates the button only if the row lies in the window described by
 * firstVisibleItem and visibleItemCount. The UI callback then posts a GroupEvent on EventBus.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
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
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MobileInviteAdapter extends MBaseExpandableAdapter<User> {
	/**
	 * Both fields are public and are read only in doInvite, so the hosting list must keep them
	 * current; otherwise a finished invite leaves the tapped button unchanged until the row is
	 * rebound.
	 */
	public int firstVisibleItem;
	public int visibleItemCount;
	private User loginUser;
	private long groupId;
	/**
	 * Searched for every bound row using the user's ui as a string; addLeaderCheckInfos only
	 * appends, so entries accumulate across calls.
	 */
	private ArrayList<LeaderCheckBean> leaderCheckBeanArrayList=new ArrayList<LeaderCheckBean>();
	public ArrayList<LeaderCheckBean> getLeaderCheckBeanArrayList() {
		return leaderCheckBeanArrayList;
	}
	public void addLeaderCheckInfos(List<LeaderCheckBean> leaderCheckBeanList) {
		leaderCheckBeanArrayList.addAll(leaderCheckBeanList);
	}

	public MobileInviteAdapter(Activity context, List<String> grouList,
			List<List<User>> list, long groupId) {
		super(context, grouList, list);
		this.groupId = groupId;
		// The login user is read once here, and this snapshot is used both to hide the own row and
		// to build request and SMS parameters.
		loginUser = SharePrefUtil.getInstance().getLoginUser();
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
	
		final User user = childList.get(groupPosition).get(childPosition);
		ChildHolder childHolder;
		// A new row is inflated only when there is no recycled view; otherwise the cached
		// ChildHolder from the tag is reused and every field below is rebound.
		if (convertView == null) {
			childHolder = new ChildHolder();
			convertView = inflater.inflate(R.layout.item_mobileinvite, null);
			childHolder.headImage = (CircularImage) convertView
					.findViewById(R.id.head_image);
			childHolder.headImageIco = (ImageView) convertView
					.findViewById(R.id.head_image_small_iv);
			// The badge is forced to a 10 dp square only at inflation; recycled rows keep the size
			// set here.
			childHolder.headImageIco.getLayoutParams().height = (int) AppUtils
					.dpToPx(10);
			childHolder.headImageIco.getLayoutParams().width = (int) AppUtils
					.dpToPx(10);
			childHolder.usernameText = (TextView) convertView
					.findViewById(R.id.username_text);
			childHolder.inviteButton = (TextView) convertView
					.findViewById(R.id.invite_button);
			
			convertView.setTag(childHolder);
		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}
		// 设置数据
		LeaderCheckBean leaderCheckBean = UserUtil.getLeaderCheckBean(leaderCheckBeanArrayList, user.ui+"");
		int userRole = UserUtil.getUserRole(leaderCheckBean);
		new UserViewHelper(childHolder.headImage, childHolder.headImageIco,
				childHolder.usernameText).initData(mContext, userRole, user);
		
		// The login user cannot invite themselves, so their row has no button.
		if (user.ui == loginUser.ui) {
			childHolder.inviteButton.setVisibility(View.GONE);
		} else {
			childHolder.inviteButton.setVisibility(View.VISIBLE);

			// The unable flag drives both the text and the enabled state, so a recycled row shows
			// the current user's state rather than the previous occupant's.
			if (user.unable) {
				childHolder.inviteButton.setText("已邀请");
			} else {
				childHolder.inviteButton.setText("邀请");
			}
			childHolder.inviteButton.setEnabled(!user.unable);
			// The listener is replaced on each bind so it captures this row's user and position.
			childHolder.inviteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A positive ui goes through the server request; any other value falls back to
					// an SMS to p whose body is the login user's un followed by the invitation
					// text.
					if (user.ui > 0) {
						// The position passed on is childPosition + 1 and ignores groupPosition;
						// for example, childPosition 2 becomes 3, and the button updates only if
						// firstVisibleItem ≤ 3 < firstVisibleItem + visibleItemCount.
						doInvite(childPosition + 1, user, ((TextView) v));
					} else {
						Uri smsToUri = Uri.parse("smsto:"
								+ user.p);
						Intent mIntent = new Intent(Intent.ACTION_SENDTO,
								smsToUri);
						mIntent.putExtra(
								"sms_body",
								loginUser.un
										+ "邀请你加入户外星球");
						mContext.startActivity(mIntent);
					}
				}
			});
		}

		return convertView;
	}

	private void doInvite(final int position, final User follow,
			final TextView inviteButton) {
		new HttpHelper(mContext).post(Request.getRequset("/group/invite"),
				"邀请发送中...", new AbstractHttpListener() {

					@Override
					public void doInBackground(Request request,
							Response response) {
						int status = response.getSuccess();
						if (status == Constants.STATUS_SUCCESS) {
							// Setting the model flag here means a later getChildView renders the
							// user as invited even when the row is off-screen now.
							follow.unable = true;
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							// The captured TextView is touched only inside the visible window,
							// since outside it the view may already be bound to another user.
							if (position >= firstVisibleItem
									&& position < (firstVisibleItem
											+ visibleItemCount)) {
								inviteButton.setText("已邀请");
								inviteButton.setEnabled(false);
							}
							List<User> users = new ArrayList<User>();
							users.add(follow);
							// Listeners receive code 5 together with a single-element list holding
							// the invited user.
							EventBus.getDefault().post(new AppBusEvent.GroupEvent(5, users));
						} else {
							// On failure the server message is shown and unable stays false, so
							// the button remains active.
							AppUtils.showMsgCenter(mContext,
									response.getMsg());
						}

					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("gi", groupId);
				
						// The members are sent as a JSON array string; a follow with ui 42 is sent
						// as "[42]".
						List<Integer> gma = new ArrayList<Integer>();
						gma.add(follow.ui);
						params.put("gma", new Gson().toJson(gma));
						return params;
					}
				});
	}


	/**
	 * Caches the row's views so that rebinding avoids repeated findViewById lookups.
	 */
	final class ChildHolder {
		CircularImage headImage;
		ImageView headImageIco;
		TextView usernameText;
		TextView inviteButton;
	
	}

}
