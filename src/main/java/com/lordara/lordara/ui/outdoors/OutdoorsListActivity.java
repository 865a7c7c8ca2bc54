/*
 * Shows a paged, pull-to-refresh list of outdoor entries loaded over HTTP. When the intent carries
 * a line_id, it requests that line's activity list; otherwise it requests a home-page list of
 * mixed entries. Every page goes through getOutdoors: its background callback parses the response
 * into OutdoorsListInfo rows, and its UI callback either replaces or appends rows and updates the
 * load-more footer. Rows carry only an id and a type. Their details live in two id-keyed maps that
 * the activity shares with its adapter. Those maps are filled either from the activity-list
 * response itself or by follow-up ModelGetHelper lookups, whose listeners then refresh the
 * adapter.
 */
package com.lordara.lordara.ui.outdoors;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lordara.libs.flowlayout.FlowLayout;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.util.TimeTransHelper;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.OutdoorsActiveInfo;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.bean.OutdoorsListInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.OutdoorsActiveListGetListener;
import com.lordara.lordara.listener.OutdoorsListGetListener;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class OutdoorsListActivity extends BaseBackTextActivity {
    private String line_id;
    /**
     * The last page number that doInUI applied successfully; load-more asks for page + 1, so a
     * failed request leaves it unchanged and the next attempt retries the same number.
     */
    private int page = 1;
    /**
     * -1 until a response supplies "max_page"; once the applied page equals it, the footer
     * switches to no-more-data.
     */
    private int maxPage = -1;

    private OutdoorsAdapter mAdapter;
    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;

    private ModelGetHelper modelGetHelper;
    /**
     * Detail caches keyed by row id, passed by reference to the adapter in initView, so filling
     * them here and calling notifyDataSetChanged updates the visible rows; pull-to-refresh clears
     * them, onNewIntent keeps them.
     */
    private HashMap<String, OutdoorsActiveInfo> outdoorsActiveInfoHashMap = new HashMap<>();
    private HashMap<String, OutdoorsInfo> outdoorsInfoHashMap = new HashMap<>();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The running instance is reused for a new line_id, so rows and paging are reset here and
        // page 1 is fetched again without cache.
        line_id = intent.getStringExtra("line_id");
        // The adapter list stays null until the first page-1 response assigns it, so it may still
        // be null here.
        if (mAdapter.list != null) {
            mAdapter.list.clear();
        }
        mAdapter.notifyDataSetChanged();
        maxPage = -1;
        mListView.setDoMoreEnable(true);
        getOutdoors(1, CachePolicy.POLICY_NOCACHE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so onEventMainThread receives UserEvent posts; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        line_id = getIntent().getStringExtra("line_id");
        setContentView(R.layout.activity_pull_list);
        // initView must run before getOutdoors, because the request callbacks use mAdapter,
        // mListView and mPullFrame; the first load uses POLICY_ON_NET_ERROR, unlike refreshes,
        // which pass POLICY_NOCACHE.
        initView();
        showLoading();
        initListener();
        getOutdoors(1, CachePolicy.POLICY_ON_NET_ERROR);

    }

    private void initView() {
        initBackView();
        titleText.setText("LordaRa");
        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);

        mListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        mListView.setDividerHeight(AppUtils.dpToPx(7.5f));
        ((ViewGroup.MarginLayoutParams) mListView.getLayoutParams()).topMargin = AppUtils.dpToPx(7.5f);
        mListView.setVerticalScrollBarEnabled(false);

        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Clearing both maps makes doInUI treat every id in the new page 1 as missing, so
                // all details are fetched again rather than kept from the previous load.
                outdoorsInfoHashMap.clear();
                outdoorsActiveInfoHashMap.clear();
                maxPage = -1;
                mListView.setDoMoreEnable(true);
                getOutdoors(1, CachePolicy.POLICY_NOCACHE);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down is allowed only when the list cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }
        });

        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getOutdoors(page + 1, CachePolicy.POLICY_NOCACHE);
            }
        });
        // The Handler is created here in onCreate, on the main thread, and handed to the helper
        // that runs the follow-up detail lookups.
        modelGetHelper=new ModelGetHelper(this,new Handler());
        // The adapter starts with a null list; the first successful page-1 response assigns it.
        mAdapter = new OutdoorsAdapter(this, null);
        mAdapter.setOutdoorsActiveInfoHashMap(outdoorsActiveInfoHashMap);
        mAdapter.setOutdoorsInfoHashMap(outdoorsInfoHashMap);
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {

    }

    /**
     * The page parameter hides the field of the same name. The anonymous listener captures it, so
     * getParams, doInUI and the retry click all use the requested number. The field is only
     * updated on success.
     */
    private void getOutdoors(int page, final CachePolicy cachePolicy){
        String request="/outingstrategy/home_page/show";
        if(!TextUtils.isEmpty(line_id)){
            request="/outingstrategy/app/activity_sys/activity_list";
        }
        new HttpHelper(this).post(Request.getRequset(request), cachePolicy,new AbstractHttpListener() {
            // Results parsed in doInBackground are held in these fields until doInUI applies them
            // to the views.
            List<OutdoorsListInfo> list;
            int listSize;
            List<OutdoorsActiveInfo> outdoorsActiveInfos;
            @Override
            public void doInBackground(Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS || status == Constants.STATUS_NO_DATA) {
                    // Read for both success and no-data statuses, so an empty page also updates
                    // maxPage.
                    maxPage = response.modelFrom(Integer.class, "max_page").intValue();
                    if(!TextUtils.isEmpty(line_id)){
                        outdoorsActiveInfos = response.listFrom(OutdoorsActiveInfo.class, "activity_list");
                        if (outdoorsActiveInfos == null) {
                            outdoorsActiveInfos = new ArrayList<>();
                        }
                        // In line mode each activity becomes a type-2 row holding only its id; the
                        // adapter then renders it with the active layout and finds its details in
                        // the map that doInUI fills.
                        list=new ArrayList<>();
                        for(OutdoorsActiveInfo outdoorsActiveInfo:outdoorsActiveInfos){
                            OutdoorsListInfo outdoorsListInfo=new OutdoorsListInfo();
                            outdoorsListInfo.setId(outdoorsActiveInfo.getId());
                            outdoorsListInfo.setType(2);
                            list.add(outdoorsListInfo);
                        }
                    }else {
                        list = response.listFrom(OutdoorsListInfo.class, "model_list");
                    }
                    // A null list becomes empty, so listSize is 0 and page 1 shows the empty state
                    // instead of failing.
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS || status == Constants.STATUS_NO_DATA) {
                    OutdoorsListActivity.this.page = page;
                    // Page 1 (first load, refresh, new intent or retry) replaces the rows and
                    // closes the refresh header; later pages append to the list that page 1
                    // assigned.
                    if (page == 1) {
                        mAdapter.list = list;
                        if (listSize == 0) {
                            showEmpty();
                        } else hideLoading();
                        mListView.setDoMoreEnable(true);
                        mPullFrame.refreshComplete();
                    } else {
                        mAdapter.list.addAll(list);
                    }
                    // For example, with maxPage 3 a response for page 3 ends paging, and so does
                    // any page with 0 rows; page 2 with 10 rows leaves load-more active.
                    if (listSize == 0 || page == maxPage) {
                        mListView.doneNoData();
                    } else mListView.doneMore();
                    mAdapter.notifyDataSetChanged();
                    // In line mode the details arrived with the list, so the map is filled
                    // directly and no lookup is needed.
                    if(!TextUtils.isEmpty(line_id)){
                        for(OutdoorsActiveInfo outdoorsActiveInfo:outdoorsActiveInfos){
                            outdoorsActiveInfoHashMap.put(outdoorsActiveInfo.getId(),outdoorsActiveInfo);
                        }
                    }else {
                        // In home mode, ids are collected per type when they are non-empty, not
                        // yet cached and not already queued; types other than 1 and 2 are skipped.
                        // Example: rows (1,"a"), (2,"b"), (1,"a") with "a" already cached queue
                        // only "b" for the active lookup.
                        ArrayList<String> waitGetOutdoorsActivityInfoIds=new ArrayList<>();
                        ArrayList<String> waitGetOutdoorsInfoIds=new ArrayList<>();
                        for(OutdoorsListInfo outdoorsListInfo:list){
                            if(outdoorsListInfo.getType()==2&&!TextUtils.isEmpty(outdoorsListInfo.getId())&&!outdoorsActiveInfoHashMap.containsKey(outdoorsListInfo.getId())&&!waitGetOutdoorsActivityInfoIds.contains(outdoorsListInfo.getId())){
                                waitGetOutdoorsActivityInfoIds.add(outdoorsListInfo.getId());
                            }
                            if(outdoorsListInfo.getType()==1&&!TextUtils.isEmpty(outdoorsListInfo.getId())&&!outdoorsInfoHashMap.containsKey(outdoorsListInfo.getId())&&!waitGetOutdoorsInfoIds.contains(outdoorsListInfo.getId())){
                                waitGetOutdoorsInfoIds.add(outdoorsListInfo.getId());
                            }
                        }
                        if(!waitGetOutdoorsActivityInfoIds.isEmpty()){
                            modelGetHelper.getOutdoorsActiveList(waitGetOutdoorsActivityInfoIds,null,outdoorsActiveListGetListener);
                        }
                        if(!waitGetOutdoorsInfoIds.isEmpty()){
                            modelGetHelper.getOutdoorsList(waitGetOutdoorsInfoIds,null,outdoorsListGetListener);
                        }
                    }
                } else {
                    // On failure, a page-1 error page is shown only when no rows are displayed, so
                    // earlier content survives a failed refresh; a failed later page puts a retry
                    // for the same page into the footer.
                    AppUtils.showMsgCenter(OutdoorsListActivity.this, response.getMsg());
                    if (page == 1) {
                        mPullFrame.refreshComplete();
                        if (mAdapter.getCount() == 0)
                            OutdoorsListActivity.this.showError();
                    } else
                        mListView.doneError(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getOutdoors(page, CachePolicy.POLICY_NOCACHE);
                            }
                        });
                }
            }


            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                // Sends the requested page (the parameter), not the last applied one.
                params.put("page", page);
                if(!TextUtils.isEmpty(line_id)) {
                    params.put("line_id", line_id);
                }
                return params;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    public void showError() {
        // The retry reloads page 1 with POLICY_NET_ONLY, and re-enables load-more in case an
        // earlier empty or final page had turned it off.
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getOutdoors(1, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        // Same retry as the error page: show loading, re-enable load-more and fetch page 1 from
        // the network.
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getOutdoors(1, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * On a UserEvent of type 6, the stored login user is reloaded and the screen closes when there
     * is no user or the user's tk is empty.
     */
    public void onEventMainThread(AppBusEvent.UserEvent event) {
        if (event.type == 6) {
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    private void refreshLoginView() {
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            finish();
        }
    }

    /**
     * Each row holds only an id and a type; the adapter picks one of two layouts by type and fills
     * it from the shared detail maps, showing placeholders until the details arrive.
     */
    static class OutdoorsAdapter extends SimpleBaseAdapter<OutdoorsListInfo> {
        public static final int OUTDOORS_LINE_VIEW=0;
        public static final int OUTDOORS_ACTIVE_VIEW=1;

        /**
         * These empty defaults are replaced by the activity's maps through the setters, so both
         * sides see the same entries.
         */
        private HashMap<String,OutdoorsActiveInfo> outdoorsActiveInfoHashMap=new HashMap<>();
        private HashMap<String,OutdoorsInfo> outdoorsInfoHashMap=new HashMap<>();
        public OutdoorsAdapter(Activity context, List<OutdoorsListInfo> list) {
            super(context, list);
        }


        public HashMap<String, OutdoorsActiveInfo> getOutdoorsActiveInfoHashMap() {
            return outdoorsActiveInfoHashMap;
        }

        public void setOutdoorsActiveInfoHashMap(HashMap<String, OutdoorsActiveInfo> outdoorsActiveInfoHashMap) {
            this.outdoorsActiveInfoHashMap = outdoorsActiveInfoHashMap;
        }

        public HashMap<String, OutdoorsInfo> getOutdoorsInfoHashMap() {
            return outdoorsInfoHashMap;
        }

        public void setOutdoorsInfoHashMap(HashMap<String, OutdoorsInfo> outdoorsInfoHashMap) {
            this.outdoorsInfoHashMap = outdoorsInfoHashMap;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            OutdoorsListInfo outdoorsListInfo=list.get(position);
            // The result must fall in 0..getViewTypeCount()-1, so every type other than 2 maps to
            // the line view.
            return outdoorsListInfo.getType()==2 ? OUTDOORS_ACTIVE_VIEW : OUTDOORS_LINE_VIEW;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final OutdoorsListInfo outdoorsListInfo = list.get(position);
            final int itemViewType = getItemViewType(position);
            ViewHolder holder;
            // A recycled view always has the same type as the position, because getViewTypeCount
            // and getItemViewType are defined; only the new holder gets type-specific views.
            // Before the shared views are looked up, the first child's height is set to
            // screenWidth*380/750, e.g. 1080 px wide gives 547 px.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (itemViewType){
                    case OUTDOORS_ACTIVE_VIEW:
                        convertView=inflater.inflate(R.layout.item_outdoors_active_layout, null);
                        holder.activeTimeText=(TextView)convertView.findViewById(R.id.item_outdoors_active_time_text);
                        holder.activeNumText=(TextView)convertView.findViewById(R.id.item_outdoors_active_num_text);
                        holder.activeMoneyText=(TextView)convertView.findViewById(R.id.item_outdoors_active_money_text);
                        break;
                    default:
                        convertView = inflater.inflate(R.layout.item_outdoors_layout, null);
                        holder.flowLayout= (FlowLayout) convertView.findViewById(R.id.item_outdoors_type_text);
                        holder.levelRb = (RatingBar) convertView.findViewById(R.id.item_outdoors_level_rb);
                        break;
                }

                ((ViewGroup)convertView).getChildAt(0).getLayoutParams().height=(int)(AppUtils.getScreenWidth()/750.0*380.0);
                holder.itemView=convertView.findViewById(R.id.item_outdoors_item_layout);
                holder.imageImage = (ImageView) convertView.findViewById(R.id.item_outdoors_item_image);
                holder.titleText = (TextView) convertView.findViewById(R.id.item_outdoors_title_text);
                holder.timeText = (TextView) convertView.findViewById(R.id.item_outdoors_time_text);
                holder.addressTv = (TextView) convertView.findViewById(R.id.item_outdoors_address_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            switch (itemViewType){
                case OUTDOORS_ACTIVE_VIEW:
                    // A missing entry means the lookup has not returned yet; the else branch
                    // blanks the reused view so no previous row's data shows, and the listener's
                    // notifyDataSetChanged rebinds it later.
                    OutdoorsActiveInfo outdoorsActiveInfo=outdoorsActiveInfoHashMap.get(outdoorsListInfo.getId());
                    if(outdoorsActiveInfo!=null){
                        ImageCacheUtil.bindImage(mActivity, holder.imageImage, outdoorsActiveInfo.getCover_url(),"auto",R.drawable.lordara_item_bg);
                        holder.titleText.setText(outdoorsActiveInfo.getTitle());
                        holder.addressTv.setText(outdoorsActiveInfo.getSub_title());
                        holder.timeText.setText(outdoorsActiveInfo.getLastdays());
                        // Start and end times are treated as epoch milliseconds and shown as
                        // "start-end" dates.
                        holder.activeTimeText.setText(TimeTransHelper.dateToString(new Date(outdoorsActiveInfo.getStart_time()),"yyyy/MM/dd")+"-"+TimeTransHelper.dateToString(new Date(outdoorsActiveInfo.getEnd_time()),"yyyy/MM/dd"));
                        holder.activeNumText.setText(outdoorsActiveInfo.getUpper()+"");
                        holder.activeMoneyText.setText(outdoorsActiveInfo.getPrice()+"");
                    }else{
                        holder.imageImage.setImageResource(R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.addressTv.setText("");
                        holder.timeText.setText("");

                        holder.activeTimeText.setText("yyyy/MM/dd-yyyy/MM/dd");
                        holder.activeNumText.setText("");
                        holder.activeMoneyText.setText("");
                    }
                    break;
                default:
                    // The FlowLayout belongs to a recycled view, so old tag labels must be removed
                    // first or they would accumulate across binds.
                    holder.flowLayout.removeAllViews();
                    OutdoorsInfo outdoorsInfo=outdoorsInfoHashMap.get(outdoorsListInfo.getId());
                    if(outdoorsInfo!=null){
                        ImageCacheUtil.bindImage(mActivity, holder.imageImage, outdoorsInfo.getLine_img(),"auto",R.drawable.lordara_item_bg);
                        holder.titleText.setText(outdoorsInfo.getTitle());
                        holder.addressTv.setText(outdoorsInfo.getSub_title());
                        if(!TextUtils.isEmpty(outdoorsInfo.getTags())){
                            // Tags are comma-separated; "a,b" gives two label views, each with a 3
                            // dp left margin.
                            String[] labels=outdoorsInfo.getTags().split(",");
                            if(labels!=null){
                                for(int i=0;i<labels.length;i++){
                                    TextView labelView=new TextView(mActivity);
                                    labelView.setText(labels[i]);
                                    labelView.setTextColor(Color.WHITE);
                                    labelView.setTextSize(11f);
                                    labelView.setBackgroundResource(R.drawable.outdoors_item_type_bg);
                                    FlowLayout.LayoutParams layoutParams=new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams.leftMargin= AppUtils.dpToPx(3f);
                                    holder.flowLayout.addView(labelView,layoutParams);
                                }
                            }
                        }
                        holder.levelRb.setProgress(outdoorsInfo.getTotal_level());
                        holder.timeText.setText(outdoorsInfo.getTravel_time());
                    }else{
                        holder.imageImage.setImageResource(R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.addressTv.setText("");
                        holder.levelRb.setProgress(0);
                        holder.timeText.setText("");
                    }
                    break;
            }

            // The click listener is set again on every bind so it uses this position's row. The
            // detail screen gets the cached object, or, if none is cached, a new object carrying
            // only the id.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemViewType==OUTDOORS_ACTIVE_VIEW){
                        Intent intent=new Intent(mActivity, OutdoorsActiveInfoActivity.class);
                        OutdoorsActiveInfo outdoorsActiveInfo=outdoorsActiveInfoHashMap.get(outdoorsListInfo.getId());
                        if(outdoorsActiveInfo==null){
                            outdoorsActiveInfo=new OutdoorsActiveInfo();
                            outdoorsActiveInfo.setId(outdoorsListInfo.getId());
                        }
                        intent.putExtra("outdoorsActiveInfo",outdoorsActiveInfo);
                        mActivity.startActivity(intent);
                    }else{
                        Intent intent=new Intent(mActivity, OutdoorsInfoActivity.class);
                        OutdoorsInfo outdoorsInfo=outdoorsInfoHashMap.get(outdoorsListInfo.getId());
                        if(outdoorsInfo==null){
                            outdoorsInfo=new OutdoorsInfo();
                            outdoorsInfo.setId(outdoorsListInfo.getId());
                        }
                        intent.putExtra("outdoorsInfo",outdoorsInfo);
                        mActivity.startActivity(intent);
                    }

                }
            });
            return convertView;
        }

        /**
         * Returns the id of the last row, or "" when there are none; the list must already be
         * assigned.
         */
        public String getLastId() {
            int size = list.size();
            return size > 0 ? list.get(size - 1).getId() : "";
        }


        final class ViewHolder {
            public View itemView;
            public ImageView imageImage;
            public FlowLayout flowLayout;
            public TextView titleText;
            public TextView addressTv;
            public RatingBar levelRb;
            public TextView timeText;
            public TextView activeTimeText;
            public TextView activeNumText;
            public TextView activeMoneyText;
        }
    }


    /**
     * Called with the results of the active lookup started in doInUI; each entry is stored by id
     * and the adapter is refreshed so the matching rows rebind with real data.
     */
    private OutdoorsActiveListGetListener outdoorsActiveListGetListener=new OutdoorsActiveListGetListener() {
        @Override
        public void onGetOutdoorsActiveInfos(List<OutdoorsActiveInfo> outdoorsActiveInfos) {
            for(OutdoorsActiveInfo outdoorsActiveInfo:outdoorsActiveInfos){
                outdoorsActiveInfoHashMap.put(outdoorsActiveInfo.getId(),outdoorsActiveInfo);
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Same as the active listener, for the line details requested for type-1 rows.
     */
    private OutdoorsListGetListener outdoorsListGetListener=new OutdoorsListGetListener() {
        @Override
        public void onGetOutdoorsInfos(List<OutdoorsInfo> outdoorsInfos) {
            for(OutdoorsInfo outdoorsInfo:outdoorsInfos){
                outdoorsInfoHashMap.put(outdoorsInfo.getId(),outdoorsInfo);
            }
            mAdapter.notifyDataSetChanged();
        }
    };
}
