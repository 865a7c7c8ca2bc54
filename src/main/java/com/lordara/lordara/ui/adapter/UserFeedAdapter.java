/*
 * Binds a user's feed list to five row layouts: welcome, text, single picture, video and travel
 * note. getItemViewType maps each Feed's fty to a layout index. getView inflates that layout once
 * per recycled view, caches its views in a ViewHolder, then fills the date label and the content
 * for that type. Tapping a row with a positive fty opens FeedInfoActivity with the feed and its
 * position, and the getFirstFI, getLastFI and getLastFct accessors read the two ends of the same
 * list.
 */
package com.lordara.lordara.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.model.Travel;
import com.lordara.lordara.ui.feed.FeedInfoActivity;
import com.lordara.lordara.utils.TimeUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserFeedAdapter extends SimpleBaseAdapter<Feed> {
    /**
     * Size in pixels for the day number; getDimension scales the dimen to pixels and the cast
     * drops the fraction, which matches the pixel unit of AbsoluteSizeSpan.
     */
    int timeFontSize;
    public int firstVisibleItem;
    public int visibleItemCount;

    public UserFeedAdapter(Activity context, List<Feed> list) {
        super(context, list);
        timeFontSize = (int) mActivity.getResources().getDimension(R.dimen.user_time_font_size);
    }

    @Override
    public int getViewTypeCount() {
        // One per layout inflated in getView, indices 0 to 4; Android requires getItemViewType to
        // stay within 0 and this count minus one.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        final Feed feed = list.get(position);
        int rst = -1;
        // An fty of 2 with psa null or empty uses the text layout 1, so the picture branch never
        // reads an empty list; any other positive fty is the layout index itself, e.g. fty 3 gives
        // 3, while welcome and friend entries share layout 0.
        if (feed.fty >= 1) {
            if (feed.fty == 2) {
                if (feed.psa == null || feed.psa.size() == 0) {
                    rst = 1;
                } else {
                    rst = feed.fty;
                }
            } else {
                rst = feed.fty;
            }
        } else {
            if (feed.fty == Feed.Type.WELCOME.value() || feed.fty == Feed.Type.FRIEND.value()) {
                rst = 0;
            } else {
                // Other non-positive fty values take the base adapter's type.
                rst = super.getItemViewType(position);
            }
        }
        return rst;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Feed feed = list.get(position);
        final int viewType = getItemViewType(position);

        final ViewHolder holder;
        // A view is inflated only when none is recycled; ListView recycles views per view type, so
        // a reused view's cached holder matches its layout, and fields that belong to other
        // layouts stay null.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (viewType) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_userfeed_welcome, null);
                    holder.welcomeText = (TextView) convertView.findViewById(R.id.welcome_text);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.item_userfeed_text, null);
                    holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
                    break;
                case 2:
                    convertView = inflater.inflate(R.layout.item_userfeed_image, null);
                    holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
                    holder.singleImage = (ImageView) convertView.findViewById(R.id.single_item_image);
                    break;
                case 3:
                    convertView = inflater.inflate(R.layout.item_userfeed_video, null);
                    holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
                    holder.videoImage = (ImageView) convertView.findViewById(R.id.video_image);
                    break;
                case 4:
                    convertView = inflater.inflate(R.layout.item_userfeed_travel, null);
                    holder.travelImage = (ImageView) convertView.findViewById(R.id.travel_image);
                    holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
                    holder.travelText = (TextView) convertView.findViewById(R.id.travel_text);
                    break;
            }
            // Looked up for every layout, since the date label and the click handling apply to all
            // rows.
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.itemLayout = (View) convertView.findViewById(R.id.item_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Builds a two-line label: the month as formatted by TimeUtil.formatDigit plus 月, then the
        // day, with fct read as milliseconds since the epoch; only the day digits get the larger
        // bold style, e.g. for day 15 start is end minus 2, so just "15" is styled.
        if (feed.fctShow) {
            Date date = new Date(feed.fct);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH) + 1;
            String monthStr = TimeUtil.formatDigit(month);
            String showTime = monthStr + "月" + "\n" + day;
            SpannableString spanableInfo = new SpannableString(showTime);
            int end = showTime.length();
            int start = end - (day + "").length();
            spanableInfo.setSpan(new AbsoluteSizeSpan(timeFontSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.timeText.setText(spanableInfo);
        } else {
            // Cleared so a recycled view does not keep another row's date.
            holder.timeText.setText("");
        }
        if (viewType == Feed.Type.PICTURE.value()) {
            // 单图模式
            holder.singleImage.setVisibility(View.VISIBLE);
            PicLabel picLabel = feed.psa.get(0);
            ImageCacheUtil.bindImage(mActivity, holder.singleImage, picLabel.pu);
            holder.contentText.setText(feed.fn);
        } else if (viewType == Feed.Type.VIDEO.value()) {
            holder.contentText.setText(feed.fn);
            ImageCacheUtil.bindImage(mActivity, holder.videoImage, feed.vtu);
        } else if (viewType == Feed.Type.TRAVEL.value()) {
            holder.titleText.setText(feed.ft);
            boolean haveImage = false;
            // Text and image are reset first because a recycled view may still show a previous
            // note.
            String text = "";
            holder.travelText.setText(text);
            holder.travelImage.setImageBitmap(null);
            if (feed.fs != null) {
                // Appends each non-empty section text plus "..." while the collected text is under
                // 80 characters, and binds the first non-empty url once a section's text is
                // skipped; the loop stops only after an image is bound and the text is past 80.
                // Example: sections [50-char text, image, 40-char text] give 53 characters, then
                // the image, then 96 characters.
                for (int i = 0; i < feed.fs.size(); i++) {
                    Travel travel = feed.fs.get(i);
                    if (haveImage && text.length() > 80) {
                        break;
                    }
                    // A section that has text, but arrives when 80 or more characters are already
                    // collected, goes to the image check instead.
                    if (!TextUtils.isEmpty(travel.text) && text.length() < 80) {
                        text += (travel.text + "...");
                    } else {
                        if (!haveImage && travel.url != null && travel.url.length() > 0) {
                            ImageCacheUtil.bindImage(mActivity, holder.travelImage, travel.url);
                            haveImage = true;
                        }
                    }
                    if (!haveImage) {
                        holder.travelImage.setImageBitmap(null);
                    }
                    holder.travelText.setText(text);
                }
            }
        } else if (viewType == Feed.Type.TEXT.value()) {
            holder.contentText.setText(feed.fn);
        } else {
            holder.welcomeText.setText(feed.fn);
        }
        // 添加点击事件
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows with fty 0 or below open nothing; the feed is passed as an extra, so Feed
                // must be Serializable or Parcelable.
                if (feed.fty > 0) {
                    Intent intent = new Intent(mActivity, FeedInfoActivity.class);
                    intent.putExtra("feed", feed);
                    intent.putExtra("position", position);
                    mActivity.startActivity(intent);
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the views of one inflated row; fields that belong to other layouts stay null.
     */
    final class ViewHolder {
        TextView welcomeText; // 欢迎词
        ImageView singleImage; // 单图
        ImageView videoImage; // 视频封面
        TextView contentText; // 主内容
        ImageView travelImage;
        TextView titleText; // 游记标题
        TextView travelText; // 游记内容
        TextView timeText; // 时间标签
        View itemLayout;
    }

    /**
     * fct of the last loaded feed, or 0 when the list is empty.
     */
    public long getLastFct() {
        int len = list.size();
        if (len > 0) {
            Feed last = list.get(len - 1);
            return last.fct;
        } else {
            return 0;
        }
    }

    // 获取最后一条id
    public int getLastFI() {
        // fi of the last feed, or 0 when the list is empty.
        int len = list.size();
        if (len > 0) {
            Feed last = list.get(len - 1);
            return last.fi;
        }
        return 0;
    }

    // 获取第一条feed
    public int getFirstFI() {
        // fi of the first feed, or 0 when the list is empty.
        int len = list.size();
        if (len > 0) {
            Feed first = list.get(0);
            return first.fi;
        }
        return 0;
    }

}
