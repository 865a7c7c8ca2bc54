/*
 * Shows the refund details of one Order passed in the launching Intent under the key "order".
 * onCreate reads the order and sets the layout, then initView binds the header views, hands the
 * order to five step views and calls initData. initData fills the activity summary and, depending
 * on order.status, inflates one of three ViewStubs for the waiting, refunded or failed refund
 * states. initListener wires the header view to the leader's profile and the brown button to the
 * phone dialer. The inner ImageAdapter shows comma-separated picture URL lists in horizontal
 * RecyclerViews and opens ImageActivity with the tapped URL.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.helper.OrderCountDown;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.view.RefundInfoStepView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Relies on BaseBackTextActivity for initBackView and the titleText field used in initView.
 */
public class OrderRefundInfoActivity extends BaseBackTextActivity {

    /**
     * Formats the activity start and end times as dates only, without time of day.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    /**
     * Read from the Intent in onCreate; it stays null if the extra is missing, and then initData
     * leaves the views unfilled.
     */
    private Order order;

    ImageView activeImage;
    TextView activeTitleText;
    TextView leaderText;
    TextView dayText;
    TextView moneyText;
    TextView activeUserNumText;

    private TextView brownButton;
    private TextView greenButton;
    private TextView desText;

    /**
     * One view per refund step; initView gives each its index, 1 through 5, and the same order.
     */
    private RefundInfoStepView stepView1;
    private RefundInfoStepView stepView2;
    private RefundInfoStepView stepView3;
    private RefundInfoStepView stepView4;
    private RefundInfoStepView stepView5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setContentView and initView, because initView hands this order to the step
        // views and to initData; reading it later would pass null to both.
        order = getIntent().getParcelableExtra("order");
        setContentView(R.layout.activity_order_refund_info);
        initView();
        initListener();

    }

    private void initView() {
        initBackView();
        titleText.setText("退款详情");

        activeImage = (ImageView) findViewById(R.id.active_image);
        activeTitleText = (TextView) findViewById(R.id.active_title_text);
        moneyText = (TextView) findViewById(R.id.active_money_text);
        leaderText = (TextView) findViewById(R.id.leader_text);
        dayText = (TextView) findViewById(R.id.active_day_text);
        activeUserNumText = (TextView) findViewById(R.id.active_usernum_text);

        desText = (TextView) findViewById(R.id.des_text);
        brownButton = (TextView) findViewById(R.id.brown_button);
        greenButton = (TextView) findViewById(R.id.green_button);


        stepView1 = (RefundInfoStepView) findViewById(R.id.refund_step1_view);
        stepView2 = (RefundInfoStepView) findViewById(R.id.refund_step2_view);
        stepView3 = (RefundInfoStepView) findViewById(R.id.refund_step3_view);
        stepView4 = (RefundInfoStepView) findViewById(R.id.refund_step4_view);
        stepView5 = (RefundInfoStepView) findViewById(R.id.refund_step5_view);
        stepView1.initData(1, order);
        stepView2.initData(2, order);
        stepView3.initData(3, order);
        stepView4.initData(4, order);
        stepView5.initData(5, order);

        // Runs last, after every view field above is assigned, since initData writes into them.
        initData();
    }

    @Override
    protected View getLoadingTargetView() {
        return findViewById(R.id.root_layout);
    }

    private void initData() {
        // Without an order nothing is bound: the header views keep what the layout defines and no
        // ViewStub is inflated.
        if (order == null) {
            return;
        }

        ImageCacheUtil.bindImage(OrderRefundInfoActivity.this, activeImage, order.activity_pic_url, "auto");
        activeTitleText.setText(order.activity_name);
        leaderText.setText(order.leader_name);
        // Price gets a yuan sign prefix, so a price of 99 is shown as ￥99.
        moneyText.setText("￥" + order.price);
        // Both times are treated as epoch milliseconds and rendered as two yyyy/MM/dd strings
        // joined by an em dash.
        String dayString = sdf.format(new Date(order.activity_start_time)) + "—" + sdf.format(new Date(order.activity_end_time));
        dayText.setText(dayString);

        // Statuses without a case leave only the header filled. The views looked up after each
        // inflate are the ones the stub just added; they are not in the hierarchy before inflate
        // is called.
        switch (order.status) {
            case Order.STATUS_WAIT_REFUND:
                ViewStub stub1 = (ViewStub) findViewById(R.id.viewstub_wait_refund);
                // A ViewStub can be inflated only once; this holds here because initData runs once
                // per onCreate.
                stub1.inflate();
                TextView refundReasonButton = (TextView) findViewById(R.id.refund_reason_text);
                TextView refundPriceText = (TextView) findViewById(R.id.refund_price_text);
                TextView refundTimeText = (TextView) findViewById(R.id.refund_time_text);
                TextView buyerDesText = (TextView) findViewById(R.id.buyer_des_text);
                TextView buyerNameText = (TextView) findViewById(R.id.buyer_name_text);
                ImageView buyerHeadImage = (ImageView) findViewById(R.id.buyer_head_image);
                RecyclerView buyerRecView = (RecyclerView) findViewById(R.id.buyer_pic_rv);
                // Horizontal, reversed list: with URLs "a,b,c" the first URL sits at the end edge
                // and later ones follow toward the start.
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setReverseLayout(true);//列表翻转
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                buyerRecView.setLayoutManager(layoutManager);

                // Maps the numeric refund_reason to its display name through the settings data
                // singleton.
                refundReasonButton.setText(SettingDataUtil.getInstance(this).getRefundReason(order.refund_reason).name);
                refundPriceText.setText("￥" + order.refund_price);
                buyerNameText.setText(order.buyer_name);
                buyerDesText.setText(order.refund_description);
                ImageCacheUtil.bindImage(this, buyerHeadImage, order.buyer_icon, "auto");
                if (!TextUtils.isEmpty(order.refund_pic_urls)) {
                    // Splits on commas without trimming, so "u1,u2" gives two items; a trailing
                    // comma adds no empty item because String.split drops trailing empty strings.
                    List<String> list = Arrays.asList(order.refund_pic_urls.split(","));
                    buyerRecView.setAdapter(new ImageAdapter(list));
                } else {
                    // Hides the picture list when there are no URLs, instead of showing an empty
                    // strip.
                    buyerRecView.setVisibility(View.GONE);
                }
                // The deadline is refund_time plus ORDER_REFUND_APPROVE_TIME, both in milliseconds
                // as Date requires; a refund at time T counts down toward T plus that constant in
                // refundTimeText, and the status is passed along to the countdown helper.
                new OrderCountDown(refundTimeText, order.status).cDown(new Date(order.refund_time + Constants.ORDER_REFUND_APPROVE_TIME));

                break;
            case Order.STATUS_REFUNDED:
                // A positive order_approve_reson takes precedence: the approve-fail stub is shown,
                // with the full order price rather than refund_price.
                if (order.order_approve_reson > 0) {
                    ViewStub stub2 = (ViewStub) findViewById(R.id.viewstub_approve_fail);
                    stub2.inflate();
                    TextView refundPriceText21 = (TextView) findViewById(R.id.refund_price_text);
                    refundPriceText21.setText("￥"+order.price);
                } else {
                    // Only a positive refund_reason shows the refunded stub; when both fields are
                    // zero or negative, nothing extra is inflated.
                    if (order.refund_reason > 0) {
                        ViewStub stub3 = (ViewStub) findViewById(R.id.viewstub_refunded);
                        stub3.inflate();

                        // Same binding as the waiting case, without the countdown.
                        TextView refundReasonButton3 = (TextView) findViewById(R.id.refund_reason_text);
                        TextView refundPriceText3 = (TextView) findViewById(R.id.refund_price_text);
                        TextView buyerDesText3 = (TextView) findViewById(R.id.buyer_des_text);
                        TextView buyerNameText3= (TextView) findViewById(R.id.buyer_name_text);
                        ImageView buyerHeadImage3 = (ImageView) findViewById(R.id.buyer_head_image);
                        RecyclerView buyerRecView3 = (RecyclerView) findViewById(R.id.buyer_pic_rv);
                        LinearLayoutManager layoutManager3 = new LinearLayoutManager(this);
                        layoutManager3.setReverseLayout(true);//列表翻转
                        layoutManager3.setOrientation(LinearLayoutManager.HORIZONTAL);
                        buyerRecView3.setLayoutManager(layoutManager3);
                        refundReasonButton3.setText(SettingDataUtil.getInstance(this).getRefundReason(order.refund_reason).name);
                        refundPriceText3.setText("￥" + order.refund_price);
                        buyerNameText3.setText(order.buyer_name);
                        buyerDesText3.setText(order.refund_description);
                        ImageCacheUtil.bindImage(this, buyerHeadImage3, order.buyer_icon, "auto");
                        if (!TextUtils.isEmpty(order.refund_pic_urls)) {
                            List<String> list = Arrays.asList(order.refund_pic_urls.split(","));
                            buyerRecView3.setAdapter(new ImageAdapter(list));
                        } else {
                            buyerRecView3.setVisibility(View.GONE);
                        }

                    }
                }

                break;
            //退款失败
            case Order.STATUS_REFUNDED_FAIL:
                // Both action buttons are made visible only in this branch.
                brownButton.setVisibility(View.VISIBLE);
                greenButton.setVisibility(View.VISIBLE);
                ViewStub stub4 = (ViewStub) findViewById(R.id.viewstub_refund_fail);
                //导入布局并显示
                stub4.inflate();
                TextView refundReasonButton4 = (TextView) findViewById(R.id.refund_reason_text);
                TextView refundPriceText4 = (TextView) findViewById(R.id.refund_price_text);
                TextView buyerDesText4 = (TextView) findViewById(R.id.buyer_des_text);
                TextView buyerNameText4= (TextView) findViewById(R.id.buyer_name_text);
                ImageView buyerHeadImage4 = (ImageView) findViewById(R.id.buyer_head_image);
                RecyclerView buyerRecView4 = (RecyclerView) findViewById(R.id.buyer_pic_rv);
                TextView leaderDesText4 = (TextView) findViewById(R.id.leader_des_text);
                TextView leaderNameText4= (TextView) findViewById(R.id.leader_name_text);
                ImageView leaderHeadImage4 = (ImageView) findViewById(R.id.leader_head_image);
                RecyclerView leaderRecView4 = (RecyclerView) findViewById(R.id.leader_pic_rv);
                // Buyer pictures use a reversed layout as in the other cases, while the leader
                // pictures below use a plain horizontal one, so the two lists start from opposite
                // edges.
                LinearLayoutManager layoutManager4 = new LinearLayoutManager(this);
                layoutManager4.setReverseLayout(true);//列表翻转
                layoutManager4.setOrientation(LinearLayoutManager.HORIZONTAL);
                buyerRecView4.setLayoutManager(layoutManager4);
                LinearLayoutManager layoutManager44 = new LinearLayoutManager(this);
                layoutManager44.setOrientation(LinearLayoutManager.HORIZONTAL);
                leaderRecView4.setLayoutManager(layoutManager44);
                refundReasonButton4.setText(SettingDataUtil.getInstance(this).getRefundReason(order.refund_reason).name);
                refundPriceText4.setText("￥" + order.refund_price);
                buyerNameText4.setText(order.buyer_name);
                buyerDesText4.setText(order.refund_description);
                ImageCacheUtil.bindImage(this, buyerHeadImage4, order.buyer_icon, "auto");
                if (!TextUtils.isEmpty(order.refund_pic_urls)) {
                    List<String> list = Arrays.asList(order.refund_pic_urls.split(","));
                    buyerRecView4.setAdapter(new ImageAdapter(list));
                } else {
                    buyerRecView4.setVisibility(View.GONE);
                }

                leaderNameText4.setText(order.leader_name);
                // The leader side shows money_approve_description and money_approve_pic_urls,
                // split and hidden by the same rule as the buyer's pictures.
                leaderDesText4.setText(order.money_approve_description);
                ImageCacheUtil.bindImage(this, leaderHeadImage4, order.leader_icon, "auto");
                if (!TextUtils.isEmpty(order.money_approve_pic_urls)) {
                    List<String> list = Arrays.asList(order.money_approve_pic_urls.split(","));
                    leaderRecView4.setAdapter(new ImageAdapter(list));
                } else {
                    leaderRecView4.setVisibility(View.GONE);
                }


                break;

        }

    }

    private void initListener() {

        // One listener serves both clickable views and dispatches on view id; ids without a case
        // are ignored.
        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    //团长用户资料
                    case R.id.active_view:
                        Intent intent = new Intent(OrderRefundInfoActivity.this, UserInfoActivity.class);
                        // Passes the leader's id under the key "ui".
                        intent.putExtra("ui", order.leader_id);//传用户id
                        startActivity(intent);
                        break;
                    //拨打客服电话
                    case R.id.brown_button:
                        // ACTION_DIAL opens the dialer prefilled with Constants.SERVICE_CONTACT
                        // and does not place the call itself, so it needs no call permission.
                        Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + Constants.SERVICE_CONTACT));
                        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//加入栈
                        startActivity(phoneIntent);

                        break;
                    default:
                        break;
                }
            }
        };
        // initListener runs after initView, so brownButton is already assigned when its listener
        // is set here.
        findViewById(R.id.active_view).setOnClickListener(myClickListener);
        brownButton.setOnClickListener(myClickListener);
    }


    /**
     * Adapter over a fixed list of picture URLs; the list is held as given and is not modified
     * here.
     */
    class ImageAdapter extends RecyclerView.Adapter {
        private List<String> list;

        public ImageAdapter(List<String> list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each item inflates the single-image layout, and ImageViewHolder keeps a reference to
            // its image view.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_refund_info_image, null);
            RecyclerView.ViewHolder viewHolder = new ImageViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageViewHolder viewHolder = (ImageViewHolder) holder;
            // Position is stored on the holder at bind time; a recycled holder gets it overwritten
            // on each bind.
            viewHolder.position = position;
            // Captured as final so the click listener below opens the URL of this bind, not one
            // from a later bind.
            final String picUrl = list.get(position);


            ImageCacheUtil.bindImage(OrderRefundInfoActivity.this, viewHolder.image, picUrl);

            // A fresh listener is set on every bind, replacing the one left from the holder's
            // previous item.
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderRefundInfoActivity.this, ImageActivity.class);
                    intent.putExtra("url", picUrl);
                    startActivity(intent);
                }
            });

        }


        @Override
        public int getItemCount() {
            // Item count follows the split list, so "u1,u2,u3" gives three items.
            return list.size();
        }


        /**
         * Holds the item's image view so that binding skips a view lookup each time.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder {
            public int position;
            public ImageView image;

            public ImageViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
            }

        }
    }

}
