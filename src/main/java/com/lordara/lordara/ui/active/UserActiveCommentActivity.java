/*
 * Shows the activities of the user named by the intent's Active (its acli field), under a header
 * with that user's avatar, name, lead count, rating, comment count and an AttProgressView state.
 * onCreate reads the Active extra and builds the list, header and adapter. It then posts a
 * runnable that wires the header click and starts two independent POSTs: /user/show fills leadUser
 * and the header's count and checked state, and /activity/listByUser fills the list.
 * Pull-to-refresh and the error or empty retry buttons reload page zero, and scrolling to the end
 * requests the page after the adapter's last id. EventBus events of type 2 patch one list item in
 * place.
 */
package com.lordara.lordara.ui.active;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.ActiveAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.AttProgressView;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UserActiveCommentActivity extends BaseBackTextActivity {

    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private ActiveAdapter mAdapter;

    /**
     * Stays null until a /user/show call succeeds; it is assigned on the background callback and
     * read on the UI side and by the click listener.
     */
    private User leadUser;

    /**
     * Comes from the "active" extra and must be non-null, since initView reads its fields and both
     * requests send its acli as "ui".
     */
    Active active;
    ImageView headImage;
    TextView usernameText;
    TextView leadNumButton;
    TextView goodButton;
    TextView commentNumButton;
    private AttProgressView attView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy, so events are only delivered
        // while the activity exists.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_pull_list);
        active = getIntent().getParcelableExtra("active");
        initView();
        showLoading();
        // Posting defers listener setup and both requests until the queued runnable runs on the
        // main thread, after onCreate has returned.
        titleText.post(new Runnable() {
            @Override
            public void run() {
                initListener();
                // The two requests run independently and may complete in either order; each can
                // hide the loading view or show the error view.
                getUserInfo(CachePolicy.POLICY_ON_NET_ERROR);
                getActivities(0,0,CachePolicy.POLICY_ON_NET_ERROR);
            }
        });

    }

    private void initView() {
        initBackView();
        titleText.setText("活动评价");
        rightButton.setVisibility(View.GONE);
        mPullFrame = (PullMoreListFrame) this.findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Load-more is turned back on before the reload, and this refresh asks for network
                // only rather than falling back to cache.
                mListView.setDoMoreEnable(true);
                getActivities(0,0,CachePolicy.POLICY_NET_ONLY);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Paging sends d=1 with the adapter's last id as the cursor, bypassing the cache.
                getActivities(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);
        View headerView= View.inflate(this,R.layout.usercomment_header_view,null);
        headImage= (ImageView) headerView.findViewById(R.id.head_image);
        usernameText= (TextView) headerView.findViewById(R.id.username_text);
        leadNumButton= (TextView) headerView.findViewById(R.id.leadnum_button);
        goodButton= (TextView) headerView.findViewById(R.id.good_button);
        commentNumButton= (TextView) headerView.findViewById(R.id.commentnum_button);
        attView= (AttProgressView) headerView.findViewById(R.id.att_view);
        // The header is added before setAdapter, which older ListView versions require for headers
        // to appear.
        mListView.addHeaderView(headerView);
        leadNumButton.setText(getLeadNumSpan(active.lacc));
        // llr is scaled to a whole percentage by truncation: 0.876 becomes 87.6, cast to 87, shown
        // as "87%".
        goodButton.setText(getGoodSpan((int) (active.llr*100)));
        ImageCacheUtil.bindImage(this,headImage,active.acliu,"media");
        usernameText.setText(active.acln);
        mAdapter = new ActiveAdapter(this, new ArrayList<Active>());
        mListView.setAdapter(mAdapter);
        mAdapter.setTask("/activity/listByUser");
    }

    /**
     * Only the number after the label is enlarged and colored. The size is 18 scaled by screen
     * density, in pixels, so density 2 gives 36px. For num 12 the prefix is 5 characters and the
     * full text 7, so the spans cover 5 to 7.
     */
    public SpannableString getLeadNumSpan(int num){
        int fontSize = (int) (18*AppUtils.getDensity());
        String fullString="带队次数 " + num;
        int start = "带队次数 ".length();
        int end = fullString.length();
        SpannableString ss = new SpannableString(fullString);
        ss.setSpan(new AbsoluteSizeSpan(fontSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yellow)), start, end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }

    /**
     * For good 87 the text is the 3-character label, a space and "87%", so the spans cover 4 to 7
     * and include the percent sign.
     */
    public SpannableString getGoodSpan(int good){
        int fontSize = (int) (18*AppUtils.getDensity());
        String fullString="好评率 "+good+"%";
        int start = "好评率 ".length();
        int end = fullString.length();
        SpannableString ss = new SpannableString(fullString);
        ss.setSpan(new AbsoluteSizeSpan(fontSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start, end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }

    /**
     * Same layout as the other two spans, in blue; it is filled from leadUser.ucc once user info
     * arrives.
     */
    public SpannableString getCommentNumSpan(int num){
        int fontSize = (int)(18*AppUtils.getDensity());
        String fullString="评价总数 "+num;
        int start = "评价总数 ".length();
        int end = fullString.length();
        SpannableString ss = new SpannableString(fullString);
        ss.setSpan(new AbsoluteSizeSpan(fontSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), start, end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }

    /**
     * The only click handler attached is for the header's attButton, and it returns at once while
     * leadUser has not loaded.
     */
    private void initListener(){
        View.OnClickListener myClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.att_progress_button:
                        if(leadUser==null){
                            return;
                        }
                        break;
                }
            }
        };
        attView.attButton.setOnClickListener(myClickListener);
    }

    private void getUserInfo(final CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/user/show"),cachePolicy, new AbstractHttpListener() {
            @Override
            public void doInBackground(Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS) {
                    // Only an exact STATUS_SUCCESS populates leadUser; any other status leaves the
                    // previous value in place.
                    leadUser = response.modelFrom(User.class,"user");
                }
            }
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    // Values 1 and 3 of fls check the view; every other value unchecks it.
                    if(leadUser.fls==1||leadUser.fls==3){
                        attView.setChecked(true);
                    }else{
                        attView.setChecked(false);
                    }
                    commentNumButton.setText(getCommentNumSpan(leadUser.ucc));
                    hideLoading();
                } else {
                    // The error view appears only when no user has ever loaded; otherwise earlier
                    // header data stays on screen and only the message is shown.
                    if (leadUser == null) {
                        showError();
                    }
                    AppUtils.showMsgCenter(UserActiveCommentActivity.this, response.getMsg());
                }
            }
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("tk", loginUser.tk);
                params.put("ui",active.acli);
                return params;
            }
        });
    }

    // d == 0 reloads the list, otherwise loads the page after aci
    private void getActivities(final int d,final int aci,final CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/activity/listByUser"), cachePolicy, new AbstractHttpListener() {
            // Per-request state carried from the background parse to the UI callback; each call
            // builds a fresh listener, so requests do not share it.
            List<Active> list;
            int listSize;
            @Override
            public void doInBackground(Request request, Response response) {
                super.doInBackground(request, response);
                // Any status at or above STATUS_SUCCESS is treated as success here; STATUS_NO_DATA
                // is told apart later inside that branch.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(Active.class,"aca");
                    // A missing "aca" list becomes empty so the size check and addAll below work.
                    if (list == null) list = new ArrayList<>();
                    listSize = list.size();
                }
            }
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    if (d == 0) {
                        // A reload replaces the adapter's list outright, and an empty first page
                        // switches to the empty view instead of the list.
                        mAdapter.list = list;
                        if(mAdapter.list.size()==0) {
                            showEmpty();
                        }else{
                            hideLoading();
                        }
                        mListView.setDoMoreEnable(true);
                        mPullFrame.refreshComplete();
                    } else {
                        mAdapter.list.addAll(list);
                    }
                    // The list is marked finished when the server reports no data or the page came
                    // back empty; otherwise load-more stays available.
                    if (status == Constants.STATUS_NO_DATA || listSize == 0) {
                        mListView.doneNoData();
                    } else {
                        mListView.doneMore();
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    AppUtils.showMsgCenter(UserActiveCommentActivity.this, response.getMsg());
                    // A failed reload stops the pull animation and shows the error view only if
                    // nothing is listed yet; a failed page is reported through the list footer
                    // instead.
                    if (d == 0) {
                        mPullFrame.refreshComplete();
                        if (mAdapter.list.size() == 0) {
                            showError();
                        }
                    } else {
                        mListView.doneError();
                    }
                }
            }
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("tk", loginUser.tk);
                // A reload sends tk, d=0 and ui. A next page also sends aci, for example d=1 and
                // aci=42 when the last item's id is 42.
                params.put("d", d);
                params.put("ui", active.acli);
                if (d != 0) {
                    params.put("aci", aci);
                }
                return params;
            }
        });
    }


    @Override
    protected View getLoadingTargetView() {
        // Loading, error and empty views are shown over the pull frame.
        return mPullFrame;
    }

    public void showError() {
        // Retry re-enables paging and reruns both requests from the start, falling back to cache
        // on network error.
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getUserInfo(CachePolicy.POLICY_ON_NET_ERROR);
                getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
            }
        });
    }

    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                mListView.setDoMoreEnable(true);
                getUserInfo(CachePolicy.POLICY_ON_NET_ERROR);
                getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
            }
        });
    }

    public void onEventMainThread(AppBusEvent.ActiveEvent event){
        // Type 2 events use event.position as an index into the adapter and copy acsc and acsd
        // from the event's Active onto that item before redrawing.
        if(event.type==2&&mAdapter!=null){
            Active active= (Active) mAdapter.getItem(event.position);
            active.acsc=event.active.acsc;
            active.acsd=event.active.acsd;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops later events from reaching this activity's
        // views.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
