/*
 * Shows the comments on a travel note. Each row looks up the sender in a user map shared with the
 * caller, draws the avatar, role icon and name through UserViewHelper, and shows the creation
 * time. A comment addressed to another user starts with 回复 and that user's name, and the name
 * links to their profile; tapping the avatar opens the sender's profile. Both lookups fall back to
 * the raw id when the map has no entry.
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
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.helper.link.Link;
import com.lordara.lordara.helper.link.LinkBuilder;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.YouJiComment;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class YouJiFeedCommentAdapter extends SimpleBaseAdapter<YouJiComment> {

    /**
     * Keyed by user id as a string; the constructor keeps the caller's own map, so users the
     * caller adds later are found on the next bind.
     */
    private HashMap<String, User> userHashMap;

    public YouJiFeedCommentAdapter(Activity context, List<YouJiComment> list, HashMap<String, User> userHashMap) {
        super(context, list);
        this.userHashMap = userHashMap;
    }

    /**
     * Appends without refreshing; the caller has to call notifyDataSetChanged to show the new
     * rows.
     */
    public void addList(List<YouJiComment> addList) {
        list.addAll(addList);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final YouJiComment comment = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_feed_comment, null);
            holder = new ViewHolder();
            holder.userImage = (CircularImage) convertView.findViewById(R.id.head_image);
            holder.userImageIco = (ImageView) convertView.findViewById(R.id.head_image_small_iv);
            // The role icon is sized to 10 dp once, when the row is inflated.
            holder.userImageIco.getLayoutParams().height = AppUtils.dpToPx(10);
            holder.userImageIco.getLayoutParams().width = AppUtils.dpToPx(10);
            holder.nicknameText = (TextView) convertView.findViewById(R.id.comment_nickname_text);
            holder.createTimeText = (TextView) convertView.findViewById(R.id.comment_date_text);
            holder.contentText = (TextView) convertView.findViewById(R.id.comment_content_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        User user = this.userHashMap.get(comment.getFrom());
        holder.createTimeText.setText(TimeUtil.getShowFeedTime(new Date(comment.getCreate_time())));

        int userRole = UserUtil.getUserRole(user);
        // Without a user entry, the raw sender id is shown as the name and no image url is passed.
        new UserViewHelper(holder.userImage, holder.userImageIco, holder.nicknameText).initData(mActivity, userRole, (user != null) ? user.un : comment.getFrom(), (user != null) ? user.iu : null);

        holder.contentText.setLinksClickable(false);
        // getClickableLinks runs as the argument to addLinks, so it sets the full text on the view
        // before build is called.
        new LinkBuilder(holder.contentText).addLinks(this.getClickableLinks(holder.contentText,comment)).build();
        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(comment.getFrom())) {
                    AppUtils.showMsg(mActivity, "对象异常");
                } else {
                    Intent intent = new Intent(mActivity, UserInfoActivity.class);
                    // The sender id is parsed as an integer; a non-numeric id throws
                    // NumberFormatException.
                    intent.putExtra("ui", Integer.valueOf(comment.getFrom()));
                    mActivity.startActivity(intent);
                }
            }
        });

        return convertView;
    }

    /**
     * Field initializers run after super(context, list) returns, so they depend on mActivity being
     * set by then.
     */
    private int spanDefaultColor = mActivity.getResources().getColor(R.color.feed_comment_name_color);
    private int spanPressedColor = mActivity.getResources().getColor(R.color.feed_comment_name_press_color);
    private int spanBackgroundColor = mActivity.getResources().getColor(R.color.greylittle);

    private List<Link> getClickableLinks(TextView commentText, final YouJiComment comment) {
        List<Link> links = new ArrayList<Link>();
        String text = comment.getComment();

        // With no recipient, the plain comment is shown and no link is added.
        if (comment.getTo() != null && !TextUtils.isEmpty(comment.getTo())) {
            User toUser = this.userHashMap.get(comment.getTo());

            String un = toUser != null ? toUser.un : comment.getTo();
            text = "回复" + un + ":" + comment.getComment();
            // The link covers the name right after the prefix: for the name abc the text is
            // 回复abc:..., s is 2 and e is 5.
            int s = "回复".length();
            int e = s + un.length();
            Link link = new Link(un);
            link.setStart(s).setEnd(e).setTextColor(spanDefaultColor).setHighlightAlpha(.4f);
            link.setOnClickListener(new Link.OnClickListener() {
                @Override
                public void onClick(String clickedText) {
                    if (TextUtils.isEmpty(comment.getTo())) {
                        AppUtils.showMsg(mActivity, "对象异常");
                    } else {
                        Intent intent = new Intent(mActivity, UserInfoActivity.class);
                        intent.putExtra("ui", Integer.valueOf(comment.getTo()));
                        mActivity.startActivity(intent);
                    }
                }
            });
            links.add(link);
        }
        commentText.setText(text);
        return links;
    }


    final class ViewHolder {
        CircularImage userImage;
        ImageView userImageIco;
        TextView nicknameText;
        TextView createTimeText;
        TextView contentText;
    }

    /**
     * floor of the last comment, or 0 when the list is empty.
     */
    public int getLastId() {
        int len = list.size();
        if (len > 0) {
            YouJiComment last = list.get(len - 1);
            return last.getFloor();
        }
        return 0;
    }

    /**
     * floor of the first comment, or 0 when the list is empty.
     */
    public int getFirstId() {
        int len = list.size();
        if (len > 0) {
            YouJiComment first = list.get(0);
            return first.getFloor();
        }
        return 0;
    }
}
