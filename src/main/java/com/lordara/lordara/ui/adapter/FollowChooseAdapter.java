/*
 * Lists users for multi-selection, split under pinned section headers, and reports each check
 * toggle through an optional listener. A row's kind comes from the user's type field: 1 means a
 * header showing only a label, anything else a selectable user row. Row tap toggles the checkmark,
 * writes the new state back into User.checked so it survives recycling, and then notifies the
 * listener. getPositionForSection finds the first row whose name starts with a given letter, for
 * jumping to a section.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;

import java.util.List;

public class FollowChooseAdapter extends SimpleBaseAdapter<User> implements PinnedSectionListView.PinnedSectionListAdapter {
    private LayoutInflater inflater;   
    public interface UserChooseListener{
    	void onUserChoose(User user);
    }
    private UserChooseListener userChooseListener;
    public void setUserChooseListener(UserChooseListener userChooseListener) {
		this.userChooseListener = userChooseListener;
	}
    /**
     * Keeps its own inflater from the given context for inflating the row layout.
     */
    public FollowChooseAdapter(Activity context, List<User> list) {
		super(context, list);
        this.inflater = LayoutInflater.from(context);
    }
    
    public void updateListView(){
    	
    }
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        ViewHolder holder = null;  
        final User user = list.get(position);
        final CheckedTextView checkedTextView;
        if (convertView == null) {  
        	convertView = inflater.inflate(R.layout.item_followinvitechoose, null);  
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.headImage = (ImageView)convertView.findViewById(R.id.head_image);
            holder.usernameText = (TextView)convertView.findViewById(R.id.username_text);
            holder.checkedView = (CheckedTextView)convertView.findViewById(R.id.checked_view);
        } else{  
            holder = (ViewHolder) convertView.getTag();  
        }  
        checkedTextView = holder.checkedView;
        // Header rows drop the avatar and checkmark, use tighter padding and a smaller font, and
        // have no click handler.
        if (user.type == 1) {
			
            int padding = AppUtils.getSmallHeight();
            convertView.setPadding(padding, padding, padding, padding);
            convertView.setBackgroundColor(parent.getResources().getColor(R.color.bg_color));
            holder.usernameText.setTextSize(16);
            holder.headImage.setVisibility(View.GONE);
            holder.checkedView.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
		} else {
			 holder.headImage.setVisibility(View.VISIBLE);
			 holder.checkedView.setVisibility(View.VISIBLE);
			 holder.checkedView.setChecked(user.checked);
			 int padding = AppUtils.getMediaHeight();
			 convertView.setPadding(padding, padding, padding, padding);
			 holder.usernameText.setTextSize(18);
			 convertView.setBackgroundResource(R.drawable.white_btn);
	        ImageCacheUtil.bindImage(mActivity,holder.headImage, user.iu,(user.ug==1?"womanSmall":"manSmall"));
	        // Users marked unable are shown disabled, and the row itself is disabled too.
	        holder.checkedView.setEnabled(!user.unable);
	        convertView.setEnabled(user.unable?false:true);
	        convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is disabled while the toggle and the callback run and re-enabled
					// afterwards.
					v.setEnabled(false);
					checkedTextView.setChecked(!checkedTextView.isChecked());
					// The checked state is stored in the model because the recycled
					// CheckedTextView will be reused for other users.
					user.checked = checkedTextView.isChecked();
					if (userChooseListener != null) {
						userChooseListener.onUserChoose(user);

					}
					v.setEnabled(true);
				}
			});
		}
        holder.usernameText.setText(user.un);
        return convertView;  
    }    
      
    @Override  
    public int getViewTypeCount() {  
        // Must match the range of user.type values in the list: 0 for users and 1 for headers.
        return 2;  
    }    
    @Override  
    public int getItemViewType(int position) {  
        User user = (User) getItem(position);  
        return user.type;  
    }  
      
    @Override  
    public boolean isItemViewTypePinned(int viewType) {  
        return viewType == 1;  
    }  
      
    /**
     * Compares the name's uppercased first character with the section's character code, so section
     * 'B' (66) matches a name "bob"; empty names are skipped, and -1 means no row starts with that
     * letter.
     */
    public int getPositionForSection(int section) {  
        for (int i=0 ;i < getCount();i++) {  
        	User user = (User) getItem(i);  
            String sortStr = user.un;  
            if (!TextUtils.isEmpty(sortStr)) {
                char firstChar = sortStr.toUpperCase().charAt(0);  
                if (firstChar == section) {  
                    return i;  
                }  
            }
        }  
        return -1;  
    }     
      
    final static class ViewHolder{  
    	ImageView headImage;  
    	TextView usernameText;  
    	TextView groupDesText;  
    	CheckedTextView checkedView;
    }  
  
}
