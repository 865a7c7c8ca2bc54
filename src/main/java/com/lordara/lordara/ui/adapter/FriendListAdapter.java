/*
 * Shows the friend list with three kinds of rows chosen by each user's type: 0 is a friend, 1 a
 * pinned letter header, 2 a top header with a new-friend entry. A friend row shows avatar, role
 * badge and name, using leader-check data added by the caller and matched by user id, and tapping
 * it opens that user's card. The top header shows a badge with the cached new-friend count and
 * opens the new-friend page. getPositionForSection maps an index letter to the first row whose
 * name starts with it.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.msg.FriendNewActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends SimpleBaseAdapter<User> implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Appended by addLeaderCheckInfos and never cleared; getView looks up each friend's role here.
     */
    private ArrayList<LeaderCheckBean> leaderCheckBeanArrayList = new ArrayList<LeaderCheckBean>();
    public ArrayList<LeaderCheckBean> getLeaderCheckBeanArrayList() {
        return leaderCheckBeanArrayList;
    }
    public void addLeaderCheckInfos(List<LeaderCheckBean> leaderCheckBeanList) {
        this.leaderCheckBeanArrayList.addAll(leaderCheckBeanList);
    }
    public FriendListAdapter(Activity context, List<User> list) {
        super(context, list);
    }
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {
        final User user = list.get(position);
		// The type decides both which view is created and how it is bound below; recycling is per
		// type, so a recycled view always matches this switch.
		int type = getItemViewType(position);
        ViewHolder holder = null;  
        if (convertView == null) {
        	holder = new ViewHolder();
        	// One ViewHolder class serves all three kinds; only the fields for the chosen type are
        	// set, the rest stay null.
        	switch (type) {
			case 0:
            	convertView = inflater.inflate(R.layout.item_friend_list, null);
                holder.headImage = (CircularImage)convertView.findViewById(R.id.head_image);
                holder.headImageIco = (ImageView)convertView.findViewById(R.id.head_image_small_iv);
                holder.usernameText = (TextView)convertView.findViewById(R.id.username_text);
                holder.headImageIco.getLayoutParams().height = AppUtils.dpToPx(10);
                holder.headImageIco.getLayoutParams().width = AppUtils.dpToPx(10);
                break;
			case 1:
				// The letter header is built in code as a bare TextView rather than inflated.
				holder.pinyinText = new TextView(mActivity);
				convertView = holder.pinyinText;
	            convertView.setBackgroundColor(parent.getResources().getColor(R.color.bg_color));
	            holder.pinyinText.setTextSize(14);
	            // The larger value pads left and right and the smaller value pads top and bottom.
	            int padding_h = AppUtils.getLardgeHeight();
	            int padding_w = AppUtils.getSmallHeight();
	            holder.pinyinText.setPadding(padding_h, padding_w, padding_h, padding_w);
				break;
			case 2:
            	convertView = inflater.inflate(R.layout.friend_header, null);
            	 holder.newFriendRedText = (TextView)convertView.findViewById(R.id.newfriendred_text);
                 holder.newFriendView = convertView.findViewById(R.id.newfriend_view);
                 holder.groupButton = (TextView)convertView.findViewById(R.id.group_button);
                 // The group button is hidden in this header.
                 holder.groupButton.setVisibility(View.GONE);
				break;
        	default:
				break;
			}
	            convertView.setTag(holder);  
        } else{  
            holder = (ViewHolder) convertView.getTag();  
        } 
       	// Click handlers are set on every bind, not only at inflation, so a recycled row opens the
       	// user it now shows.
       	if (type == 0) {
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, UserCardActivity.class);
					intent.putExtra("ui", user.ui);
					mActivity.startActivity(intent);
				}
			});
        	// Friend ids are turned into strings to look up leader-check entries, which set the
        	// role badge.
        	int userRole = UserUtil.getUserRole(UserUtil.getLeaderCheckBean(leaderCheckBeanArrayList, user.ui + ""));
        	new UserViewHelper(holder.headImage,holder.headImageIco,holder.usernameText).initData(mActivity,userRole, user);
		}else if (type == 1) {
        	holder.pinyinText.setText(user.un);
		}else if (type == 2) {
	           View.OnClickListener onClickListener = new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// Only the new-friend entry starts an activity; a tap on the group button
	    				// falls to default and does nothing.
	    				switch (v.getId()) {
						case R.id.newfriend_view:
							Intent intent = new Intent(mActivity, FriendNewActivity.class);
							mActivity.startActivity(intent);
							break;
						default:
							break;
						}
	    			}
	    		};
            holder.newFriendView.setOnClickListener(onClickListener);
       		holder.groupButton.setOnClickListener(onClickListener);
    		// Read on every bind, so refreshing the list updates the badge: a count of 3 shows "3"
    		// and 0 or below hides it.
    		int t = MsgNumCacheUtil.getInstance().getNewFriendCount();
    		if(t>0){
    			holder.newFriendRedText.setVisibility(View.VISIBLE);
    			holder.newFriendRedText.setText(t+"");
    		}else{
    			holder.newFriendRedText.setVisibility(View.GONE);
    		}

		}
        return convertView; 
    }    
      
    @Override  
    public int getViewTypeCount() {
        // Matches the three user.type values handled in getView: 0, 1 and 2.
        return 3;  
    }    
    @Override  
    public int getItemViewType(int position) {
        User user = (User) getItem(position);  
        return user.type;  
    }  
      
    @Override  
    public boolean isItemViewTypePinned(int viewType) {  
        // Only the letter headers stay pinned while the list scrolls.
        return viewType == 1;  
    }  
      
    /**
     * Compares the uppercased first character of each name with the section's character code, so
     * section 'A' matches "anna"; the result is the first matching index, or -1 when none matches.
     */
    public int getPositionForSection(int section) {  
        for (int i=0 ;i < getCount();i++) {  
        	User user = (User) getItem(i);  
            String sortStr = user.un;
			if (!TextUtils.isEmpty(sortStr)) {// 容错为空
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
        }  
        return -1;  
    }     
      
    final static class ViewHolder{
    	TextView pinyinText;  
    	CircularImage headImage;
    	ImageView headImageIco;
    	TextView usernameText;
    	TextView newFriendRedText;
    	View newFriendView;
    	TextView groupButton;
    }  
}
