/*
 * Card for one recommended user, showing the avatar, the name, an optional description, a count of
 * others who follow the user, and a follow toggle. initData fills the views and tags them with the
 * User. setClickListener passes the listener to the follow button, whose tag is the
 * AttProgressView that now carries the User, so a click handler can reach the user from the
 * clicked view.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.User;

public class FeedRecUserView extends LinearLayout {

    private OnClickListener clickListener;
    private ImageView userImage;
    private TextView usernameText, contentText, numText;
    private AttProgressView attView;

    public OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        // Only the follow button gets the listener; the stored copy is exposed so callers can
        // attach it elsewhere.
        attView.setClickListener(clickListener);
    }

    public FeedRecUserView(Context context) {
        super(context);
        initView(context);
    }

    public FeedRecUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.feed_rec_user_view, this);
        userImage = (ImageView) root.findViewById(R.id.rec_user_image);
        usernameText = (TextView) root.findViewById(R.id.rec_username_text);
        contentText = (TextView) root.findViewById(R.id.rec_content_text);
        numText = (TextView) root.findViewById(R.id.rec_num_text);
        attView = (AttProgressView) root.findViewById(R.id.rec_att_view);
    }

    public void initData(User user) {

        ImageCacheUtil.bindImage(getContext(), userImage, user.iu,"head");
        usernameText.setText(user.un);
        // Hidden when empty or null, and made visible again otherwise, since a reused view may
        // have hidden it.
        if (TextUtils.isEmpty(user.usd)) {
            contentText.setVisibility(GONE);
        } else {
            contentText.setVisibility(VISIBLE);
            contentText.setText(user.usd);
        }
        numText.setText(user.fdc + "人也关注了TA");
        // The root, the avatar and the follow view all carry the same User, so any of their click
        // handlers can read it back.
        attView.setTag(user);
        userImage.setTag(user);
        setTag(user);
        // fls values 1 and 3 show as checked; every other value shows as unchecked.
        if (user.fls == 1 || user.fls == 3) {
            attView.setChecked(true);
        } else {
            attView.setChecked(false);
        }
    }

}
