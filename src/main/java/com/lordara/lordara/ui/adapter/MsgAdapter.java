package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Conversation;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.CircularImage;

import java.util.Date;
import java.util.List;

/**
 * Conversation list. Shows avatar, name, last content, time and unread count per row.
 */
public class MsgAdapter extends SimpleBaseAdapter<Conversation> {
	public MsgAdapter(Activity context, List<Conversation> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Conversation conv = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_conversation, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.userImage = (CircularImage) convertView
					.findViewById(R.id.head_image);
			holder.userImageIco= (ImageView) convertView
					.findViewById(R.id.head_image_small_iv);
			// The badge size is fixed only at inflation, because recycled views keep their layout
			// params.
			holder.userImageIco.getLayoutParams().height = AppUtils.dpToPx(12);
			holder.userImageIco.getLayoutParams().width = AppUtils.dpToPx(12);
			holder.usernameText = (TextView) convertView
					.findViewById(R.id.username_text);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.content_text);
			holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
			holder.numText = (TextView) convertView.findViewById(R.id.num_text);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Conversations of type 3 always use the built-in notice icon instead of a remote avatar.
		if(conv.type==3){
			holder.userImage.setImageResource(R.drawable.notice_item_ic);
		}else if(conv.iu!=null){
			ImageCacheUtil.bindImage(mActivity,	holder.userImage,conv.iu,"head");
		}
		holder.usernameText.setText(conv.un);
		holder.contentText.setText(conv.gcc);
		// gcct is taken as epoch milliseconds by Date.
		holder.timeText.setText(TimeUtil.getShowTime(new Date(conv.gcct)));
		if(conv.num>0){
			holder.numText.setVisibility(View.VISIBLE);
			holder.numText.setText(""+conv.num);
		}else{
			// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
			// when the count drops to 0.
			holder.numText.setVisibility(View.INVISIBLE);
		}
		return convertView;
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
