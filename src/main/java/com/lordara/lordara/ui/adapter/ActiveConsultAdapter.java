/*
 * Shows ActiveConsult questions as rows. Each row has the asker's avatar, name, relative time and
 * text, plus an embedded ActiveConsultView holding the reply when one exists. A reply button
 * appears only when the logged-in user's ui equals the leaderId given through setLeaderId and the
 * question has no reply yet. Tapping that button forwards the question to
 * ActiveConsultListActivity.itemClick. leaderId starts at 0, so setLeaderId should be called
 * before rows are bound. getLastId returns the id of the last loaded question, or 0 when the list
 * is empty.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.link.Link;
import com.lordara.lordara.model.ActiveConsult;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.active.ActiveConsultListActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.ActiveConsultView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActiveConsultAdapter extends SimpleBaseAdapter<ActiveConsult> {

    private int leaderId;
    private User loginUser;
    private int spanDefaultColor;

    public void setLeaderId(int leaderId) {
        this.leaderId = leaderId;
    }

    public ActiveConsultAdapter(Activity context, List<ActiveConsult> list) {
        super(context, list);
        // The color is resolved once and reused for the highlighted name in getClickableLinks.
        spanDefaultColor = mActivity.getResources().getColor(R.color.feed_comment_name_color);
        loginUser = SharePrefUtil.getInstance().getLoginUser();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ActiveConsult consult = list.get(position);

        ViewHolder holder;
        // Only a null convertView leads to inflation. A recycled view is assumed to carry the
        // ViewHolder tag that this method set.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_active_consult, null);
            holder = new ViewHolder();

            holder.userImage = (ImageView) convertView.findViewById(R.id.consult_user_image);
            holder.nicknameText = (TextView) convertView.findViewById(R.id.consult_nickname_text);
            holder.createTimeText = (TextView) convertView.findViewById(R.id.consult_date_text);
            holder.contentText = (TextView) convertView.findViewById(R.id.consult_content_text);
            holder.replyButton = (TextView) convertView.findViewById(R.id.reply_button);

            holder.replyResultView = (ActiveConsultView) convertView.findViewById(R.id.replay_consult);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nicknameText.setText(consult.user_name);
        // consult.time is used as epoch milliseconds, and TimeUtil turns it into the shown string.
        holder.createTimeText.setText(TimeUtil.getShowTime(new Date(consult.time)));
        ImageCacheUtil.bindImage(mActivity, holder.userImage, consult.user_icon, "media");
        holder.contentText.setText(consult.content);

        // Both branches set the visibility, so a recycled row that showed a reply hides it again
        // for a question without one.
        if (consult.consult_reply != null) {
            holder.replyResultView.setVisibility(View.VISIBLE);
            holder.replyResultView.initData(consult.consult_reply);
        } else {
            holder.replyResultView.setVisibility(View.GONE);
        }

        // The login user is read once in the constructor. With the default leaderId of 0, the
        // button only shows for a user whose ui is 0.
        if (loginUser.ui == leaderId && consult.consult_reply == null) {
            holder.replyButton.setVisibility(View.VISIBLE);
            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast is guarded, so the button does nothing when the adapter is hosted
                    // by any other activity.
                    if (mActivity instanceof ActiveConsultListActivity) {
                        ((ActiveConsultListActivity) mActivity).itemClick(consult);
                    }
                }
            });
        } else {
            holder.replyButton.setVisibility(View.GONE);
        }

        // The avatar listener is replaced on every bind, so it always opens the profile of this
        // row's asker.
        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, UserInfoActivity.class);
                intent.putExtra("ui", consult.user_id);
                mActivity.startActivity(intent);
            }
        });

        return convertView;
    }

    final class ViewHolder {
        ImageView userImage;//头像
        TextView nicknameText;//昵称
        TextView createTimeText;//时间
        TextView contentText;//内容
        TextView replyButton;//回复按钮

        ActiveConsultView replyResultView;
    }

    /**
     * Builds the display text and a list of clickable links for a question. When there is a reply,
     * the text becomes "回复", then the reply author's name, a colon and the reply content. A single
     * Link covers the name and opens that author's profile. Without a reply, the plain content is
     * shown and the list is empty. The text is written into commentText, and the caller gets the
     * links.
     */
    private List<Link> getClickableLinks(TextView commentText, final ActiveConsult consult) {
        List<Link> links = new ArrayList<>();

        String text = consult.content;
        if (consult.consult_reply != null) {
            text = "回复" + consult.consult_reply.user_name + ":" + consult.consult_reply.content;

            // The span starts right after the two-character prefix. For a name "Amy", s = 2 and e
            // = 5, which covers exactly the name.
            int s = "回复".length();
            int e = s + consult.consult_reply.user_name.length();
            Link link = new Link(consult.consult_reply.user_name);
            link.setStart(s).setEnd(e).setTextColor(spanDefaultColor).setHighlightAlpha(0.4f);
            link.setOnClickListener(new Link.OnClickListener() {
                @Override
                public void onClick(String clickedText) {
                    Intent intent = new Intent(mActivity, UserInfoActivity.class);
                    intent.putExtra("ui", consult.consult_reply.user_id);
                    mActivity.startActivity(intent);
                }
            });
            links.add(link);
        }

        commentText.setText(text);
        return links;
    }

    public int getLastId() {
        int size = list.size();
        // An empty list gives 0 instead of an index error.
        int lastId = size > 0 ? list.get(size - 1).id : 0;
        return lastId;
    }

}
