/*
 * Turns a list of Active items into list rows, each with a cover image in a box three quarters as
 * tall as the screen is wide, an avatar, a title, a name, an amount, a date range and a collect
 * toggle. getView inflates item_active only when it has no view holding a ViewHolder tag.
 * Otherwise it reuses the cached child views. In both cases it then rebinds the fields and click
 * listeners for the current position. Tapping the row opens ActiveInfoActivity, tapping the toggle
 * goes to ActiveHelper, and tapping the avatar opens UserInfoActivity. The logged-in user is read
 * once, at construction.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.view.MaterialRippleLayout;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.ActiveHelper;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.active.ActiveInfoActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActiveAdapter extends SimpleBaseAdapter<Active> {

    private LayoutInflater inflater;
    private int imageWidth;
    private int imageHeight;
    private User loginUser;
    private String task;

    /**
     * Formats one end of the date range as month and day with Chinese suffixes. For example, 3 May
     * becomes 05月03日.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.getDefault());

    public ActiveAdapter(Activity context, List<Active> list) {
        super(context, list);
        inflater = LayoutInflater.from(context);
        // The login user is captured once here. The collect helper is later given this copy, not a
        // fresh read.
        loginUser = SharePrefUtil.getInstance().getLoginUser();
        imageWidth = AppUtils.getScreenWidth();
        // Integer math gives a 4:3 cover box. For example, a width of 1080 gives 1080 * 3 / 4 =
        // 810, and 1081 gives 3243 / 4 = 810 as well.
        imageHeight = imageWidth * 3 / 4;
    }

    public void setTask(String task) {
        this.task = task;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Active active = list.get(position);
        ViewHolder holder;
        // A recycled view that lacks a tag is treated like a missing one and inflated fresh, so
        // the cast to ViewHolder below only runs on views this method tagged.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.item_active, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.itemLayout = convertView.findViewById(R.id.item_layout);
            holder.activeImage = (ImageView) convertView.findViewById(R.id.active_image);
            holder.headImage = (ImageView) convertView.findViewById(R.id.active_head_image);
            holder.titleText = (TextView) convertView.findViewById(R.id.active_title_text);
            holder.statusText = (TextView) convertView.findViewById(R.id.active_status_text);
            holder.moneyText = (TextView) convertView.findViewById(R.id.active_money_text);
            holder.dayText = (TextView) convertView.findViewById(R.id.active_day_text);
            holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
            holder.collectButton = (CheckedTextView) convertView.findViewById(R.id.active_collect_btn);

            // The height is fixed once per inflated view, before any image is bound, so rows keep
            // the same height while images load.
            holder.activeImage.getLayoutParams().height = imageHeight;

            // The ripple wrapper is only applied on API 21 and above. On older devices the row has
            // no ripple.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MaterialRippleLayout.on(holder.itemLayout)
                        .rippleColor(mActivity.getResources().getColor(R.color.ripple_color))
                        .rippleAlpha(0.2f)
                        .rippleHover(true)
                        .create();
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageCacheUtil.bindImage(mActivity, holder.headImage, active.acliu);
        // The cover is bound with the size key "large" and lordara_item_bg as a fallback drawable.
        // The avatar is bound with neither.
        ImageCacheUtil.bindImage(mActivity, holder.activeImage, active.acpu, "large", R.drawable.lordara_item_bg);

        holder.titleText.setText(active.acn);
        holder.usernameText.setText(active.acln);
        // Concatenating with an empty string passes a CharSequence. A numeric amount is therefore
        // shown as text rather than taken by the int overload of setText as a string resource id.
        holder.moneyText.setText("" + active.accs);
        // acst and acet are used as epoch milliseconds. A start on 3 May and an end on 7 May
        // render as 05月03日-05月07日.
        holder.dayText.setText(sdf.format(new Date(active.acst)) + "-" + sdf.format(new Date(active.acet)));
        // Only an acsd of exactly 1 shows as checked. Every other value shows unchecked. This must
        // be set on every bind because recycled views keep their old state.
        holder.collectButton.setChecked(active.acsd == 1);

        // A single listener serves all three views and dispatches on the clicked view's id. It
        // captures this row's active and position, so rebinding a recycled view replaces listeners
        // that pointed at an earlier row.
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                switch (view.getId()) {
                    case R.id.item_layout:
                        intent = new Intent(mActivity, ActiveInfoActivity.class);
                        // The whole Active object goes into the intent, together with its list
                        // position.
                        intent.putExtra("active", active);
                        intent.putExtra("position", position);
                        mActivity.startActivity(intent);
                        break;
                    case R.id.active_collect_btn:
                        // Hands the helper the item, the tapped toggle itself and the row
                        // position.
                        ActiveHelper.getInstance(mActivity, loginUser).doCollec(active, (CheckedTextView) view, position);
                        break;
                    case R.id.active_head_image:
                        intent = new Intent(mActivity, UserInfoActivity.class);
                        // The "ui" extra carries the creator id acli, not the id of the logged-in
                        // user.
                        intent.putExtra("ui", active.acli);
                        mActivity.startActivity(intent);
                        break;
                }
            }
        };

        holder.headImage.setOnClickListener(buttonOnClickListener);
        holder.itemLayout.setOnClickListener(buttonOnClickListener);
        holder.collectButton.setOnClickListener(buttonOnClickListener);
        return convertView;
    }

    final class ViewHolder {
        View itemLayout;//item的布局
        ImageView activeImage;//活动图片
        ImageView headImage;//头像
        TextView titleText;//标题
        TextView statusText;//状态
        TextView moneyText;//价格
        TextView dayText;//时间
        TextView usernameText;//用户名
        CheckedTextView collectButton;//收藏
    }

    /**
     * Returns the aci of the item at index getCount() - 1, so the adapter must hold at least one
     * item when this is called.
     */
    public int getLastId() {
        Active active = list.get(getCount() - 1);
        return active.aci;
    }

}
