package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.listener.UserGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.msg.ChatActivity;
import com.lordara.lordara.ui.msg.ConversationFragment;
import com.lordara.lordara.ui.msg.MsgActivity;
import com.lordara.lordara.ui.msg.NoticeActivity;
import com.lordara.lordara.ui.msg.SystemNoticeActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import java.util.Date;
import java.util.List;

public class ConversationAdapter extends SimpleBaseAdapter<EMConversation> {

	private ConversationFragment.LastMsgNumChange lastMsgNumChange;

	public void setLastMsgNumChange(ConversationFragment.LastMsgNumChange lastMsgNumChange) {
		this.lastMsgNumChange = lastMsgNumChange;
	}

	private Handler handler = new Handler();
	private User loginUser = SharePrefUtil.getInstance().getLoginUser();
	private ModelGetHelper modelGetHelper = new ModelGetHelper(mActivity,handler);
	public ConversationAdapter(Activity context, List<EMConversation> list) {
		super(context, list);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EMConversation conv = list.get(position);
		final ViewHolder holder;
		final EMMessage message = conv.getLastMessage();

		View view = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_conversation, null);
			holder = new ViewHolder();
			view.setTag(holder);
			holder.userImage = (CircularImage) view.findViewById(R.id.head_image);
			holder.userImageIco = (ImageView) view.findViewById(R.id.head_image_small_iv);
			holder.userImageIco.getLayoutParams().height = AppUtils.dpToPx(12f);
			holder.userImageIco.getLayoutParams().width = AppUtils.dpToPx(12f);
			holder.usernameText = (TextView) view.findViewById(R.id.username_text);
			holder.contentText = (TextView) view.findViewById(R.id.content_text);
			holder.timeText = (TextView) view.findViewById(R.id.time_text);
			holder.numText = (TextView) view.findViewById(R.id.num_text);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		holder.userImageIco.setImageResource(0);
		if (conv.getType()!= EMConversation.EMConversationType.GroupChat){
			if (message.getFrom().equals("xitongxiaoxi")){
				holder.userImage.setImageResource(R.drawable.notice_system_item_ic);
				holder.usernameText.setText("贝尔生存训练营消息");
			}else if (message.getFrom().equals("admin")){
				holder.userImage.setImageResource(R.drawable.notice_item_ic);
				holder.usernameText.setText("系统消息");
			}else {
				modelGetHelper.getUser(conv.getUserName(), loginUser.tk, new UserGetListener() {
					@Override
					public void onGetUser(User user) {
						int role = UserUtil.getUserRole(user);
						UserViewHelper helper = new UserViewHelper(holder.userImage,holder.userImageIco,holder.usernameText);
						helper.initData(mActivity, role, user);
					}
				});
			}
		}

		if (message.getType() == EMMessage.Type.TXT) {
			String action = "";
			try {
				action = message.getStringAttribute("action");
			} catch (Exception e) {
				e.printStackTrace();
			}
			final EMTextMessageBody tmb = (EMTextMessageBody) message.getBody();
			if (message.getFrom().equals("admin")) {
				// 判断消息类型，1新的评论提醒  2点赞提醒
				try {
					String mt = message.getStringAttribute("mt");
					if (mt.equals("1")) {
						String ctx = message.getStringAttribute("ctx");
						String un = message.getStringAttribute("un");
						message.getStringAttribute("iu");
						holder.contentText.setText(un + " 评论了你:" + ctx);
					} else if (mt.equals("2")) {
						String un = message.getStringAttribute("un");
						message.getStringAttribute("iu");
						holder.contentText.setText(un + " 点赞了你的圈子");
					} else if (mt.equals("3")) {
						String fn = message.getStringAttribute("fn");
						holder.contentText.setText(fn);
					}
					else if (mt.equals("4")) {
						String un = message.getStringAttribute("un");
						holder.contentText.setText(un + " "+"关注的你");
					}
					else if (mt.equals("5")) {
						String un = message.getStringAttribute("un");
						holder.contentText.setText(un + " "+"取消关注的你");
					}
					else if(mt.equals("7")){
						String un = message.getStringAttribute("un");
						holder.contentText.setText(un + " "+"删除了你");
					}else if(mt.equals("8")){
						String un = message.getStringAttribute("un");
						holder.contentText.setText(un + " "+"同意了你的好友邀请");
					}else if(mt.equals("9")){
						String un = message.getStringAttribute("un");
						holder.contentText.setText(un + " "+"拒绝了你的好友邀请");
					}
					 else if (mt.equals("11")) {
						message.getStringAttribute("order_id");
						String activityTitle = message.getStringAttribute("activity_title");
						holder.contentText.setText("你已成功支付“"+activityTitle+"”");
					}
					else if (mt.equals("12")) {
						holder.contentText.setText("你报名的活动通过审核");
					}
					else if (mt.equals("13")) {
						holder.contentText.setText("你报名的活动没有通过审核");
					}
					else if (mt.equals("14")) {
						holder.contentText.setText("你的退款申请通过审核");
					}
					else if (mt.equals("15")) {
						holder.contentText.setText("你的退款申请没有通过审核");
					}
					else if (mt.equals("16")) {
						String orderId = message.getStringAttribute("order_id");
						holder.contentText.setText("订单："+orderId+"等待你的审核");
					}else if (mt.equals("20")){
						message.getStringAttribute("title");
						String content = message.getStringAttribute("content");
						holder.contentText.setText("系统消息: "+content);
					}else if (mt.equals("100")){
						String title = message.getStringAttribute("title");
						String content = message.getStringAttribute("content");
						holder.contentText.setText(title+": "+content);
					}else if (!TextUtils.isEmpty(tmb.getMessage())) {
						holder.contentText.setText("系统消息: "+tmb.getMessage());
					}else {
						holder.contentText.setText("");
					}
				} catch (HyphenateException e) {
					holder.contentText.setText("");
					e.printStackTrace();
				}

			} else if (action != null && action.equals("invite")) {
				modelGetHelper.getUser(message.getFrom(), loginUser.tk, new UserGetListener() {
					@Override
					public void onGetUser(User user) {
						holder.contentText.setText((TextUtils.isEmpty(user.fal) ? user.un : user.fal)+" "+tmb.getMessage());
					}
				});
			} else {
				holder.contentText.setText(tmb.getMessage());
			}
		} else if (message.getType() == EMMessage.Type.IMAGE) {
			holder.contentText.setText("[图片]");
		} else if (message.getType() == EMMessage.Type.VOICE) {
			holder.contentText.setText("[语音]");
		} else if (message.getType() == EMMessage.Type.CMD){
		}
		if (message.getFrom().equals("xitongxiaoxi")){
			int newSysMsgConversationCount = MsgNumCacheUtil.getInstance().getNewSysMsgConversationCount();
			if (newSysMsgConversationCount > 0) {
				holder.numText.setVisibility(View.VISIBLE);
				holder.numText.setText(newSysMsgConversationCount + "");
			} else {
				holder.numText.setVisibility(View.INVISIBLE);
			}
			holder.timeText.setText(TimeUtil.getShowTime(new Date(message.getMsgTime())) );
		}else {
			holder.timeText.setText(TimeUtil.getShowTime(new Date(message.getMsgTime())) );
			if (conv.getUnreadMsgCount() > 0) {
				holder.numText.setVisibility(View.VISIBLE);
				holder.numText.setText(conv.getUnreadMsgCount() + "");
			} else {
				holder.numText.setVisibility(View.INVISIBLE);
			}
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (message.getFrom().equals("xitongxiaoxi")){
					if (lastMsgNumChange!=null){
						lastMsgNumChange.setTotalNum();
					}
					MsgNumCacheUtil.getInstance().setNewSysMsgConversationCount(0);
					((MsgActivity)mActivity).onEventMainThread(new AppBusEvent.RedIconNew(4));
					Intent intent = new Intent(mActivity, SystemNoticeActivity.class);
					intent.putExtra("name", holder.usernameText.getText().toString());
					intent.putExtra("to", conv.getUserName());
					mActivity.startActivity(intent);
				}else if (message.getFrom().equals("admin")){
					Intent intent = new Intent(mActivity, NoticeActivity.class);
					intent.putExtra("name", holder.usernameText.getText().toString());
					intent.putExtra("to", conv.getUserName());
					mActivity.startActivity(intent);
				}else{
					Intent intent = new Intent(mActivity, ChatActivity.class);
					intent.putExtra("name", holder.usernameText.getText().toString());
					intent.putExtra("to", conv.getUserName());
					intent.putExtra("type", conv.getLastMessage().getChatType() == EMMessage.ChatType.GroupChat ? 1 : 0);
					mActivity.startActivity(intent);
				}
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(mActivity).setTitle("删除消息")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EMClient.getInstance().chatManager().deleteConversation(conv.getUserName(), true);
						if (message.getFrom().equals("xitongxiaoxi")){
							if (lastMsgNumChange!=null){
								lastMsgNumChange.setTotalNum();
							}
							MsgNumCacheUtil.getInstance().setNewSysMsgConversationCount(-1);
							MsgNumCacheUtil.getInstance().setNewSysMsgMyCount(0);
						}
						list.remove(position);
						((MsgActivity)mActivity).onEventMainThread(new AppBusEvent.RedIconNew(4));
						notifyDataSetChanged();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).show();
				return true;
			}
		});

		return view;
	}

	final class ViewHolder {
		CircularImage userImage;
		ImageView userImageIco;
		TextView usernameText;
		TextView contentText;
		TextView timeText;
		TextView numText;
	}
}
