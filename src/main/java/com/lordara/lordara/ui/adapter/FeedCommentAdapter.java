/*
 * Shows a feed's comments as list rows, each with the author's avatar, role badge, name, time and
 * text; a reply is prefixed with a tappable name of the user it answers. The role badge is read
 * from leader-check data that callers append through addLeaderCheckInfos, matched by the
 * commenter's id. Tapping the text or the row hands the comment to the hosting FeedInfoActivity,
 * while tapping the avatar opens that author's user page. getLastId reports the id of the last
 * loaded comment, and addList appends further comments.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.helper.link.Link;
import com.lordara.lordara.helper.link.LinkBuilder;
import com.lordara.lordara.model.Comment;
import com.lordara.lordara.ui.feed.FeedInfoActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedCommentAdapter extends SimpleBaseAdapter<Comment> {
    /**
     * Appended to by addLeaderCheckInfos and never cleared, so entries from every call stay
     * available for the role lookup in getView.
     */
    private ArrayList<LeaderCheckBean> leaderCheckBeanArrayList = new ArrayList<LeaderCheckBean>();
    private int spanDefaultColor;
    private int spanPressedColor;
    private int spanBackgroundColor;
    public ArrayList<LeaderCheckBean> getLeaderCheckBeanArrayList() {
        return leaderCheckBeanArrayList;
    }
    public void addLeaderCheckInfos(List<LeaderCheckBean> leaderCheckBeanList) {
        this.leaderCheckBeanArrayList.addAll(leaderCheckBeanList);
    }
    public FeedCommentAdapter(Activity context, List<Comment> list) {
        super(context, list);
        spanDefaultColor = mActivity.getResources().getColor(R.color.feed_comment_name_color);
        spanPressedColor = mActivity.getResources().getColor(R.color.feed_comment_name_press_color);
        spanBackgroundColor = mActivity.getResources().getColor(R.color.greylittle);
    }

    /**
     * Only appends; the caller must refresh the list view to show the new rows.
     */
    public void addList(List<Comment> addList) {
        list.addAll(addList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Comment comment = list.get(position);
        ViewHolder holder = null;
        // New rows are inflated once and their child views cached in a ViewHolder tag; recycled
        // rows reuse the holder, so every field below is rebound on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_feed_comment, null);
            holder = new ViewHolder();
            holder.userImage = (CircularImage) convertView.findViewById(R.id.head_image);
            holder.userImageIco = (ImageView)convertView.findViewById(R.id.head_image_small_iv);
            // The role badge is fixed at 10dp square, set once at inflation.
            holder.userImageIco.getLayoutParams().height = AppUtils.dpToPx(10);
            holder.userImageIco.getLayoutParams().width = AppUtils.dpToPx(10);
            holder.nicknameText = (TextView) convertView.findViewById(R.id.comment_nickname_text);
            holder.createTimeText = (TextView) convertView.findViewById(R.id.comment_date_text);
            holder.contentText = (TextView) convertView.findViewById(R.id.comment_content_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // ct is treated as milliseconds since the epoch, as the Date constructor expects.
        holder.createTimeText.setText(TimeUtil.getShowFeedTime(new Date(comment.ct)));
        // The commenter id is turned into a string to look up its leader-check entry, which
        // decides the role passed to UserViewHelper.
        int userRole = UserUtil.getUserRole(UserUtil.getLeaderCheckBean(leaderCheckBeanArrayList, comment.ui+""));
        // A ug of 1 picks the "womanSmall" fallback image key; any other value picks "manSmall".
        new UserViewHelper(holder.userImage,holder.userImageIco,holder.nicknameText).initData(mActivity,userRole, comment.un, comment.iu, (comment.ug == 1 ? "womanSmall" : "manSmall"));
        // getClickableLinks runs as an argument before build(), so the reply text is already on
        // the TextView when the links are applied.
        new LinkBuilder(holder.contentText).addLinks(getClickableLinks(holder.contentText, comment)).build();
        holder.contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter must be hosted by FeedInfoActivity; any other activity makes this
                // cast throw ClassCastException.
                FeedInfoActivity feedInfoActivity = (FeedInfoActivity) mActivity;
                feedInfoActivity.itemClick(comment);
            }
        });
        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, UserInfoActivity.class);
                intent.putExtra("ui", comment.ui);
                mActivity.startActivity(intent);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedInfoActivity feedInfoActivity = (FeedInfoActivity) mActivity;
                feedInfoActivity.itemClick(comment);
            }
        });
        return convertView;
    }


    /**
     * Puts the comment text on the view and returns the clickable spans for it: none for a plain
     * comment, or one covering the replied-to name. For example, with can "Ann" and ctx "hi", the
     * text is "回复Ann:hi" and the link covers offsets 2 to 5, exactly "Ann".
     */
    private List<Link> getClickableLinks(TextView commentText, final Comment comment) {

        List<Link> links = new ArrayList<>();
        String text = comment.ctx;
        //textview中可以点击的字符串
        if(comment.can!=null){
            text = "回复" +comment.can +":"+comment.ctx;
            // The link starts after the two-character prefix, so its offsets line up with the name
            // inside the built string.
            int s =  "回复".length();
            int e =  s+comment.can.length();
            Link link = new Link(comment.can);
            link.setStart(s)
                    .setEnd(e)
                    .setTextColor(spanDefaultColor)
                    .setHighlightAlpha(.4f);

            link.setOnClickListener(new Link.OnClickListener() {
                @Override
                public void onClick(String clickedText) {
				Intent intent = new Intent(mActivity, UserInfoActivity.class);
				// Opens the page of the user being replied to (cai), not the comment's author.
				intent.putExtra("ui", comment.cai);
				mActivity.startActivity(intent);
                }
            });
            links.add(link);
        }
        commentText.setText(text);

        return links;
    }

    /**
     * Returns the ci of the last comment, or 0 when the list is empty; for example a list ending
     * with ci 57 gives 57.
     */
    public int getLastId(){
        int size = list.size();
        return size>0?list.get(size-1).ci:0;
    }

    final class ViewHolder {
        CircularImage userImage;
        ImageView userImageIco;
        TextView nicknameText;
        TextView createTimeText;
        TextView contentText;
    }
}
