/*
 * Shows the detail page of one activity and routes its buttons to the screens that enroll,
 * consult, comment or show more detail. onCreate reads either a parcelled Active or an id from the
 * intent, binds the views, shows a loading overlay, and posts a runnable that fills the header and
 * starts the requests. getActiveInfo replaces the shared active field from the server, then calls
 * initData and initActiveInfo to refill every section. When the "mi" extra is set, getMainBlock
 * runs first and calls getActiveInfo on success. Scrolling fades the title bar in, and EventBus
 * events between register in onCreate and unregister in onDestroy trigger reloads or share-result
 * toasts.
 */
package com.lordara.lordara.ui.active;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.nineoldandroids.view.ViewHelper;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.CityDataUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.helper.ActiveHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveConsult;
import com.lordara.lordara.model.ActiveSet;
import com.lordara.lordara.model.MainBoard;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.AbstractViewPagerAdapter;
import com.lordara.lordara.ui.adapter.ActiveConsultAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ActiveLineDescriptionView;
import com.lordara.lordara.view.ActiveTrafficView;
import com.lordara.lordara.view.CircularImage;
import com.lordara.lordara.view.MScrollView;
import com.lordara.lordara.view.windows.PopupActiveShareWindows;
import com.tencent.mm.sdk.modelbase.BaseResp;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements MScrollView.OnScrollListener so that onScroll can fade the title bar as the page
 * scrolls.
 */
public class ActiveInfoActivity extends BaseActionBarActivity implements MScrollView.OnScrollListener {
    /**
     * Top bar laid over the header image; its background alpha moves from 0 to 255 with the scroll
     * position in onScroll.
     */
    private View titleLayout;
    
    //顶部按钮
    protected ImageButton leftButton;
    protected TextView titleText;
    protected ImageButton shareButton;
    
    private CheckedTextView collectButton;
    private TextView enrollButton;
    private TextView chatButton;
    
    private ImageView userHeadImage;//领队头像
    private ImageView activeImage;//活动图片
    private TextView activeTitleText;//活动标题
    private TextView subTitleText;//副标题
    private TextView dayText;//活动日期
    private TextView activeNumText;//活动人数
    private TextView usernameText;//领队昵称
    private LinearLayout enrollLayout;//已报名layout
    private LinearLayout enrollUserLayout;//已报名的用户头像
    
    private TextView enrollTimeText;//报名时间
    private TextView placeText;//线路目的地
    private TextView durationText;//活动日期
    private LinearLayout trafficLayout;//交通方式动态布局，ActiveTrafficView
    private TextView priceText;//价格
    private TextView childPriceText;//儿童价格
    private TextView tagText;//活动标签
    private TextView strengthText;//体力等级
    private TextView phoneButton;//电话
    
    private TextView leadButton;//带队次数
    private TextView goodButton;//好评率按钮
    private MScrollView mScrollView;//滚动监听
    
    private RecyclerViewPager mRecyclerView;//集合信息RecyclerView
    private ViewPager picPager;//图片轮播
    
    private TextView lineInfoButton;//线路信息，查看全部
    private View scenicView;//景点介绍
    private View scheduleView;//行程安排
    private View equipView;//装备服务
    private View costView;//费用说明
    private View refundView;//退款说明
    private View otherView;//其他说明
    private View responsibilityView;//免责须知
    private View commentView;//查看评价
    private TextView consultButton;//活动咨询，更多
    private ListView consultList;//咨询列表，目前取两个
   
    
    /**
     * Shared model read by every init method and click handler; it starts as the intent's parcel
     * and is replaced by the parsed server response in getActiveInfo.
     */
    private Active active;
    
    /**
     * position is the caller's list index, defaulting to -1, and is handed to
     * ActiveHelper.doCollec; mi greater than 0 selects the main-board path, and then the "active"
     * and "position" extras are not read.
     */
    private int position,mi;
    /**
     * Activity id sent to /activity/view and /activity/consult_list; it comes from active.aci when
     * a parcel arrived, otherwise from the "aci" extra, and stays 0 on the mi path.
     */
    private int aci;
    
    /**
     * Date pattern shared by the header dates, the enroll time and the set-info cards.
     */
    private SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日");
    /**
     * Holds the day-by-day description views together with other children; a refresh removes only
     * the ActiveLineDescriptionView children.
     */
    private LinearLayout lineLayout;
    

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here must stay paired with the unregister in onDestroy, or events would
        // keep reaching a destroyed activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_activeinfo);
        titleText=(TextView)findViewById(R.id.title_text);
        // mi is read first because it decides whether the parcel and position extras are used at
        // all.
        mi=getIntent().getIntExtra("mi", 0);
        if(mi==0){
        	active=getIntent().getParcelableExtra("active");
        	position=getIntent().getIntExtra("position", -1);
        }
        
        // The id extra is only a fallback when no parcel came; the next line overrides it with the
        // parcel's own id.
        if(mi==0&&active==null) aci=getIntent().getIntExtra("aci", 0);
        if(active!=null) aci=active.aci;
        // The title stays hidden until onScroll pushes the bar alpha above 200.
        titleText.setVisibility(View.INVISIBLE);
        initView();
        initSetView();
        showLoading("加载中...");
        // Deferred with post so the loading overlay from the previous line is shown before data
        // binding and requests start on the UI thread.
        titleText.post(new Runnable(){
			@Override
			public void run() {
				initData();
				initListener();
				// The main-board path accepts cached data; the direct path asks for the network
				// and falls back to cache on error.
				if(mi>0) getMainBlock(CachePolicy.POLICY_CACHE_ELSE_NET);
				else getActiveInfo(CachePolicy.POLICY_ON_NET_ERROR);
				// Consults load independently of the detail request and of mi.
				getConsults();
			}
        	
        });
    }
    @Override
	protected View getLoadingTargetView() {
		return findViewById(R.id.root_layout);
	}

    
    private void initView(){
    	titleLayout=(View)findViewById(R.id.active_top_layout);
    	// The bar starts fully transparent over the header image.
    	titleLayout.getBackground().setAlpha(0);
        leftButton=(ImageButton)findViewById(R.id.left_button);
        shareButton=(ImageButton)findViewById(R.id.active_share_btn);
        collectButton=(CheckedTextView)findViewById(R.id.active_collect_btn);
        enrollButton=(TextView)findViewById(R.id.enroll_button);
        chatButton=(TextView)findViewById(R.id.chat_button);
        // Sharing stays disabled until getActiveInfo succeeds, so the share popup always gets a
        // loaded model.
        shareButton.setEnabled(false);
        
        userHeadImage=(ImageView)findViewById(R.id.userhead_image);
        activeImage=(ImageView)findViewById(R.id.active_image);
        activeTitleText=(TextView)findViewById(R.id.active_title_text);
        subTitleText=(TextView)findViewById(R.id.active_subtitle_text);
        dayText=(TextView)findViewById(R.id.active_day_text);
        activeNumText=(TextView)findViewById(R.id.active_num_text);
        usernameText=(TextView)findViewById(R.id.username_text);
        enrollLayout=(LinearLayout)findViewById(R.id.enroll_layout);
        enrollUserLayout=(LinearLayout)findViewById(R.id.enroll_user_layout);
        trafficLayout=(LinearLayout)findViewById(R.id.active_traffic_layout);
        
        enrollTimeText=(TextView)findViewById(R.id.active_enrolltime_text);
        priceText=(TextView)findViewById(R.id.active_price_text);
        childPriceText=(TextView)findViewById(R.id.active_child_price_text);
        durationText=(TextView)findViewById(R.id.active_duration_text);
        strengthText=(TextView)findViewById(R.id.active_strength_text);
        placeText=(TextView)findViewById(R.id.active_place_text);
        tagText=(TextView)findViewById(R.id.active_tag_text);
        
        leadButton=(TextView)findViewById(R.id.leadnum_button);
        goodButton=(TextView)findViewById(R.id.good_button);
        phoneButton=(TextView)findViewById(R.id.phone_button);
        
        mScrollView=(MScrollView)findViewById(R.id.scroll_view);
        
        scenicView=(View)findViewById(R.id.scenic_button);//景点
        scheduleView=(View)findViewById(R.id.schedule_button);//安排
        equipView=(View)findViewById(R.id.equip_button);//装备
        costView=(View)findViewById(R.id.cost_button);//费用
        refundView=(View)findViewById(R.id.refund_button);//退款
        otherView=(View)findViewById(R.id.other_button);//其他注意
        responsibilityView=(View)findViewById(R.id.responsibility_button);//责任
        commentView=(View)findViewById(R.id.comment_button);//评价
        
        lineInfoButton=(TextView)findViewById(R.id.line_info_button);
        consultButton=(TextView)findViewById(R.id.consult_button);
        
        lineLayout=(LinearLayout)findViewById(R.id.line_layout);
        picPager=(ViewPager)findViewById(R.id.pic_pager);
        consultList=(ListView)findViewById(R.id.consult_list);
        
    }
    
    
    /**
     * Sets up the horizontal pager of assembly cards so the centred card is drawn at full size and
     * its neighbours are shrunk toward 95%.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initSetView(){
		mRecyclerView=(RecyclerViewPager)findViewById(R.id.list);
        LinearLayoutManager layout=new LinearLayoutManager(ActiveInfoActivity.this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setHasFixedSize(true);  
        mRecyclerView.setLongClickable(true);  
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int scrollState) {
				
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				
				// Without children getChildAt(0) would be null, so the scale pass is skipped.
				if(mRecyclerView.getChildCount()==0) return;
				final int count=mRecyclerView.getChildCount();  
                final int itemWidth=mRecyclerView.getChildAt(0).getWidth();  
                // padding is the left offset of a centred card; with a 1000px recycler and 800px
                // cards it is 100.
                final int padding=(mRecyclerView.getWidth()-itemWidth)/2;  
                for(int j=0;j<count;j++){  
                    View v = recyclerView.getChildAt(j);  
                    float rate=0;  
                    // Cards at or left of the centre slot shrink as they move left; with padding
                    // 100, width 800 and left -300, rate is (100+300)/800=0.5 and scale is 0.975,
                    // and any card further left than -700 gets rate 1 and scale 0.95.
                    if(v.getLeft()<=padding){  
                        if(v.getLeft()>=padding-v.getWidth()){  
                            rate = (padding-v.getLeft())*1.0f/v.getWidth();  
                        }else{  
                            rate = 1;  
                        }  
                        ViewHelper.setScaleY(v, 1-rate*0.05f);  
                        ViewHelper.setScaleX(v, 1-rate*0.05f);
                    }else{   
                        // Cards right of the slot grow as they approach it; with a 1000px
                        // recycler, padding 100, width 800 and left 500, rate is (900-500)/800=0.5
                        // and scale is 0.975, while a card whose left is past 900 keeps rate 0 and
                        // scale 0.95.
                        if(v.getLeft()<=recyclerView.getWidth()-padding){//包含了第一个view显示出全部  
                            rate=(recyclerView.getWidth()-padding-v.getLeft())*1.0f/v.getWidth();  
                        }
                        ViewHelper.setScaleY(v, rate*0.05f+0.95f);  
                        ViewHelper.setScaleX(v, rate*0.05f+0.95f);
                    } 
               } 
				
			}

        	
        });
        
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        	
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
            	// Sets the starting scales before any scroll happens: with fewer than three
            	// children the card that is not current is shrunk, otherwise the first and third
            	// children are shrunk and the middle one is left at full size.
            	if(mRecyclerView.getChildCount()<3){  
                    if(mRecyclerView.getChildAt(1)!=null){  
                        if(mRecyclerView.getCurrentPosition()==0){  
                            View v1 = mRecyclerView.getChildAt(1);  
                            ViewHelper.setScaleY(v1, 0.95f);  
                            ViewHelper.setScaleX(v1, 0.95f);  
                        }else{  
                            View v1=mRecyclerView.getChildAt(0);
                            ViewHelper.setScaleY(v1, 0.95f);
                            ViewHelper.setScaleX(v1, 0.95f);
                        }  
                    }  
                }else{  
                    if(mRecyclerView.getChildAt(0)!=null){  
                        View v1=mRecyclerView.getChildAt(0);  
                        ViewHelper.setScaleY(v1, 0.95f);  
                        ViewHelper.setScaleX(v1, 0.95f);  
                    }  
                    if(mRecyclerView.getChildAt(2)!=null){  
                        View v1=mRecyclerView.getChildAt(2);  
                        ViewHelper.setScaleY(v1, 0.95f);  
                        ViewHelper.setScaleX(v1, 0.95f);  
                    }  
                }  
            }
        });
		
	}

    /**
     * Fills the header from whatever model is present, so a parcelled Active shows before the
     * network answers; it is called again after each successful load and does nothing while active
     * is null.
     */
    private void initData(){
        if(active!=null){
            titleText.setText(active.acn);
            collectButton.setChecked(active.acsd==1);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)activeImage.getLayoutParams();
            // The header image is given a 4:3 height, for example 810px on a 1080px-wide screen,
            // and onScroll uses this height as the fade distance.
            layoutParams.height=AppUtils.getScreenWidth()*3/4;
            usernameText.setText(active.acln);
            activeTitleText.setText(active.acn);priceText.setText("成人"+active.accs);
            // acst and acet are taken as epoch milliseconds; the same range string feeds both the
            // header and the detail date fields.
            String duration=sdf.format(new Date(active.acst))+"--"+sdf.format(new Date(active.acet));
            dayText.setText(duration);
            durationText.setText(duration);
            ImageCacheUtil.bindImage(this, activeImage, active.acpu,"large",R.drawable.lordara_item_bg);
            ImageCacheUtil.bindImage(this, userHeadImage, active.acliu);
        }
    }
    
    /**
     * Fills the sections that only the full server model carries and must run after getActiveInfo
     * has replaced active; the traffic views, day descriptions and enroll heads are cleared before
     * being rebuilt, so repeated loads do not duplicate them.
     */
    private void initActiveInfo(){
        SettingDataUtil settingDataUtil = SettingDataUtil.getInstance(this);
        subTitleText.setText(active.sub_title);
        //设置价格
        if(active.child_cost>0){
            childPriceText.setText("儿童"+active.child_cost);
        }else{
            childPriceText.setVisibility(View.GONE);
        }
        
        // Shows the enrolled count in red over the limit; acenu 5 and acel 20 render as 已报名(5/20)
        // with the 5 coloured.
        activeNumText.setText(Html.fromHtml("已报名"+"("+"<font color='#FF0000'>"+active.acenu+"</font>"+"/"+active.acel+")"));
        enrollTimeText.setText(sdf.format(new Date(active.acert)));
        //设置带队次数和好评率
      leadButton.setText(getNumSpan(active.lacc));
        // llr is a ratio that is scaled to a whole percent by truncation, so 0.956 shows as 95.
        goodButton.setText(getGoodSpan((int)(active.llr*100)));
        collectButton.setChecked(active.acsd==1);
        
        //设置标签
        if(!TextUtils.isEmpty(active.acts)){
            // Tags arrive as comma-separated numeric ids; parts that fail to parse are skipped, so
            // "3,x,7" shows the names for 3 and 7, each followed by a space.
            String[] tags = active.acts.split(",");
            String tagString = "";
            for(int i = 0; i < tags.length; i++){
                String tag = tags[i];
                try{
                    int type = Integer.parseInt(tag);
                    tagString += settingDataUtil.getTag(type).name + " ";
                } catch (NumberFormatException e){
                    
                }
            }
            tagText.setText(tagString);
        }
        //setting交通工具
        if(!TextUtils.isEmpty(active.att)){
            String[] atts=active.att.split(",");
            // Cleared first so a reload does not append a second set of traffic views.
            trafficLayout.removeAllViews();
            for(int i=0;i<atts.length;i++){
                String att=atts[i];
                try {
                    int type=Integer.parseInt(att);
                    SettingData traffic=settingDataUtil.getTraffic(type);
                    ActiveTrafficView trafficView=new ActiveTrafficView(this);
                    trafficView.initData(traffic);
                    
                    trafficLayout.addView(trafficView);
                } catch (NumberFormatException e){
                    
                }
            }
        }
        //setting体力等级
        if(active.acit>0){
           // Only levels above 0 are looked up; otherwise the strength text keeps its previous
           // content.
           strengthText.setText(settingDataUtil.getStrength(active.acit).name);
        }
        //设置图片
        List<String> picList = Arrays.asList(active.pic_urls.split(","));
        picPager.setAdapter(new ImagePagerAdapter(this, picList));
        //设置线路描述
        if(active.line_info!=null){
            // Walks backward so removing a child does not shift the indices still to be visited.
            for(int i=lineLayout.getChildCount()-1;i>=0;i--){
                if(lineLayout.getChildAt(i) instanceof ActiveLineDescriptionView) lineLayout.removeViewAt(i);
            }
            // Each comma-separated part becomes one day, numbered from 1, so "a,b" yields day 1
            // "a" and day 2 "b".
            String[] schedulesArray=active.line_info.description.split(",");
            for(int i=0;i<schedulesArray.length;i++){
                ActiveLineDescriptionView descriptionView=new ActiveLineDescriptionView(this);
                descriptionView.setDay(i+1);
                descriptionView.setDayDesText(schedulesArray[i]);
                lineLayout.addView(descriptionView);
            }
        }
        //设置活动集合地点
        if(active.set_info!=null){
            // A new adapter is set on each load, replacing any earlier one.
            mRecyclerView.setAdapter(new SetInfoAdapter(this,active.set_info));
        }
        
        if(active.line_info!=null){
            // The place text is completed asynchronously once the city name has been resolved.
            syncCity(active.line_info.city, active.line_info.scenic, placeText);
        }
        //设置报名用户头像
        initEnrollUserLayout();
    }

	/**
	 * Resolves a city name off the main thread and writes "city address" into the given TextView.
	 * A fresh token stored in the view's tag lets only the latest request for that view write,
	 * which matters when a recycled set-info holder is rebound before an older lookup finishes.
	 */
	private void syncCity(final int cid, final String address, final TextView textView) {
		final Object token = new Object();
		textView.setTag(R.id.active_setlocation_text, token);
		// Created on the calling UI thread, so handleMessage runs there and may touch the view.
		final Handler handler = new Handler() {
        	public void handleMessage(Message msg) {
        		// Drops the result when a newer syncCity call has replaced the token on this view.
        		if (textView.getTag(R.id.active_setlocation_text) != token) return;
        		Bundle data = msg.getData();
        		String city = data.getString("city");
       			textView.setText( city + " " + address);
        	}
        };
        // One single-thread executor per call; shutdown lets the queued task finish and then the
        // thread ends.
        ExecutorService exec  = Executors.newSingleThreadExecutor();
        exec.execute(new Runnable() {
        	public void run() {
            	String city = CityDataUtil.getInstance().getCity(cid);
            	Message msg = new Message();
            	Bundle data = new Bundle();
            	data.putString("city", city);
            	msg.setData(data);
            	handler.sendMessage(msg);
            }
        });
        exec.shutdown();
	}
    
    
    /**
     * Builds a two-line label with the number enlarged to 26 times the density and coloured
     * yellow; 12 gives "12\n带队次数" with spans over the first 2 characters.
     */
    public SpannableString getNumSpan(int num){
        int fontSize=(int) (AppUtils.getDensity()*26);
        String fullString=num+"\n"+"带队次数";
        String numString=num+"";
        SpannableString ss = new SpannableString(fullString);
        ss.setSpan(new AbsoluteSizeSpan(fontSize), 0,numString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yellow)), 0,numString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }
    /**
     * Same layout as getNumSpan, but red and including the percent sign; 95 gives spans over
     * "95%", the first 3 characters.
     */
    public SpannableString getGoodSpan(int good){
        int fontSize=(int) (AppUtils.getDensity()*26);
        String fullString=good+"%\n好评率";
        String numString=good+"%";
        SpannableString ss = new SpannableString(fullString);
        ss.setSpan(new AbsoluteSizeSpan(fontSize), 0,numString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0,numString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }

    /**
     * 设置报名用户的头像
     */
    public void initEnrollUserLayout(){
        //头像宽度
        int headWidth=AppUtils.getScreenWidth()/16;
        // Heads are square at a sixteenth of the screen width, for example 67px on 1080px with a
        // right margin of 22px; one params object is shared by every head.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(headWidth,headWidth);
        ll.setMargins(AppUtils.getMediaHeight(), 0, 0, 0);
        ll.rightMargin=headWidth/3;
        // Cleared first so a reload does not append a second row of heads.
        enrollUserLayout.removeAllViews();
        if(active.acea!=null&&active.acea.size()>0){
            for(int i=0;i<active.acea.size();i++){
                User user=active.acea.get(i);
                CircularImage imageView=new CircularImage(this);
                enrollUserLayout.addView(imageView);
                // Applied after addView, which replaces the default params the layout assigned.
                imageView.setLayoutParams(ll);
                ImageCacheUtil.bindImage(this, imageView, user.iu,R.drawable.user_head_default);
            }
        }
    }

    /**
     * Wires one listener that switches on the view id; it is set up inside the posted runnable,
     * after initData, and each handler reads the active field at click time.
     */
    private void initListener(){
         View.OnClickListener myClickListener=new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                int id=v.getId();
                switch (id) {
                    case R.id.active_share_btn:
                        PopupActiveShareWindows popupActiveShareWindows;
                        // The popup is created with the share button as anchor, the current model
                        // and the logged-in user.
                        popupActiveShareWindows=new PopupActiveShareWindows(ActiveInfoActivity.this, v,active,loginUser);
                        break;
                    case R.id.left_button:
                        finish();
                        break;
                    case R.id.userhead_image:
                        Intent intent=new Intent(ActiveInfoActivity.this, UserInfoActivity.class);
                        intent.putExtra("ui", active.acli);
                        startActivity(intent);
                        break;
                    case R.id.consult_button:
                    case R.id.chat_button:
                        intent = new Intent(ActiveInfoActivity.this, ActiveConsultListActivity.class);
                        intent.putExtra("aci", active.aci);
                        intent.putExtra("leaderId", active.acli);
                        startActivity(intent);
                        break;
                    case R.id.phone_button:
                        // ACTION_DIAL opens the dialer with the number filled in rather than
                        // placing the call.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+active.contact));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                        break;
                    case R.id.active_collect_btn:
                        // Passes the tapped checkbox and the caller's list position so the collect
                        // state can be toggled.
                        ActiveHelper.getInstance(ActiveInfoActivity.this, loginUser).doCollec(active,(CheckedTextView)v,position);
                        break;
                    case R.id.enroll_layout:
                        intent=new Intent(ActiveInfoActivity.this, ActiveEnrollListActivity.class);
                        intent.putExtra("active", active);
                        startActivity(intent);
                        break;
                    case R.id.leadnum_button:
                    case R.id.good_button:
                        intent=new Intent(ActiveInfoActivity.this, UserActiveCommentActivity.class);
                        intent.putExtra("active",active);
                        startActivity(intent);
                        break;
                    case R.id.enroll_button:
                        intent=new Intent(ActiveInfoActivity.this,ActiveOrderAddActivity.class);
                        intent.putExtra("active",active);
                        startActivity(intent);
                        break;
                    case R.id.line_info_button:
                        intent=new Intent(ActiveInfoActivity.this,LineInfoActivity.class);
                        intent.putExtra("line", active.line_info);
                        startActivity(intent);
                        break;
                    case R.id.scenic_button:
                        // The section buttons each open ActiveInfoPagerActivity at a page index, 0
                        // through 7 in the order scenic, schedule, equipment, cost, refund, other,
                        // responsibility, comment.
                        intent=new Intent(ActiveInfoActivity.this,ActiveInfoPagerActivity.class);
                        intent.putExtra("position", 0);
                        intent.putExtra("active", active);
                        startActivity(intent);
                        break;
                    case R.id.schedule_button:
                        intent=new Intent(ActiveInfoActivity.this,ActiveInfoPagerActivity.class);
                        intent.putExtra("position", 1);
                        intent.putExtra("active", active);
                        startActivity(intent);
                        break;
                    case R.id.equip_button:
                        intent=new Intent(ActiveInfoActivity.this,ActiveInfoPagerActivity.class);
                        intent.putExtra("position", 2);
                        intent.putExtra("active", active);
                        startActivity(intent);
                        break;
                    case R.id.cost_button:
                        intent=new Intent(ActiveInfoActivity.this,ActiveInfoPagerActivity.class);
                        intent.putExtra("position", 3);
                        intent.putExtra("active", active);
                        startActivity(intent);
                        break;
                    case R.id.refund_button:
                        intent=new Intent(ActiveInfoActivity.this,ActiveInfoPagerActivity.class);
                        intent.putExtra("position", 4);
                        intent.putExtra("active", active);
                        startActivity(intent);
                        break;
                    case R.id.other_button:
                        intent=new Intent(ActiveInfoActivity.this,ActiveInfoPagerActivity.class);
                        intent.putExtra("position",5);
                        intent.putExtra("active", active);
                        startActivity(intent);
                        break;
                    case R.id.responsibility_button:
                        intent=new Intent(ActiveInfoActivity.this,ActiveInfoPagerActivity.class);
                        intent.putExtra("position", 6);
                        intent.putExtra("active", active);
                        startActivity(intent);
                        break;
                    case R.id.comment_button:
                        intent=new Intent(ActiveInfoActivity.this,ActiveInfoPagerActivity.class);
                        intent.putExtra("position",7);
                        intent.putExtra("active", active);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                
            }
            
        };
        
        leftButton.setOnClickListener(myClickListener);
        shareButton.setOnClickListener(myClickListener);
        collectButton.setOnClickListener(myClickListener);
        userHeadImage.setOnClickListener(myClickListener);
        enrollButton.setOnClickListener(myClickListener);
        chatButton.setOnClickListener(myClickListener);
        enrollLayout.setOnClickListener(myClickListener);
        phoneButton.setOnClickListener(myClickListener);
        lineInfoButton.setOnClickListener(myClickListener);
        
        scenicView.setOnClickListener(myClickListener);
        scheduleView.setOnClickListener(myClickListener);
        costView.setOnClickListener(myClickListener);
        equipView.setOnClickListener(myClickListener);
        refundView.setOnClickListener(myClickListener);
        otherView.setOnClickListener(myClickListener);
        responsibilityView.setOnClickListener(myClickListener);
        commentView.setOnClickListener(myClickListener);
        
        consultButton.setOnClickListener(myClickListener);
        mScrollView.setOnScrollListener(this);
        
    }
    
    /**
     * Requests /mainboard/getblock with the user token and mi; on success it chains to
     * getActiveInfo with cache-and-refresh, otherwise it shows the server message and the error
     * view.
     */
    private void getMainBlock(CachePolicy cachePolicy) {
		HttpHelper httpHelper = new HttpHelper(this);
		Request request = Request.getRequset("/mainboard/getblock");
		httpHelper.post(request, cachePolicy, new AbstractHttpListener() {
			MainBoard mb;
			
			@Override
			public void doInBackground(Request request, Response response) {
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					// The parsed board is stored on the listener during the background step.
					mb = response.modelFrom(MainBoard.class, "bm");
				}
			}
			
			@Override
			public void doInUI(Request request, Response response) {
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					getActiveInfo(CachePolicy.POLICY_CACHE_ANDREFRESH);
				} else {
					AppUtils.showMsgCenter(ActiveInfoActivity.this, response.getMsg());
					showError();
				}
			}
			
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				String tk = loginUser.tk;
				params.put("tk", tk);
				params.put("mi",mi);
				return params;
			}

		});
	}

    /**
     * Posts the token and aci to /activity/view; the background step replaces the shared active
     * with the parsed "ac" model, and doInUI relies on that replacement already having happened
     * when it redraws the page.
     */
    private void getActiveInfo(CachePolicy cachePolicy){
        HttpHelper httpHelper=new HttpHelper(this);
        Request request=Request.getRequset("/activity/view");
        httpHelper.post(request, cachePolicy,new AbstractHttpListener() {
            
            @Override
            public void doInUI(Request request, Response response) {
                int status=response.getSuccess();
                if(status==Constants.STATUS_SUCCESS){
                    hideLoading();
                    shareButton.setEnabled(true);
                    // aceed 1 marks the user as already enrolled, so the enroll button is
                    // relabelled and disabled.
                    if(active.aceed==1){
                        enrollButton.setText("已报名");
                        enrollButton.setEnabled(false);
                    }else{
                        enrollButton.setEnabled(true);
                        enrollButton.setText("我要报名");
                    }
                    initData();
                    initActiveInfo();
                }else{
                	AppUtils.showMsgCenter(ActiveInfoActivity.this, response.getMsg());
                	// The error view replaces the page only when there is no model to show;
                	// otherwise the old content stays and only the message appears.
                	if(active==null) showError();
                } 
            }
            
            @Override
            public void doInBackground(Request request, Response response) {
                if(response.getSuccess()==Constants.STATUS_SUCCESS){
                    active=response.modelFrom(Active.class, "ac");
                } 
            }
            
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params=new TreeMap<String, Object>();
                String tk=loginUser.tk;
                params.put("tk", tk);
                params.put("aci", aci);
                return params;
            }
        });
    }
    /**
     * Retry from the error view repeats the path onCreate took, but the direct path now uses
     * network only.
     */
    public void showError(){
    	super.showError(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showLoading();
				if(mi>0) getMainBlock(CachePolicy.POLICY_CACHE_ELSE_NET);
				else getActiveInfo(CachePolicy.POLICY_NET_ONLY);
			}
    		
    	});
    }
    /**
     * Loads consults for the activity from the network and keeps at most the first two for the
     * inline list.
     */
    private void getConsults(){
    	HttpHelper httpHelper=new HttpHelper(this);
    	Request request=Request.getRequset("/activity/consult_list");
        httpHelper.post(request, CachePolicy.POLICY_NET_ONLY, new AbstractHttpListener() {
        	List<ActiveConsult> list;
        	int listSize;
        	
        	@Override
        	public void doInBackground(Request request, Response response){
        		super.doInBackground(request, response);
        		// Any status at or above STATUS_SUCCESS is treated as success for this request.
        		if(response.getSuccess()>=Constants.STATUS_SUCCESS){
        			list = response.listFrom(ActiveConsult.class, "consult_array");
                	// A null parse result becomes an empty list so the adapter always receives a
                	// list.
                	if(list==null) list=new ArrayList<ActiveConsult>();
                	listSize=list.size();
                	if(listSize>2){
                		// Removes from the end down to index 2, so 5 items lose indices 4, 3 and 2
                		// and items 0 and 1 remain.
                		for(int i=listSize-1;i>=2;i--){
                    		list.remove(i);
                    	}
                	}
        		}
        		
        	}
        	@Override
        	public void doInUI(Request request, Response response) {
        		if(response.getSuccess()>=Constants.STATUS_SUCCESS){
        			ActiveConsultAdapter adapter=new ActiveConsultAdapter(ActiveInfoActivity.this,list);
            		consultList.setAdapter(adapter);
        		}
        	}
        	
        	public TreeMap<String, Object> getParams(Request request) {
        		TreeMap<String, Object> params = new TreeMap<String, Object>();
            	String tk = loginUser.tk;
            	params.put("tk", tk);
            	params.put("activity_id",aci);
            	params.put("direction", 0);
            	return params;
        	}
        });
    }

	/**
	 * Maps the scroll offset linearly onto the bar alpha over the header image height. With an
	 * 810px image, scrollY 405 gives alpha 127 and the title stays hidden; the title appears once
	 * alpha passes 200, which first happens at scrollY 639.
	 */
	@Override
	public void onScroll(int scrollY) {
		int height=activeImage.getLayoutParams().height;
		if(scrollY<=0){
			titleLayout.getBackground().setAlpha(0);
		}else if(scrollY<height){
			int alpha=scrollY*255/height;
			titleLayout.getBackground().setAlpha(alpha);
			if(alpha>200) titleText.setVisibility(View.VISIBLE);
			else titleText.setVisibility(View.INVISIBLE);
		}else{
			// Past the image the bar is fully opaque and the title is always visible.
			titleLayout.getBackground().setAlpha(255);
			titleText.setVisibility(View.VISIBLE);
		}
	}
    
    @Override  
    public void onPause() {  
        super.onPause();  
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered after super so no further events reach the destroyed activity.
		EventBus.getDefault().unregister(this);
	}
    
    /**
     * Only event type 3 triggers a network-only reload of the detail; other types are ignored.
     */
    public void onEventMainThread(AppBusEvent.ActiveEvent activeEvent){
		if(activeEvent.type==3){
			getActiveInfo(CachePolicy.POLICY_NET_ONLY);
		}
	}
    
    /**
     * Handles only type 2 events and maps the WeChat SDK result codes to a toast; any other code
     * shows the generic error text.
     */
    public void onEventMainThread(AppBusEvent.WeixinEvent event){
    	if(event.type==2){
    		String result;
        	switch (event.status) {
    		case BaseResp.ErrCode.ERR_AUTH_DENIED:
    			result="分享失败";
    			break;
    		case BaseResp.ErrCode.ERR_USER_CANCEL:
    			result="取消分享";
    			break;
    		case BaseResp.ErrCode.ERR_OK:
    			result="已分享";
    			break;
    		default:
    			result="出现异常";
    			break;
    		}
        	AppUtils.showMsgCenter(this, result);
    	}
    }
    /**
     * Every Weibo event produces a toast: status 0 shared, 1 cancelled, 2 failed, anything else
     * the generic error text.
     */
    public void onEventMainThread(AppBusEvent.WeiboEvent event){
    	String result;
    	switch (event.status) {
		case 0:
			result="已分享";
			break;
		case 1:
			result="取消分享";
			break;
		case 2:
			result="分享失败";
			break;
		default:
			result="出现异常";
			break;
		}
    	AppUtils.showMsgCenter(this, result);
    }
    
    
    /**
     * 适配器
     *
     */
    class ImagePagerAdapter extends AbstractViewPagerAdapter<String> {
        private Activity mActivity;
        
        public ImagePagerAdapter(Activity activity, List<String> imageList) {
            super(imageList);
            this.mActivity = activity;
        }

        @Override
        public View newView(int position) {
            ImageView mImageView = new ImageView(mActivity);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * AppUtils.getDensity())));
            
            ImageCacheUtil.bindImage(mActivity, mImageView, mData.get(position).toString(), R.drawable.lordara_item_bg);
            mImageView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(ActiveInfoActivity.this, ActivePicsActivity.class);
                    ArrayList<String> pics=new ArrayList<String>();
                    // Copied into an ArrayList because putStringArrayListExtra requires that type.
                    pics.addAll(mData);
                    intent.putStringArrayListExtra("pics", pics);
                    startActivity(intent);
                }
            });
            
            return mImageView;
        }
        
    }
    
    /**
     * Cards for the assembly points; each binding formats the time and starts an async city lookup
     * whose token guard stops a rebound holder from showing an older result.
     */
    class SetInfoAdapter extends RecyclerView.Adapter<SetInfoAdapter.SimpleViewHolder>{  
        private final Context mContext;  
        private final List<ActiveSet> mItems;  
  
        public SetInfoAdapter(Context context,List<ActiveSet> list) {  
            mContext=context;  
            mItems=list;  
        }  
        @Override  
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {  
            View view= LayoutInflater.from(mContext).inflate(R.layout.item_set_info,parent,false);  
            return new SimpleViewHolder(view);
        }  
  
  
        @Override  
        public void onBindViewHolder(SimpleViewHolder holder, final int position) {  
            ActiveSet as=mItems.get(position);
            // DateFormat.format accepts either a Date or a Number of milliseconds, so as.time is
            // passed as it is.
            holder.setTimeText.setText(sdf.format(as.time));
            syncCity(as.city, as.address, holder.setLocationText);
        }  
  
        @Override  
        public int getItemCount() {  
            return mItems.size();  
        }  
  
        class SimpleViewHolder extends RecyclerView.ViewHolder{  
            /**
             * Also used as the tag key's view in syncCity, which stores its token under the id
             * active_setlocation_text.
             */
            public final TextView setTimeText;
            public final TextView setLocationText;
  
            public SimpleViewHolder(View view) {  
                super(view);
                setTimeText=(TextView)view.findViewById(R.id.active_settime_text);
                setLocationText=(TextView)view.findViewById(R.id.active_setlocation_text);
            }  
        }  
    }  
    
}
