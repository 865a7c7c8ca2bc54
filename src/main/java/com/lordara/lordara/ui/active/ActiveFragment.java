/*
 * Shows a pull-to-refresh, load-more list of activities from the "/activity/filter_list" endpoint,
 * filtered by city and by a map of sort and filter parameters. Each way of reloading (pull, retry
 * buttons on the error and empty states, the sort and filter popups, and the ActiveEvent and
 * CityEvent bus events) either calls filterActivies with d=0 directly or starts a pull refresh on
 * mPullFrame. Load-more passes d=1 and the adapter's last id so results are appended instead.
 * filterMap and acti are the shared state that getParams reads when a request is built, so they
 * are updated before each reload is started. The fragment registers with EventBus in
 * onActivityCreated and unregisters in onDestroy.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.ButtonDoubleClickListener;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.ui.adapter.ActiveAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;
import com.lordara.lordara.view.windows.PopupActiveFilterWindow;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the list UI, the sort and filter buttons, and the parameters sent with every list request.
 */
public class ActiveFragment extends BaseFragment {


    private ActiveAdapter mAdapter;
    private LoadMoreListView mListView;
    private PullMoreListFrame mPullFrame;

    private CheckedTextView orderButton,filterButton;
    private TextView searchText;

    /**
     * Request parameters merged into every list request. "ast" is the sort order from the order
     * popup, and the other keys come from the filter window. The map can be replaced outright by
     * the filter window's confirm or by an ActiveEvent, not only edited in place.
     */
    private Map<String,Object> filterMap=new HashMap<String, Object>();
    private RadioButton activeRadio;
    /**
     * City id sent as "acti". It starts from the application's current city and is updated by
     * CityEvent.
     */
    private int acti;

    /**
     * Keeps the tab's radio button so a double tap on it can jump to the top or refresh. With
     * null, initListener installs no double-tap handling.
     */
    public static ActiveFragment getInstance(RadioButton activeRadio){
        ActiveFragment feedFragment=new ActiveFragment();
        feedFragment.activeRadio=activeRadio;
        return feedFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_active, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sort 1 is the default before the first request, which is why the order popup then shows
        // the first option checked.
        filterMap.put("ast", 1);
        acti=OutingApplication.getInstance().city;
        // Registration happens here so the onEventMainThread handlers receive city and filter
        // events for the fragment's lifetime. It is undone in onDestroy.
        EventBus.getDefault().register(this);

        initView();
        showLoading();
        // Posting to the main looper runs listener setup and the first load after
        // onActivityCreated has returned. The first load may use cached data as well as the
        // network, while later reloads use the network only.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initListener();
                filterActivies(0,0,CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
            }
        });
    }


    protected void initView() {

        orderButton=(CheckedTextView) mainView.findViewById(R.id.order_button);
        filterButton=(CheckedTextView) mainView.findViewById(R.id.filter_button);
        searchText=(TextView) mainView.findViewById(R.id.search_text);

        mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
        // The list view comes from the pull frame, so pull-to-refresh and load-more act on the
        // same list.
        mListView = mPullFrame.getListView();
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);

        // The adapter starts empty. Elsewhere getCount()==0 decides between a full-screen loading
        // state and a pull refresh.
        mAdapter = new ActiveAdapter(mActivity, new ArrayList<Active>());
        mListView.setAdapter(mAdapter);
    }


    private void initListener() {
        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.order_button:
                        orderButton.setChecked(true);
                        showOrderWindow();
                        break;
                    case R.id.search_text:
                        Intent intent=new Intent(mActivity,ActiveSearchActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.filter_button:
                        filterButton.setChecked(true);
                        showFilterWindow();
                        break;
                }
            }
        };
        orderButton.setOnClickListener(myClickListener);
        filterButton.setOnClickListener(myClickListener);
        searchText.setOnClickListener(myClickListener);

        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Load-more is re-enabled before reloading page one, since a previous no-data
                // result may have ended it.
                mListView.setDoMoreEnable(true);
                filterActivies(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,content,header);
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The last loaded activity's id is the paging cursor. For example, if the last id
                // is 57, the request sends d=1 and aci=57, and the result is appended.
                int aci=mAdapter.getLastId();
                filterActivies(1, aci,CachePolicy.POLICY_NOCACHE);
            }
        });

        // A double tap refreshes only when the list is exactly at its top, meaning the first
        // visible position is 0 and the first child's top is 0. Otherwise it only scrolls back to
        // the first item.
        if (activeRadio!=null){
            activeRadio.setOnTouchListener(new ButtonDoubleClickListener() {
                @Override
                public void onDoubleClick() {
                    if (mListView!=null && mAdapter.getCount()>0){
                        View firstView=mListView.getChildAt(0);
                        if (mListView.getFirstVisiblePosition()==0 && firstView!=null && firstView.getTop()==0){
                            mPullFrame.autoRefresh();
                        }else {
                            mListView.setSelection(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * 1.活动列表
     */
    private void filterActivies(final int d , final int aci, CachePolicy cachePolicy) {
        // d=0 means replace the list and d=1 means append. d and aci are sent only when aci is
        // non-zero, so a first-page call (0, 0) sends neither. The cache policy decides whether
        // cached data or only the network is used.
        new HttpHelper(mActivity).post(Request.getRequset("/activity/filter_list"),cachePolicy, new AbstractHttpListener() {
            List<Active> list;
            int listSize = 0;
            @Override
            public void doInBackground(Request request, Response response) {
                // Parsing runs in doInBackground. list stays null when the status is below
                // success, and doInUI checks the same status condition before it reads list. A
                // null parse becomes an empty list so that size() and addAll work.
                if (response.getSuccess()>=Constants.STATUS_SUCCESS) {
                    list = response.listFrom(Active.class, "aca");
                    if (list==null) list = new ArrayList<Active>();
                    listSize = list.size();
                }
            }
            @Override
            public void doInUI(Request request, Response response) {
                int status=response.getSuccess();
                if (status>=Constants.STATUS_SUCCESS){
                    // On page one the new list replaces the adapter's list and the pull indicator
                    // is ended. An empty result swaps to the empty state, otherwise the loading
                    // overlay is hidden.
                    if (d==0) {
                        mAdapter.list = list;
                        mPullFrame.refreshComplete();
                        if (mAdapter.getCount() == 0) {
                            showEmpty();
                        } else {
                            hideLoading();
                        }
                    } else {
                        mAdapter.list.addAll(list);
                    }
                    // Paging stops when the server reports STATUS_NO_DATA or a page comes back
                    // empty. For example, a second page with 0 items calls doneNoData, while 20
                    // items calls doneMore.
                    if (status==Constants.STATUS_NO_DATA || listSize==0) {
                        mListView.doneNoData();
                    } else {
                        mListView.doneMore();
                    }
                    mAdapter.notifyDataSetChanged();
                }else if (status==Constants.STATUS_NO_NET){
                    if (d == 0){
                        mPullFrame.refreshComplete();
                        if (mAdapter.getCount() == 0) showNetError();
                    }else {
                        mListView.doneError();
                    }
                }else {
                    if (d == 0){
                        mPullFrame.refreshComplete();
                        if (mAdapter.getCount() == 0) showError();
                    }else {
                        mListView.doneError();
                    }
                }
            }
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // getParams reads filterMap and acti when it runs, so it uses their latest values.
                // filterMap entries are put after tk and acti, so a filterMap key with either name
                // would replace that value.
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                params.put("acti", acti);
                for (String key : filterMap.keySet()){
                    params.put(key, filterMap.get(key));
                }
                if (aci != 0) {
                    params.put("d", d);
                    params.put("aci", aci);
                }
                return params;
            }
        });
    }

    //////////////////////////////////成功失败等状态显示/////////////////////////////////////////////////////
    @Override
    protected View getLoadingTargetView() {
        // The pull frame is the view that the base class's loading, error and empty displays work
        // against.
        return mPullFrame;
    }
    /**
     * The three state views (network error, error and empty) all share one retry action: show
     * loading, re-enable load-more, and reload page one from the network only.
     */
    public void showNetError(){
        super.showNetError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                filterActivies(0, 0,CachePolicy.POLICY_NET_ONLY);
            }
        });
    }
    public void showError(){
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                filterActivies(0, 0,CachePolicy.POLICY_NET_ONLY);
            }
        });
    }
    public void showEmpty(){
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mListView.setDoMoreEnable(true);
                filterActivies(0, 0,CachePolicy.POLICY_NET_ONLY);
            }
        });
    }


    //////////////////////////////////弹出窗口处理/////////////////////////////////////////////////////

    /**
     * 排序
     */
    private void showOrderWindow(){
        View popView=View.inflate(mActivity, R.layout.popupwindows_active_order, null);
        // The popup fills the screen. Tapping its empty_view area dismisses it, and dismissing it
        // unchecks the order button.
        final PopupWindow popupWindow=new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        final CheckedTextView newButton=(CheckedTextView)popView.findViewById(R.id.new_button);
        final CheckedTextView hotButton=(CheckedTextView)popView.findViewById(R.id.hot_button);
        final CheckedTextView priceLowButton=(CheckedTextView)popView.findViewById(R.id.price_low_button);
        final CheckedTextView priceHighButton=(CheckedTextView)popView.findViewById(R.id.price_high_button);
        final CheckedTextView unionButton=(CheckedTextView)popView.findViewById(R.id.union_button);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                orderButton.setChecked(false);
            }
        });
        popView.findViewById(R.id.empty_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // The background drawable, together with focusable and outside-touchable, lets PopupWindow
        // close on outside taps and the back key.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // Marks the current sort: ast 1 to 5 map to new, hot, price low, price high and union. A
        // missing key checks "new", and any other value leaves every option unchecked.
        if (filterMap.containsKey("ast")){
            int ast=(Integer) filterMap.get("ast");
            switch (ast){
                case 1:
                    newButton.setChecked(true);
                    break;
                case 2:
                    hotButton.setChecked(true);
                    break;
                case 3:
                    priceLowButton.setChecked(true);
                    break;
                case 4:
                    priceHighButton.setChecked(true);
                    break;
                case 5:
                    unionButton.setChecked(true);
                    break;
            }
        }else {
            newButton.setChecked(true);
        }

        View.OnClickListener buttonOnClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to sort 1 if the clicked view's id matches none of the five options.
                int ast=1;
                switch (v.getId()) {
                    case R.id.new_button:
                        ast=1;
                        break;
                    case R.id.hot_button:
                        ast=2;
                        break;
                    case R.id.price_low_button:
                        ast=3;
                        break;
                    case R.id.price_high_button:
                        ast=4;
                        break;
                    case R.id.union_button:
                        ast=5;
                        break;
                }
                CheckedTextView textView=(CheckedTextView) v;
                // The order button's label becomes the chosen option's text.
                orderButton.setText(textView.getText().toString());
                popupWindow.dismiss();
                filterMap.put("ast", ast);

                // With nothing displayed, the load goes straight to the network behind a loading
                // overlay. Otherwise a pull refresh is started so the current items stay visible
                // while they reload.
                if (mAdapter.getCount()==0){
                    showLoading();
                    filterActivies(0, 0, CachePolicy.POLICY_NET_ONLY);
                }else {
                    mPullFrame.autoRefresh();
                }
                popupWindow.dismiss();
            }
        };
        newButton.setOnClickListener(buttonOnClickListener);
        hotButton.setOnClickListener(buttonOnClickListener);
        priceLowButton.setOnClickListener(buttonOnClickListener);
        priceHighButton.setOnClickListener(buttonOnClickListener);
        unionButton.setOnClickListener(buttonOnClickListener);

        // Both popups are anchored just below the filter_line view.
        popupWindow.showAsDropDown(mainView.findViewById(R.id.filter_line));
    }


    private void showFilterWindow(){
        // The filter window is built from the current filterMap. The map in effect afterwards is
        // whatever getMapData returns on confirm.
        final PopupActiveFilterWindow popupWindow=new PopupActiveFilterWindow(mActivity, filterMap);
        View popView=popupWindow.getContentView();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The filter button turns green when any of the six filter keys is present. The
                // "ast" sort key alone does not count. Otherwise the button goes back to its
                // normal color list.
                if (filterMap.containsKey("acts") || filterMap.containsKey("acit")
                        ||filterMap.containsKey("acdu") ||filterMap.containsKey("acst")
                        ||filterMap.containsKey("min_price") ||filterMap.containsKey("max_price")){
                    filterButton.setTextColor(mActivity.getResources().getColor(R.color.green));
                }else{
                    filterButton.setTextColor(mActivity.getResources().getColorStateList(R.color.active_filter_select_color));
                }
                filterButton.setChecked(false);
            }
        });
        popView.findViewById(R.id.empty_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        TextView confirmButton=(TextView) popView.findViewById(R.id.confirm_button);

        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.confirm_button:
                        // filterMap is replaced by the window's map before dismissing, so the
                        // dismiss listener colors the button from the new values. If the map comes
                        // back empty, no reload is started.
                        filterMap=popupWindow.getMapData();
                        popupWindow.dismiss();
                        if (filterMap.size()!=0) {
                            if (mAdapter.getCount()==0){
                                showLoading();
                                filterActivies(0, 0, CachePolicy.POLICY_NET_ONLY);
                            }else {
                                mPullFrame.autoRefresh();
                            }
                        }
                        break;
                }
            }
        };
        confirmButton.setOnClickListener(onClickListener);
        popupWindow.showAsDropDown(mainView.findViewById(R.id.filter_line));
    }





    //////////////////////////////////Event Bus/////////////////////////////////////////////////////

    public void onEventMainThread(AppBusEvent.ActiveEvent event) {
        // Only type 4 is handled. It replaces the filter map with the event's map and reloads page
        // one.
        if (event.type==4){
            filterMap=event.filterMap;
            if (mAdapter.getCount()==0){
                showLoading();
                filterActivies(0, 0, CachePolicy.POLICY_NET_ONLY);
            }else {
                mPullFrame.autoRefresh();
            }
        }
    }

    public void onEventMainThread(AppBusEvent.CityEvent event) {
        //切换城市时
        acti=event.city;
        // The reload sends the new acti because getParams reads the field when the request is
        // built.
        if (mAdapter.getCount()==0) {
            showLoading();
            filterActivies(0, 0, CachePolicy.POLICY_NET_ONLY);
        }else {
            mPullFrame.autoRefresh();
        }
    }
    //////////////////////////////////生命周期/////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onActivityCreated, so the bus stops delivering events to
        // this fragment.
        EventBus.getDefault().unregister(this);
    }

}
