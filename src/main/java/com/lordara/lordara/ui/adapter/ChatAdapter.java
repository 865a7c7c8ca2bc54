/*
 * Renders an EMMessage conversation as chat bubbles, choosing a row layout from the message
 * direction and body type (text, voice or image). getView inflates the layout for that view type
 * and shows a send-status button on outgoing rows. It shows a timestamp unless the previous
 * message is close in time, loads avatars, and fills in content per type. Incoming avatars are
 * fetched asynchronously through ModelGetHelper, and the holder's boundMessage lets a late
 * callback detect that its row was recycled. Long presses open a copy or delete popup, taps open
 * the full image or a user card, and deleting asks for confirmation before removing the message
 * from both the list and the SDK conversation.
 */
package com.lordara.lordara.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.util.DateUtils;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.listener.RecordPlayClickListener;
import com.lordara.lordara.listener.UserGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.view.ProgressButton;
import com.lordara.lordara.view.windows.PopupCopyWindow;

import java.util.Date;
import java.util.List;

public class ChatAdapter extends SimpleBaseAdapter<EMMessage> {
	
	private User loginUser;

	/**
	 * Created on the thread that builds the adapter and passed to ModelGetHelper.
	 */
	private Handler handler = new Handler();
	private ModelGetHelper modelGetHelper  ;
	
	public int firstVisibleItem,visibleItemCount;
	
	public ChatAdapter(Activity context, List<EMMessage> list) {
		super(context, list);
		loginUser = SharePrefUtil.getInstance().getLoginUser();
		modelGetHelper = new ModelGetHelper(mActivity, handler);
	}
	
	/**
	 * Remembers the last batch added through addList so that changeAddList can take exactly those
	 * messages out again later.
	 */
	public List<EMMessage> addList;
	
	/**
	 * Appends without notifyDataSetChanged; the list view shows the new rows only after a later
	 * notify.
	 */
	public void addList(List<EMMessage> cacheList){
		addList = cacheList;
		list.addAll(cacheList);
	}
	
	public void changeAddList(List<EMMessage> cacheList){
		
		// Replaces only when a batch was added before and the new batch is strictly longer. For
		// example, 20 cached messages followed by 35 complete ones removes the 20 and appends the
		// 35, while an equal or shorter batch is ignored. removeAll drops every element equal to
		// one in addList, the full batch goes to the end of the list, and no notify happens here.
		if(addList != null && addList.size() < cacheList.size()){
			list.removeAll(addList);	//去除旧的，加入的
			list.addAll(cacheList);	//加入完整的
			addList = cacheList;
		}
		
	}
	
	
	public void addNewChat(EMMessage message){
		long beforeTime = 0;
		if((message.getMsgTime()-beforeTime) > 10*60*1000){
			
		}
		// Appends at the end and refreshes at once, so the new message becomes the last row.
		list.add(message);
		notifyDataSetChanged();
	}

	/**
	 * View type ids. getViewTypeCount returns 7, so ids 0 to 6 are valid for recycling, and the
	 * send types 1 to 3 form the contiguous range used by the status check in getView.
	 */
	private static final int MESSAGE_TYPE_SEND_TXT = 1;
	private static final int MESSAGE_TYPE_SEND_VOICE = 2;
	private static final int MESSAGE_TYPE_SEND_PICTURE = 3;
	private static final int MESSAGE_TYPE_RECV_TXT = 4;
	private static final int MESSAGE_TYPE_RECV_VOICE = 5;
	private static final int MESSAGE_TYPE_RECV_PICTURE = 6;
	private static final int MESSAGE_TYPE_SENT_TIME = 0;

	@Override
	public int getViewTypeCount() {
		return 7;
	}
	
	/**
	 * Maps direction and body type to a view type. Any other body type falls back to the base
	 * class value, which Android requires to be below getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		EMMessage message = list.get(position);
		
		if(message.direct() == EMMessage.Direct.SEND){
			if(message.getType() == EMMessage.Type.TXT){
				return MESSAGE_TYPE_SEND_TXT;
			}else if(message.getType() == EMMessage.Type.VOICE){
				return MESSAGE_TYPE_SEND_VOICE;
			}else if(message.getType() == EMMessage.Type.IMAGE){
				return MESSAGE_TYPE_SEND_PICTURE;
			}
		}else{
			if(message.getType() == EMMessage.Type.TXT){
				return MESSAGE_TYPE_RECV_TXT;
			}else if(message.getType() == EMMessage.Type.VOICE){
				return MESSAGE_TYPE_RECV_VOICE;
			}else if(message.getType() == EMMessage.Type.IMAGE){
				return MESSAGE_TYPE_RECV_PICTURE;
			}
		}
		return super.getItemViewType(position);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
		final EMMessage message = list.get(position);
		final int viewType = getItemViewType(position);
		ViewHolder holder;
		// ListView passes back only a convertView created for the same view type, so the tagged
		// holder has the fields that type needs.
		if(convertView == null){
			holder = new ViewHolder();
			switch (viewType) {
	        // None of the branches in getItemViewType return 0; this case is reached only if the
	        // base class value is 0.
	        case MESSAGE_TYPE_SENT_TIME:
	        	convertView = inflater.inflate(R.layout.item_chat_mid, null);
	        	holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
	        	holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
	        	break;
	        case MESSAGE_TYPE_RECV_TXT:
	        	convertView = inflater.inflate(R.layout.item_chat_left_text, null);
	        	holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
	        	holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
	        	holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
	        	
	        	break;
	        case MESSAGE_TYPE_RECV_VOICE:
	        	convertView = inflater.inflate(R.layout.item_chat_left_voice, null);
	        	holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
	        	holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
	        	holder.voiceLengthText = (TextView) convertView.findViewById(R.id.voice_length_text);
	        	holder.voiceImage = (ImageView) convertView.findViewById(R.id.voice_image);
	        	holder.voiceReadImage = (ImageView) convertView.findViewById(R.id.voice_read_image);
	        	
	        	break;
	        case MESSAGE_TYPE_RECV_PICTURE:
	        	convertView = inflater.inflate(R.layout.item_chat_left_pic, null);
	        	holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
	        	holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
	        	holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
	        	holder.imageLayout = convertView.findViewById(R.id.image_layout);
	        	break;
	        case MESSAGE_TYPE_SEND_TXT:
	        	convertView = inflater.inflate(R.layout.item_chat_right_text, null);
	        	holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
	        	holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
	        	holder.progressButton = (ProgressButton) convertView.findViewById(R.id.progress_button);
	        	holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
	        	
	        	break;
	        case MESSAGE_TYPE_SEND_VOICE:
	        	convertView = inflater.inflate(R.layout.item_chat_right_voice, null);
	        	holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
	        	holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
	        	holder.progressButton = (ProgressButton) convertView.findViewById(R.id.progress_button);
	        	holder.voiceLengthText = (TextView) convertView.findViewById(R.id.voice_length_text);
	        	holder.voiceImage = (ImageView) convertView.findViewById(R.id.voice_image);
	        	
	        	break;
	        case MESSAGE_TYPE_SEND_PICTURE:
	        	convertView = inflater.inflate(R.layout.item_chat_right_pic, null);
	        	holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
	        	holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
	        	holder.progressButton = (ProgressButton) convertView.findViewById(R.id.progress_button);
	        	holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
	        	holder.imageLayout = convertView.findViewById(R.id.image_layout);
	        	break;
	        }
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Records which message this possibly recycled holder now shows; the async avatar callback
		// compares against it before writing.
		holder.boundMessage = message;
		
		//消息为付出消息才显示消息状态
		if(viewType >=MESSAGE_TYPE_SEND_TXT && viewType <= MESSAGE_TYPE_SEND_PICTURE){
			// Every status branch sets visibility, so a recycled button never stays in the
			// previous message's state. CREATE and INPROGRESS both show loading and drop any click
			// listener.
			if(message.status() == EMMessage.Status.CREATE){
				holder.progressButton.setVisibility(View.VISIBLE);
				holder.progressButton.setLoading();
				holder.progressButton.setOnClickListener(null);
			}else if(message.status() == EMMessage.Status.FAIL){
				holder.progressButton.setVisibility(View.VISIBLE);
				holder.progressButton.setError();
				final ProgressButton progressButton = holder.progressButton;
				holder.progressButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						progressButton.setLoading();
					}
				});
			}else if(message.status() == EMMessage.Status.INPROGRESS){
				holder.progressButton.setVisibility(View.VISIBLE);
				holder.progressButton.setLoading();
				holder.progressButton.setOnClickListener(null);
			}else{
				holder.progressButton.setVisibility(View.GONE);
			}
		}
		
		// The first row always shows its time. Later rows show it only when
		// DateUtils.isCloseEnough reports that this message is not close to the previous one, so a
		// burst of messages shares one header.
		if (position == 0) {
            holder.timeText.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
			// getItem is cast back to EMMessage; a null previous item counts as not close and
			// shows the time.
			com.hyphenate.chat.EMMessage prevMessage = (com.hyphenate.chat.EMMessage) getItem(position - 1);
			if (prevMessage != null && DateUtils.isCloseEnough(message.getMsgTime(), prevMessage.getMsgTime())) {
				holder.timeText.setVisibility(View.GONE);
			} else {
				holder.timeText.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
				holder.timeText.setVisibility(View.VISIBLE);
			}
		}
		
		//头像图片加载
		if(message.direct() == EMMessage.Direct.SEND){
			ImageCacheUtil.bindImage(mActivity, holder.userImage, loginUser.iu, "small");
		}else{
			final ViewHolder holderRef = holder;
			modelGetHelper.getUser(message.getFrom() , loginUser.tk, new UserGetListener() {
				@Override
				public void onGetUser(final User user) {
					// The holder may have been recycled for another message before the lookup
					// returned; the identity check skips stale results.
					if(holderRef.boundMessage != message) return;
					ImageCacheUtil.bindImage(mActivity, holderRef.userImage, user.iu,"small");
					// Only the time-divider layout fills contentText here: the sender's fal, or un
					// when fal is empty, followed by the message text.
					if(viewType == MESSAGE_TYPE_SENT_TIME){
						EMTextMessageBody body = (EMTextMessageBody) message.getBody();
						holderRef.contentText.setText((TextUtils.isEmpty(user.fal) ? user.un:user.fal)+" "+body.getMessage());
					}
				}
			});
		}
		switch (viewType) {
        case MESSAGE_TYPE_SENT_TIME:	//专场展的时间分隔
        	break;
        case MESSAGE_TYPE_RECV_TXT:	//纯文本消息
        case MESSAGE_TYPE_SEND_TXT:
        	EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
			holder.contentText.setText(txtBody.getMessage());
        	break;
        case MESSAGE_TYPE_RECV_VOICE:	//语音消息
        case MESSAGE_TYPE_SEND_VOICE:	
        	EMVoiceMessageBody voiceBody = (EMVoiceMessageBody) message.getBody();
        	// Length followed by two apostrophes, so 12 becomes 12''.
        	holder.voiceLengthText.setText(voiceBody.getLength()+"''");
        	new RecordPlayClickListener(mActivity,loginUser,message, holder.voiceImage, holder.voiceReadImage);
        	break;
        case MESSAGE_TYPE_RECV_PICTURE:	//图片消息
        case MESSAGE_TYPE_SEND_PICTURE:
        	EMImageMessageBody imageBody = (EMImageMessageBody) message.getBody();
    		// Outgoing images load from the local file path, incoming ones from the thumbnail URL.
    		if (viewType == MESSAGE_TYPE_SEND_PICTURE) {
    			ImageCacheUtil.bindImage(mActivity, holder.imageView, imageBody.getLocalUrl());
    		} else {
    			ImageCacheUtil.bindImage(mActivity, holder.imageView, imageBody.getThumbnailUrl());
    		}
        	break;
        }
		
		 	// A new listener is built on each bind because it captures this row's message.
		 	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {	//长按监听
	            @Override
	            public boolean onLongClick(final View view) {
	                switch (view.getId()) {
	                    // Long presses on text, voice and picture views arrive here. Text messages get a
	                    // copy and delete popup, all other types get delete only. Returning false
	                    // leaves the event unconsumed.
	                    case R.id.content_text:	//内容监听
	                    case R.id.voice_image:
	                    case R.id.image_layout:
	                    	if(message.getType() == EMMessage.Type.TXT){
	                			View popView = inflater.inflate(R.layout.popupwindows_copy, null);
	                			TextView copyText = (TextView) popView.findViewById(R.id.item_popupwindows_copy);
	                			TextView delText = (TextView) popView.findViewById(R.id.item_popupwindows_del);
	                			final PopupCopyWindow popupLocation = new PopupCopyWindow(mActivity, 100, 45);
	                			popupLocation.setContentView(popView);
	                			popupLocation.show(view);
	                			copyText.setOnClickListener(new View.OnClickListener() {
	                				@SuppressLint("NewApi")
									@Override
	                				public void onClick(View v) {
	                					EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
	                					int SDK_INT = android.os.Build.VERSION.SDK_INT;
										// On Honeycomb and newer the android.content
										// ClipboardManager is used; older releases use the
										// android.text one. Both copy the plain message text and
										// close the popup.
										if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                						android.content.ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
	                						cm.setText(txtBody.getMessage());
	                						popupLocation.dismiss();
	                					} else {
	                						android.text.ClipboardManager cm = (android.text.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
	    	                				cm.setText(txtBody.getMessage());
	                						popupLocation.dismiss();
	                					}
	                				}
	                			});
	                			delText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showDelDialog(message);
										popupLocation.dismiss();
									}
								});
	                		}else{
	                			// Non-text messages get a popup holding a single delete label
	                			// built in code.
	                			TextView delText = new TextView(mActivity);
	                			delText.setText("删除");
	                			delText.setTextColor(mActivity.getResources().getColorStateList(R.color.white_color));
	                			delText.setGravity(Gravity.CENTER);

	                			final PopupCopyWindow popupLocation = new PopupCopyWindow(mActivity);
	                			popupLocation.setContentView(delText);
	                			popupLocation.show(view);
	                			delText.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showDelDialog(message);
										popupLocation.dismiss();
									}
								});
	                		}
	                        break;
	                    default:
	                        break;
	                }
	                return false;
	            }
	        };
	     
	        //头像点击监听
	        View.OnClickListener onClickListener = new View.OnClickListener (){
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
	                    case R.id.image_view:
	                    	// Taps on the picture open ImageActivity with a zoom transition; the
	                    	// URL is the local path for sent images and the remote URL for
	                    	// received ones.
	                    	if(message.getType() == EMMessage.Type.IMAGE){
	                    		Intent intent = new Intent(mActivity,ImageActivity.class);
	                    		EMImageMessageBody imageBody = (EMImageMessageBody) message.getBody();
	                    		if(message.direct() == EMMessage.Direct.SEND){
	                    			intent.putExtra("url", imageBody.getLocalUrl());
	                    		}else{
	                    			intent.putExtra("url", imageBody.getRemoteUrl());
	                    		}
								mActivity.startActivity(intent);
								mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
	                    	}
	                        break;
	                    // Avatar taps open UserCardActivity with a user id: the login user's ui
	                    // for sent messages, otherwise the sender's user name parsed as an
	                    // integer, which throws NumberFormatException if it is not numeric.
	                    case R.id.user_image:
	                    	Intent intent;
	                    	if(message.direct() == EMMessage.Direct.SEND){
	                    		intent = new Intent(mActivity,UserCardActivity.class);
	                    		intent.putExtra("ui", loginUser.ui);
	                            mActivity.startActivity(intent);
	                    	}else{
	                    		intent = new Intent(mActivity,UserCardActivity.class);
	                    		intent.putExtra("ui", Integer.valueOf(message.getUserName()));
	                            mActivity.startActivity(intent);
	                    	}
	                        break;
	                    default:
	                        break;
	                }	
				}
	        };
	        // Listeners attach only to views that the row's layout contains; fields a layout does
	        // not set stay null in its holder.
	        if(holder.userImage!=null)holder.userImage.setOnClickListener(onClickListener);
	        if(holder.imageView!=null)holder.imageView.setOnClickListener(onClickListener);
	        if(holder.contentText!=null)holder.contentText.setOnLongClickListener(onLongClickListener);
	        if(holder.imageLayout!=null)holder.imageLayout.setOnLongClickListener(onLongClickListener);
	        if(holder.voiceImage!=null)holder.voiceImage.setOnLongClickListener(onLongClickListener);
	        
		return convertView;
    }
    
    /**
     * Acts only on the positive button. It removes the message from the adapter list and from the
     * SDK conversation found by the message's user name, then refreshes.
     */
    private void showDelDialog(final EMMessage message){
    	DialogImpl.getInstance().showDialog(mActivity, null, "要删除此条聊天吗？",new DialogCallBack() {
            @Override
            public void onClick(int what) {
                switch (what) {
                    case DialogInterface.BUTTON_POSITIVE:	//确认删除
            			list.remove(message);
            			EMConversation conversation = EMClient.getInstance().chatManager().getConversation(message.getUserName());
            			conversation.removeMessage(message.getMsgId());
            			notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        });
    }
 
    /**
     * Returns the id of the message at index 0; an empty list throws IndexOutOfBoundsException.
     */
    public String getFirstMsgId(){
    	EMMessage message = list.get(0);
    	return message.getMsgId();
    }
    
    /**
     * One holder class serves every layout; only the fields of the inflated layout are set, and
     * boundMessage tracks the message currently shown.
     */
    class ViewHolder {
        TextView contentText,voiceLengthText;
        protected TextView timeText;
        protected ImageView userImage,imageView,voiceImage,voiceReadImage;
        protected ProgressButton progressButton;
        View imageLayout;
        EMMessage boundMessage;
    }
}
