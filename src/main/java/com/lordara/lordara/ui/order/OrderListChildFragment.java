/*
 * Shows one tab of the user's orders as a paged list, rendering each order as a course, activity
 * or goods card with status-dependent action buttons. getOrders fetches a page filtered by the
 * fragment's type argument and replaces or extends the adapter's list. It then gathers course,
 * activity and goods ids whose details are not yet in the adapter's maps and starts follow-up
 * requests that fill those maps and redraw the list. The adapter picks a view holder by order
 * type; every holder first runs BaseViewHolder.initData for price, status and buttons, then
 * adjusts buttons and binds images and titles. Button actions go back through the adapter to
 * per-type endpoints, and a returned CODE_ORDER_REFRESH result with result 1 reloads the list.
 */
package com.lordara.lordara.ui.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.GoodsStockBean;
import com.lordara.lordara.bean.OrderCourseInfo;
import com.lordara.lordara.bean.OrderGoodsInfo;
import com.lordara.lordara.bean.OrderListInfo;
import com.lordara.lordara.bean.OutdoorsActiveInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.OutdoorsActiveListGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.bear.BearOrderInfoActivity;
import com.lordara.lordara.ui.bear.BearOrderRefundActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paging state is shared between the list callbacks and the request callbacks, so all of it is
 * read and written on the paths that getOrders drives.
 */
public class OrderListChildFragment extends BaseFragment {

    protected ImageButton leftButton;
    protected CheckedTextView rightButton;
    /**
     * Last page that loaded successfully. Load-more asks for page + 1, and this field is only
     * assigned inside doInUI on success, so a failed request leaves it unchanged and the same page
     * can be retried.
     */
    private int page = 1;
    /**
     * Page count reported by the server as max_page; -1 until the first successful response.
     * doInUI compares it with the page just loaded to decide whether load-more should stop.
     */
    private int maxPage = -1;
    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private OrderManageAdapter mAdapter;
    /**
     * Filter taken from the fragment arguments. Values 1, 2 and 3 add a status parameter to the
     * order request; any other value, including the default 0, requests orders of every status.
     */
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be set by whoever creates this fragment, or this line throws; a
        // bundle without the "type" key yields 0, which means no status filter.
        type = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView has to run before the first getOrders, because the request callbacks write to
        // mAdapter, mListView and mPullFrame.
        initView();
        showLoading();
        // The first load uses POLICY_ON_NET_ERROR so that, going by the policy's name, cached data
        // can fill the list when the network fails; later loads ask for fresh data.
        getOrders(1, CachePolicy.POLICY_ON_NET_ERROR);
    }

    /**
     * Pull-to-refresh entry point. It reloads page 1 without cache; re-enabling load-more and
     * resetting maxPage undoes the doneNoData state that reaching the last page left on the list.
     */
    public void refreshData() {
        mListView.setDoMoreEnable(true);
        maxPage = -1;
        getOrders(1, CachePolicy.POLICY_NOCACHE);
    }

    private void initView() {
        mainView.setBackgroundColor(Color.parseColor("#f1f1f1"));
        mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        // A pull only starts a refresh when PtrDefaultHandler reports that the content cannot
        // scroll further up; the refresh itself is refreshData.
        mPullFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // Load-more asks for the page after the last one that succeeded, bypassing the cache.
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getOrders(page + 1, CachePolicy.POLICY_NOCACHE);
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);
        // The adapter starts with an empty list. getOrders swaps in a new list for page 1 and
        // appends to the current one for later pages.
        mAdapter = new OrderManageAdapter(mActivity, new ArrayList<OrderListInfo>());
        mListView.setAdapter(mAdapter);
    }

    /**
     * The page parameter shadows the page field; the field is only updated from it after a
     * successful response. doInUI reads the list and listSize fields that doInBackground fills
     * from the same response.
     */
    private void getOrders(final int page, CachePolicy cachePolicy) {
        new HttpHelper(mActivity).post(Request.getRequset("/outingman/order_list"), cachePolicy, new AbstractHttpListener() {
            // Left null when the status is neither success nor no-data; doInUI only reads it
            // inside the same status check.
            List<OrderListInfo> list;
            int listSize = 0;

            @Override
            public void doInBackground(Request request, Response response) {
                int type = response.getSuccess();
                // Success and no-data both count as a valid page, so an empty result is not
                // treated as an error.
                if (type == Constants.STATUS_SUCCESS || type == Constants.STATUS_NO_DATA) {
                    // Written here rather than in doInUI, so the last-page check in doInUI already
                    // sees this response's max_page.
                    maxPage = response.modelFrom(Integer.class, "max_page");
                    list = response.listFrom(OrderListInfo.class, "order_list");
                    // A no-data response may carry no order_list. Turning null into an empty list
                    // lets doInUI treat it as a page of size 0.
                    if (list == null)
                        list = new ArrayList<OrderListInfo>();
                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int type = response.getSuccess();
                if (type == Constants.STATUS_SUCCESS || type == Constants.STATUS_NO_DATA) {
                    // The only place where the page counter advances, and only after the server
                    // accepted the request.
                    OrderListChildFragment.this.page = page;
                    // Page 1 replaces the adapter list outright, so a refresh drops every page
                    // loaded before. An empty first page switches the fragment to the empty view
                    // instead of hiding the loading view.
                    if (page == 1) {
                        mAdapter.list = list;
                        if (listSize == 0) {
                            showEmpty();
                        } else {
                            hideLoading();
                        }
                        // Re-enabled on every first page, so a refresh after the last page lets
                        // load-more work again; the pull header is closed here too.
                        mListView.setDoMoreEnable(true);
                        mPullFrame.refreshComplete();
                    } else {
                        // Later pages are appended to the list the adapter already holds, keeping
                        // row order equal to page order.
                        mAdapter.list.addAll(list);
                    }
                    // Load-more stops when the page is empty or is the last one. With maxPage 3,
                    // page 3 calls doneNoData and page 2 calls doneMore; while maxPage is still 0
                    // or -1, only an empty page stops it.
                    if (listSize == 0 || page == maxPage) {
                        mListView.doneNoData();
                    } else {
                        mListView.doneMore();
                    }
                    mAdapter.notifyDataSetChanged();

                    //不同父类型请求数据
                    List<String> outdoorsActiveIds = new ArrayList<String>();
                    // Each list collects ids that appear on this page, are not already queued in
                    // this pass and have no entry in the adapter's map, so each kind needs at most
                    // one batch request per page.
                    List<String> goodsIds = new ArrayList<>();
                    List<String> courseIds = new ArrayList<>();
                    // Only the newly fetched page is scanned; ids from earlier pages were handled
                    // when those pages arrived, and their details stay in the adapter's maps.
                    for (OrderListInfo orderListInfo : list) {
                        switch (orderListInfo.getOrderType()) {
                            case 1: {
                                // For course orders the goods field itself is the course id; it is
                                // later matched against course details keyed by activity_id.
                                if (!courseIds.contains(orderListInfo.getGoods())) {
                                    if (mAdapter.getOrderCourseInfoHashMap().get(orderListInfo.getGoods()) == null) {
                                        courseIds.add(orderListInfo.getGoods());
                                    }
                                }
                                break;
                            }
                            case 2: {
                                try {
                                    // For activity orders the goods field is a JSON object whose
                                    // id keys the adapter's activity map. Malformed JSON only
                                    // skips this order, whose card then renders without detail.
                                    JSONObject goodsJsonJsonObject = new JSONObject(orderListInfo.getGoods());
                                    String activity_id = JSONUtil.getString(goodsJsonJsonObject, "id");
                                    if (!outdoorsActiveIds.contains(activity_id)) {
                                        if (mAdapter.getOutdoorsActiveInfoSparseArray().get(activity_id) == null) {
                                            outdoorsActiveIds.add(activity_id);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 3: {
                                try {
                                    // For goods orders the goods field is a JSON array of items.
                                    // Items that already carry goodsImage are drawn from their own
                                    // fields in getView, so only items without it need a detail
                                    // request.
                                    JSONArray jsonArray = new JSONArray(orderListInfo.getGoods());
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String goodsId = JSONUtil.getString(jsonArray.getJSONObject(i), "goods_id");
                                        if (!jsonArray.getJSONObject(i).has("goodsImage") && !goodsIds.contains(goodsId)) {
                                            if (mAdapter.getGoodsInfoHashMap().get(goodsId) == null) {
                                                goodsIds.add(goodsId);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                    // The three follow-up requests run independently. Each one notifies the
                    // adapter when its results are stored, so cards fill in as details arrive.
                    if (!courseIds.isEmpty()) {
                        getOrderCourseList(courseIds);
                    }
                    if (!outdoorsActiveIds.isEmpty()) {
                        getOutdoorsActiveList(outdoorsActiveIds);
                    }

                    if (!goodsIds.isEmpty()) {
                        getGoodsList(goodsIds);
                    }

                } else {
                    // Failure path: the server message is shown. On page 1 the pull header closes,
                    // and the error view appears only if no rows are shown yet, so a failed
                    // refresh keeps the old rows.
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                    if (page == 1) {
                        mPullFrame.refreshComplete();
                        if (mAdapter.getCount() == 0) {
                            showError();
                        }
                    } else {
                        // A failed later page becomes a tap-to-retry footer that asks for the same
                        // page number again; the page field still points at the previous page.
                        mListView.doneError(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getOrders(page, CachePolicy.POLICY_NOCACHE);
                            }
                        });
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // Parameters are put in a TreeMap, so they are kept sorted by key.
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                // Here type is the fragment's filter field, not the response-status locals in the
                // callbacks above. 1 sends status 1, 2 sends "3,2", and 3 sends "6,7,8,9"; other
                // positive values send no status.
                if (type > 0) {
                    switch (type) {
                        case 1:
                            params.put("status", 1);
                            break;
                        case 2:
                            params.put("status", "3,2");
                            break;
                        case 3:
                            params.put("status", "6,7,8,9");
                            break;
                    }
                }
                // This is the method argument, so the request asks for the page being loaded, not
                // the last page that succeeded.
                params.put("page", page);
                return params;
            }
        });
    }

    /**
     * 获取订单下的活动信息
     */
    private void getOutdoorsActiveList(List<String> outdoorsActiveIds) {
        // Fetching is delegated to ModelGetHelper. A null result leaves the activity map unchanged
        // and triggers no redraw.
        new ModelGetHelper(mActivity).getOutdoorsActiveList(outdoorsActiveIds, loginUser.tk, new OutdoorsActiveListGetListener() {
            @Override
            public void onGetOutdoorsActiveInfos(List<OutdoorsActiveInfo> outdoorsActiveInfos) {
                if (outdoorsActiveInfos != null) {
                    mAdapter.addOutdoorsActiveInfoData(outdoorsActiveInfos);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 获取订单下商品属性
     */
    private void getGoodsStockList(final List<String> goodsIds) {
        // Called only from getGoodsList after goods details are stored, so each stock entry can be
        // attached to the OrderGoodsInfo already held in goodsInfoHashMap under its goods_id.
        new HttpHelper(mActivity).post(Request.getRequset("/outing_store/goods_sys/goods_stock_list"), new AbstractHttpListener() {
            // Starts empty, so doInUI finds size 0 and does nothing when the status is neither
            // success nor no-data.
            List<GoodsStockBean> goodsStockBeanArrayList = new ArrayList<>();

            @Override
            public void doInUI(Request request, Response response) {
                if (goodsStockBeanArrayList.size() > 0) {
                    for (GoodsStockBean goodsStockBean : goodsStockBeanArrayList) {
                        OrderGoodsInfo orderGoodsInfo = mAdapter.getGoodsInfoHashMap().get(goodsStockBean.getGoods_id());
                        // Stock entries are keyed by the attribute_dict JSON text. getView looks
                        // them up with the attribute_dict string taken from the order item, so
                        // both texts must match exactly for a stock picture to apply.
                        orderGoodsInfo.getGoodsStockBeanHashMap().put(goodsStockBean.getAttribute_dict(), goodsStockBean);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void doInBackground(Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS || response.success == Constants.STATUS_NO_DATA) {
                    // A missing goods_stock_list comes back as null, and no entries are added.
                    JSONArray jsonArray = JSONUtil.getJSONArray(response.jSON(), "goods_stock_list");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each entry is parsed in its own try, so one malformed entry is
                            // skipped without losing the others.
                            try {
                                GoodsStockBean goodsStockBean = new GoodsStockBean();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String goods_id = JSONUtil.getString(jsonObject, "goods_id");
                                JSONObject attrObj = JSONUtil.getJSONObject(jsonObject, "attribute_dict");
                                goodsStockBean.setGoods_id(goods_id);
                                // The attribute object is kept as its JSON text because that text
                                // is the key used in the per-goods stock map.
                                goodsStockBean.setAttribute_dict(attrObj.toString());
                                goodsStockBean.setIs_del(JSONUtil.getInt(jsonObject, "is_del"));
                                goodsStockBean.setNum(JSONUtil.getInt(jsonObject, "num"));
                                goodsStockBean.setPicture(JSONUtil.getString(jsonObject, "picture"));
                                goodsStockBean.setSpecification(JSONUtil.getString(jsonObject, "specification"));
                                goodsStockBean.setPrice(JSONUtil.getInt(jsonObject, "price"));
                                goodsStockBeanArrayList.add(goodsStockBean);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                // The ids go out as one string that StringUtils.listToString builds with a comma
                // separator.
                params.put("goods_ids", StringUtils.listToString(goodsIds, ","));

                return params;
            }
        });
    }

    /**
     * 获取订单下商品信息
     */
    private void getGoodsList(final List<String> goodsIds) {
        // Fetches details for goods items that the page referenced but the adapter lacks, stores
        // them by goods_id, and then requests stock for the same ids.
        new HttpHelper(mActivity).post(Request.getRequset("/outing_store/goods_sys/goods_detail"), new AbstractHttpListener() {
            ArrayList<OrderGoodsInfo> orderGoodsInfos = new ArrayList<>();

            @Override
            public void doInUI(Request request, Response response) {

                // The stock request is chained here, so it only runs when at least one detail came
                // back and the matching OrderGoodsInfo objects already sit in the map.
                if (orderGoodsInfos != null && !orderGoodsInfos.isEmpty()) {
                    mAdapter.addGoodsInfoData(orderGoodsInfos);
                    mAdapter.notifyDataSetChanged();
                    getGoodsStockList(goodsIds);
                }
            }

            @Override
            public void doInBackground(Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS || response.success == Constants.STATUS_NO_DATA) {
                    JSONArray jsonArray = JSONUtil.getJSONArray(response.jSON(), "goods_list");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                OrderGoodsInfo goodsInfo = new OrderGoodsInfo();
                                String goods_id = JSONUtil.getString(jsonObject, "goods_id");
                                JSONObject attrObj = JSONUtil.getJSONObject(jsonObject, "attribute_dict");
                                // The title is the value under attribute key "9" followed directly
                                // by the value under "10", with no separator between them.
                                String title = JSONUtil.getString(attrObj, "9") + JSONUtil.getString(attrObj, "10");
                                String picStr = JSONUtil.getString(attrObj, "1");
                                goodsInfo.setGoods_id(goods_id);
                                goodsInfo.setGoodsTitle(title);
                                // Only the first comma-separated entry under key "1" becomes the
                                // icon, so "a.jpg,b.jpg" gives "a.jpg"; an empty value gives an
                                // empty URL.
                                goodsInfo.setGoodsIconUrl(TextUtils.isEmpty(picStr) ? "" : picStr.split(",")[0]);
                                orderGoodsInfos.add(goodsInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("goods_ids", StringUtils.listToString(goodsIds, ","));

                return params;
            }
        });
    }

    /**
     * 获取订单下的课程信息
     */
    private void getOrderCourseList(final List<String> courseIds) {
        // Fetches course details for the course orders on the page. Results are merged into
        // orderCourseInfoHashMap keyed by activity_id, which getView matches against each course
        // order's goods field.
        new HttpHelper(mActivity).post(Request.getRequset("/bearcamp/course_list"), new AbstractHttpListener() {

            List<OrderCourseInfo> orderCourseInfos = new ArrayList<>();

            @Override
            public void doInUI(Request request, Response response) {
                if (orderCourseInfos != null && !orderCourseInfos.isEmpty()) {
                    mAdapter.addOrderCourseInfoData(orderCourseInfos);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void doInBackground(Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS || response.success == Constants.STATUS_NO_DATA) {
                    // Replaces the initial empty list. A null result is turned back into an empty
                    // list, so the isEmpty check in doInUI skips the merge.
                    orderCourseInfos = response.listFrom(OrderCourseInfo.class, "course_list");
                    if (orderCourseInfos == null) {
                        orderCourseInfos = new ArrayList<>();
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                params.put("course_ids", StringUtils.listToString(courseIds, ","));

                return params;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        // The loading, empty and error views of BaseFragment are placed over the pull frame.
        return mPullFrame;
    }

    /**
     * Both the error view and the empty view retry page 1 network-only, re-enabling load-more
     * first so a list that had reached its end can page again.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderListChildFragment.this.showLoading();
                mListView.setDoMoreEnable(true);
                getOrders(1, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderListChildFragment.this.showLoading();
                mListView.setDoMoreEnable(true);
                getOrders(1, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }


    /**
     * A reload happens only for RESULT_OK on CODE_ORDER_REFRESH with extra result equal to 1. The
     * list is cleared first so the loading view covers an empty list, then page 1 is fetched
     * network-only and RedIconNew(5) is posted on the default EventBus.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_ORDER_REFRESH:
                    if (data != null) {
                        int result = data.getIntExtra("result", 0);
                        if (result == 1) {
                            mAdapter.list.clear();
                            mAdapter.notifyDataSetChanged();
                            showLoading();
                            getOrders(1, CachePolicy.POLICY_NET_ONLY);
                            EventBus.getDefault().post(new AppBusEvent.RedIconNew(5));
                        }
                    }

            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the order rows and three detail maps that the fragment's follow-up requests fill. The
     * maps are keyed by course id, activity id and goods_id and survive page loads, so ids already
     * present are not fetched again.
     */
    static class OrderManageAdapter extends SimpleBaseAdapter<OrderListInfo> {

        /**
         * View types must stay in the range 0 to VIEW_TYPE_NUM - 1, because ListView keeps one
         * recycle pool per type. Types 1 to 3 equal the order types they display.
         */
        private static final int VIEW_TYPE_DEFALUT = 0;
        private static final int VIEW_TYPE_COURSE = 1;
        private static final int VIEW_TYPE_ACTIVITY = 2;
        private static final int VIEW_TYPE_GOODS = 3;
        private static final int VIEW_TYPE_NUM = 4;
        private HashMap<String, OrderCourseInfo> orderCourseInfoHashMap = new HashMap<>();
        /**
         * A HashMap keyed by the activity id string read from each activity order's goods JSON.
         */
        private HashMap<String, OutdoorsActiveInfo> outdoorsActiveInfoSparseArray = new HashMap<>();

        private HashMap<String, OrderGoodsInfo> goodsInfoHashMap = new HashMap<>();
        /**
         * Read once when the adapter is built; its token goes into the operation requests.
         */
        private User loginUser;


        public OrderManageAdapter(Activity context, List<OrderListInfo> list) {
            super(context, list);
            loginUser = SharePrefUtil.getInstance().getLoginUser();
        }

        public HashMap<String, OrderGoodsInfo> getGoodsInfoHashMap() {
            return goodsInfoHashMap;
        }

        public HashMap<String, OrderCourseInfo> getOrderCourseInfoHashMap() {
            return orderCourseInfoHashMap;
        }

        public HashMap<String, OutdoorsActiveInfo> getOutdoorsActiveInfoSparseArray() {
            return outdoorsActiveInfoSparseArray;
        }

        public void clearOutdoorsActiveInfoData() {
            outdoorsActiveInfoSparseArray.clear();
        }

        /**
         * A null list is ignored, and an entry with an id already in the map replaces the older
         * one.
         */
        public void addOutdoorsActiveInfoData(List<OutdoorsActiveInfo> outdoorsActiveInfoList) {
            if (outdoorsActiveInfoList != null) {
                for (OutdoorsActiveInfo outdoorsActiveInfo : outdoorsActiveInfoList) {
                    outdoorsActiveInfoSparseArray.put(outdoorsActiveInfo.getId(), outdoorsActiveInfo);
                }
            }
        }

        public void clearOrderCourseInfoData() {
            orderCourseInfoHashMap.clear();
        }

        public void addOrderCourseInfoData(List<OrderCourseInfo> orderCourseInfos) {
            if (orderCourseInfos != null) {
                for (OrderCourseInfo orderCourseInfo : orderCourseInfos) {
                    // Course details are keyed by activity_id, which must equal the goods string
                    // of a course order for getView to find its detail.
                    orderCourseInfoHashMap.put(orderCourseInfo.getActivity_id(), orderCourseInfo);
                }
            }
        }

        public void clearGoodsInfoData() {
            goodsInfoHashMap.clear();
        }

        public void addGoodsInfoData(List<OrderGoodsInfo> orderGoodsInfos) {
            if (orderGoodsInfos != null) {
                for (OrderGoodsInfo goodsInfo : orderGoodsInfos) {
                    // Keyed by goods_id. A replaced entry drops any stock entries that
                    // getGoodsStockList had attached to the older object.
                    goodsInfoHashMap.put(goodsInfo.getGoods_id(), goodsInfo);
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_NUM;
        }

        @Override
        public int getItemViewType(int position) {
            // A null item or an unknown order type uses the default type, which renders as a
            // course card without detail.
            int type = VIEW_TYPE_DEFALUT;
            OrderListInfo orderListInfo = (OrderListInfo) getItem(position);
            if (orderListInfo != null) {
                switch (orderListInfo.getOrderType()) {
                    case 1:
                        type = VIEW_TYPE_COURSE;
                        break;
                    case 2:
                        type = VIEW_TYPE_ACTIVITY;
                        break;
                    case 3:
                        type = VIEW_TYPE_GOODS;
                        break;
                }
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The item is read straight from list and its type recomputed. A convertView handed
            // back for a type therefore always carries that type's holder, which the casts below
            // rely on.
            final OrderListInfo order = list.get(position);
            int type = getItemViewType(position);
            switch (type) {
                case VIEW_TYPE_COURSE: {
                    CourseViewHolder courseViewHolder;
                    if (convertView == null) {
                        // All card types inflate the same layout and differ only in the holder
                        // that binds it. Because the root is null, the row root's layout_
                        // attributes are not applied as parent layout params.
                        convertView = inflater.inflate(R.layout.item_all_order_course_layout, null);
                        courseViewHolder = new CourseViewHolder();
                        courseViewHolder.initView(convertView);
                        convertView.setTag(courseViewHolder);
                    } else {
                        courseViewHolder = (CourseViewHolder) convertView.getTag();
                    }
                    // The detail is null while the course request is still pending, and the holder
                    // then shows the placeholder image and an empty title.
                    courseViewHolder.initData(order, this, orderCourseInfoHashMap.get(order.getGoods()));
                    break;
                }
                case VIEW_TYPE_ACTIVITY: {
                    ActivityViewHolder activityViewHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_all_order_course_layout, null);
                        activityViewHolder = new ActivityViewHolder();
                        activityViewHolder.initView(convertView);
                        convertView.setTag(activityViewHolder);
                    } else {
                        activityViewHolder = (ActivityViewHolder) convertView.getTag();
                    }
                    OutdoorsActiveInfo outdoorsActiveInfo = null;
                    // The activity id is parsed again from the goods JSON on every bind. Bad JSON
                    // leaves the detail null, which shows the placeholder.
                    try {
                        JSONObject goodsJsonJsonObject = new JSONObject(order.getGoods());
                        String activity_id = JSONUtil.getString(goodsJsonJsonObject, "id");
                        outdoorsActiveInfo = outdoorsActiveInfoSparseArray.get(activity_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    activityViewHolder.initData(order, this, outdoorsActiveInfo);
                    break;
                }

                case VIEW_TYPE_GOODS: {
                    GoodsViewHolder goodsViewHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_all_order_course_layout, null);
                        goodsViewHolder = new GoodsViewHolder();
                        goodsViewHolder.initView(convertView);
                        convertView.setTag(goodsViewHolder);
                    } else {
                        goodsViewHolder = (GoodsViewHolder) convertView.getTag();
                    }
                    // One display item is built per goods entry, and their quantities are summed
                    // for the count line; entries with num 2 and 1 give goodsNum 3.
                    List<OrderGoodsInfo> orderGoodsInfos = new ArrayList<OrderGoodsInfo>();
                    int goodsNum = 0;
                    try {
                        JSONArray jsonArray = new JSONArray(order.getGoods());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String goodsId = JSONUtil.getString(jsonArray.getJSONObject(i), "goods_id");
                            OrderGoodsInfo orderGoodsInfo;
                            if (!jsonArray.getJSONObject(i).has("goodsImage") && goodsInfoHashMap.containsKey(goodsId)) {//type=3以商品原有列表为准
                                // Items that have cached detail start from clone() of it. Each
                                // value in the item's attribute_dict is then appended to the title
                                // with a leading space, so title "Tent" with values "red" and "L"
                                // becomes "Tent red L", in the order keys() returns.
                                orderGoodsInfo = goodsInfoHashMap.get(goodsId).clone();
                                // The stock lookup key is the order item's attribute_dict string,
                                // which must equal the JSON text stored by getGoodsStockList.
                                GoodsStockBean stockinfo = goodsInfoHashMap.get(goodsId).getGoodsStockBeanHashMap().get(JSONUtil.getString(jsonArray.getJSONObject(i), "attribute_dict"));
                                if (stockinfo!=null&&!TextUtils.isEmpty(stockinfo.getPicture())) {//规格图片以商品当前规格为准
                                    orderGoodsInfo.setGoodsIconUrl(stockinfo.getPicture());
                                }
                                Iterator<String> iterator = JSONUtil.getJSONObject(jsonArray.getJSONObject(i), "attribute_dict").keys();
                                StringBuffer stringBuffer = new StringBuffer();
                                while (iterator.hasNext()) {
                                    stringBuffer.append(" ");
                                    stringBuffer.append(JSONUtil.getJSONObject(jsonArray.getJSONObject(i), "attribute_dict").getString(iterator.next()));
                                }
                                orderGoodsInfo.setGoodsTitle(orderGoodsInfo.getGoodsTitle() + stringBuffer.toString());
                            } else {
                                // Items with their own goodsImage, or whose detail has not arrived
                                // yet, are built entirely from fields stored in the order item.
                                orderGoodsInfo = new OrderGoodsInfo();
                                orderGoodsInfo.setGoods_id(JSONUtil.getString(jsonArray.getJSONObject(i), "goods_id"));
                                orderGoodsInfo.setGoodsTitle(JSONUtil.getString(jsonArray.getJSONObject(i), "goodsTitle"));
                                orderGoodsInfo.setGoodsIconUrl(JSONUtil.getString(jsonArray.getJSONObject(i), "goodsImage"));
                                orderGoodsInfo.setPrice(JSONUtil.getDouble(jsonArray.getJSONObject(i), "price"));
                                orderGoodsInfo.setSalePrice(JSONUtil.getDouble(jsonArray.getJSONObject(i), "salePrice"));
                                orderGoodsInfo.setAttributeShow(JSONUtil.getString(jsonArray.getJSONObject(i), "attributeShow"));
                                orderGoodsInfo.setSale_id(JSONUtil.getString(jsonArray.getJSONObject(i), "saleId"));
                            }
                            // Quantity is taken from the order item on both paths, so the count
                            // never depends on the cached detail.
                            orderGoodsInfo.setNum(JSONUtil.getInt(jsonArray.getJSONObject(i), "num"));
                            goodsNum = goodsNum + orderGoodsInfo.getNum();
                            orderGoodsInfos.add(orderGoodsInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    goodsViewHolder.initData(order, this, orderGoodsInfos, goodsNum);
                    break;
                }
                default: {
                    CourseViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_all_order_course_layout, null);
                        holder = new CourseViewHolder();
                        holder.initView(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (CourseViewHolder) convertView.getTag();
                    }
                    // Unknown order types reuse the course holder with no detail, which shows the
                    // placeholder and an empty title.
                    holder.initData(order, this, null);
                    break;
                }
            }
            return convertView;
        }

        /**
         * Each confirmation dialog acts only on the positive button. The codes it passes on are 3
         * for delete, 4 for confirm receipt and 1 for cancel, the same codes the operate methods
         * branch on.
         */
        private void showDelDialog(final OrderListInfo order) {
            DialogImpl.getInstance().showDialog(mActivity, null, "确定删除订单", new DialogCallBack() {

                @Override
                public void onClick(int what) {
                    switch (what) {
                        case DialogInterface.BUTTON_POSITIVE:
                            operateOrder(order, 3);
                            break;
                    }
                }
            });
        }

        private void showConfirmDialog(final OrderListInfo order) {
            DialogImpl.getInstance().showDialog(mActivity, "确认收货", "请确认您已收到货？", new DialogCallBack() {

                @Override
                public void onClick(int what) {
                    switch (what) {
                        case DialogInterface.BUTTON_POSITIVE:
                            operateOrder(order, 4);
                            break;
                    }
                }
            });
        }

        private void showCancelDialog(final OrderListInfo order) {
            DialogImpl.getInstance().showDialog(mActivity, null, "确定取消订单", new DialogCallBack() {

                @Override
                public void onClick(int what) {
                    switch (what) {
                        case DialogInterface.BUTTON_POSITIVE:
                            operateOrder(order, 1);
                            break;
                    }
                }
            });
        }

        /**
         * Routes by order type: 2 and 3 go to their own handlers, and every other type, 1
         * included, goes to the course handler.
         */
        private void operateOrder(OrderListInfo order, int type) {
            if (order.getOrderType() == 2) {//活动订单
                operateActivityOrder(order, type);
            } else if (order.getOrderType() == 3) {//商品订单
                operateGoodsOrder(order, type);
            } else {//课程订单
                operateCourseOrder(order, type);
            }
        }

        /**
         * 确认收货(4)/删除(3)/取消订单
         */
        private void operateGoodsOrder(final OrderListInfo order, final int type) {
            // Goods operations pick the endpoint by code. 4 signs the order as received, 3 deletes
            // it, and every other code, including 1 for cancel, goes to the refund endpoint.
            if (type == 4) {
                new HttpHelper(mActivity).post(Request.getRequset("/outing_store/order_sys/sign_received"),
                        "请稍等...",
                        new AbstractHttpListener() {

                            @Override
                            public void doInUI(Request request, Response response) {
                                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                    // The row is updated in place rather than reloaded; with
                                    // status 4 BaseViewHolder shows the delete and logistics
                                    // buttons.
                                    order.setStatus(4);
                                    notifyDataSetChanged();
                                } else {
                                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                                }
                            }

                            @Override
                            public TreeMap<String, Object> getParams(Request request) {
                                TreeMap<String, Object> params = new TreeMap<>();
                                params.put("token", loginUser.tk);
                                params.put("order_id", order.getOrder_id());
                                return params;
                            }
                        });
            } else if (type == 3) {
                new HttpHelper(mActivity).post(Request.getRequset("/outing_store/order_sys/order_del"),
                        "请稍等...",
                        new AbstractHttpListener() {

                            @Override
                            public void doInUI(Request request, Response response) {
                                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                    // The row is removed from the adapter's list at once, without
                                    // reloading the page.
                                    list.remove(order);
                                    notifyDataSetChanged();
                                } else {
                                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                                }
                            }

                            @Override
                            public TreeMap<String, Object> getParams(Request request) {
                                TreeMap<String, Object> params = new TreeMap<>();
                                params.put("order_id", order.getOrder_id());
                                return params;
                            }
                        });
            } else {
                new HttpHelper(mActivity).post(Request.getRequset("/outing_store/order_sys/refund_apply"),
                        "请稍等...",
                        new AbstractHttpListener() {

                            @Override
                            public void doInUI(Request request, Response response) {
                                int status = response.getSuccess();
                                if (status == Constants.STATUS_SUCCESS) {
                                    if (type == 3) {
                                        list.remove(order);
                                    } else if (type == 1) {
                                        // With code 1 the order gets status 10 locally. That
                                        // reaches the default case in BaseViewHolder, so only
                                        // delete is shown, and GoodsViewHolder adds the service
                                        // button.
                                        order.setStatus(10);
                                    }
                                    notifyDataSetChanged();
                                } else {
                                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                                }
                            }

                            @Override
                            public TreeMap<String, Object> getParams(Request request) {
                                TreeMap<String, Object> params = new TreeMap<>();
                                params.put("token", loginUser.tk);
                                params.put("order_id", order.getOrder_id());
                                // The reason is sent empty for any code other than 1.
                                String reason="";
                                if (type==1) {
                                    reason = "取消订单";
                                }
                                params.put("reason", reason);
                                return params;
                            }
                        });
            }
        }

        /**
         * 未完成
         */
        private void operateActivityOrder(final OrderListInfo order, final int type) {
        }

        /**
         * Course orders send the code itself as type to a single endpoint. On success, delete
         * removes the row, and cancel sets status 10 and also removes the row, so a cancelled
         * course order leaves this list at once.
         */
        private void operateCourseOrder(final OrderListInfo order, final int type) {
            new HttpHelper(mActivity).post(Request.getRequset("/bearcamp/operate_order"),
                    "请稍等...",
                    new AbstractHttpListener() {

                        @Override
                        public void doInUI(Request request, Response response) {
                            int status = response.getSuccess();
                            if (status == Constants.STATUS_SUCCESS) {
                                if (type == 3) {//删除
                                    list.remove(order);
                                } else if (type == 1) {//取消
                                    order.setStatus(10);
                                    list.remove(order);
                                }
                                notifyDataSetChanged();
                            } else {
                                AppUtils.showMsgCenter(mActivity, response.getMsg());
                            }
                        }

                        @Override
                        public TreeMap<String, Object> getParams(Request request) {
                            TreeMap<String, Object> params = new TreeMap<>();
                            params.put("token", loginUser.tk);
                            params.put("order_id", order.getOrder_id());
                            params.put("type", type);
                            return params;
                        }
                    });
        }

        /**
         * Shared row binding. initView caches the child views and the hosting Activity; initData
         * must run on every bind, because it hides every action button before showing those the
         * status allows, which keeps recycled rows from keeping old buttons.
         */
        static class BaseViewHolder {

            TextView statusText;
            TextView activeTitleText;
            TextView subTitleText;

            TextView payButton;
            TextView refundButton;
            TextView cancelButton;
            TextView delButton;
            TextView logisticsButton;
            TextView serviceButton;
            TextView confirmButton;
            TextView priceText;
            TextView numText;
            ImageView activeImage;
            ImageView activeImage1;
            ImageView activeImage2;
            ImageView activeImage3;
            View orderInfoView;
            View itemView;
            Activity mActivity;

            public void initView(View convertView) {
                // The row's context must be an Activity, since the button handlers use it to start
                // activities, some of them for a result.
                mActivity = (Activity) convertView.getContext();
                itemView = convertView.findViewById(R.id.item_layout);
                orderInfoView = convertView.findViewById(R.id.order_info_view);
                activeImage = (ImageView) convertView.findViewById(R.id.active_image0);
                activeImage1 = (ImageView) convertView.findViewById(R.id.active_image1);
                activeImage2 = (ImageView) convertView.findViewById(R.id.active_image2);
                activeImage3 = (ImageView) convertView.findViewById(R.id.active_image3);
                priceText = (TextView) convertView.findViewById(R.id.order_price_text);
                numText = (TextView) convertView.findViewById(R.id.order_num_text);
                activeTitleText = (TextView) convertView.findViewById(R.id.active_title_text);
                subTitleText = (TextView) convertView.findViewById(R.id.active_sub_title_text);
                statusText = (TextView) convertView.findViewById(R.id.order_status_text);

                payButton = (TextView) convertView.findViewById(R.id.pay_button);
                refundButton = (TextView) convertView.findViewById(R.id.refund_button);
                cancelButton = (TextView) convertView.findViewById(R.id.cancel_button);
                delButton = (TextView) convertView.findViewById(R.id.del_button);
                logisticsButton = (TextView) convertView.findViewById(R.id.logistics_button);
                serviceButton = (TextView) convertView.findViewById(R.id.order_service_text);
                confirmButton = (TextView) convertView.findViewById(R.id.confirm_button);
            }


            public void initData(final OrderListInfo order, final OrderManageAdapter orderManageAdapter) {
                // The bold span starts at index 4, right after the four characters of "总计:￥", so
                // only the amount is bold. An end price printed as 58 gives "总计:￥58" with "58"
                // bold.
                String priceStr = "总计:" + "￥" + order.getEnd_price();
                SpannableString spanText = new SpannableString(priceStr);
                spanText.setSpan(new StyleSpan(Typeface.BOLD), 4, priceStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                priceText.setText(spanText);
                statusText.setText(order.getStatusShow());
                payButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                refundButton.setVisibility(View.GONE);
                delButton.setVisibility(View.GONE);
                logisticsButton.setVisibility(View.GONE);
                serviceButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);

                // 按订单状态显示操作按钮
                switch (order.getStatus()) {
                    // Status to buttons: 1 shows pay and cancel; 2 logistics and confirm; 3 none;
                    // 4 and 5 delete and logistics; 6 and 7 logistics and service; 8 and 9
                    // logistics, service and delete; any other value delete only. The subclasses
                    // hide or show some of these afterwards.
                    case 1:
                        payButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        logisticsButton.setVisibility(View.VISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        break;
                    case 4:
                    case 5:
                        delButton.setVisibility(View.VISIBLE);
                        logisticsButton.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                    case 7:
                        logisticsButton.setVisibility(View.VISIBLE);
                        serviceButton.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                    case 9:
                        logisticsButton.setVisibility(View.VISIBLE);
                        serviceButton.setVisibility(View.VISIBLE);
                        delButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        delButton.setVisibility(View.VISIBLE);
                        break;
                }

                // Pay opens the web view with order-id and an order-type name picked from the
                // order type. An unknown order type returns without opening anything.
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                        TreeMap<String, String> param = new TreeMap<>();
                        param.put("order-id", order.getOrder_id());
                        if (order.getOrderType() == 2) {
                            param.put("order-type", "activity");
                        } else if (order.getOrderType() == 3) {
                            param.put("order-type", "shop");
                        } else if (order.getOrderType() == 1) {
                            param.put("order-type", "course");
                        } else {
                            return;
                        }
                        intent.putExtra("url", HttpHelper.createGetUrl("/shop-mobile/web-pay/index.html", param));
                        mActivity.startActivity(intent);
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        orderManageAdapter.showCancelDialog(order);
                    }
                });

                refundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, BearOrderRefundActivity.class);
                        // Passing the order as an extra requires OrderListInfo to be Serializable
                        // or Parcelable; the refund screen is started for a CODE_ORDER_REFRESH
                        // result.
                        intent.putExtra("orderListInfo", order);
                        mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
                    }
                });

                delButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        orderManageAdapter.showDelDialog(order);
                    }
                });

                // Service sends service-id and a service-type name. Unlike pay, an unknown order
                // type still opens the page, only without service-type.
                serviceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                        TreeMap<String, String> param = new TreeMap<>();
                        param.put("service-id", order.getOrder_id());
                        if (order.getOrderType() == 2) {
                            param.put("service-type", "activityOrder");
                        } else if (order.getOrderType() == 3) {
                            param.put("service-type", "goodsOrder");
                        } else if (order.getOrderType() == 1) {
                            param.put("service-type", "courseOrder");
                        }
                        intent.putExtra("url", HttpHelper.createGetUrl("/shop-mobile/web-order-list/service.html", param));
                        mActivity.startActivity(intent);
                    }
                });

                // Logistics needs only the order id, whatever the order type.
                logisticsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                        intent.putExtra("title", "查看物流");
                        TreeMap<String, String> param = new TreeMap<>();
                        param.put("order-id", order.getOrder_id());

                        intent.putExtra("url", HttpHelper.createGetUrl("/shop-mobile/web-order-list/logistics.html", param));
                        mActivity.startActivity(intent);
                    }
                });
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        orderManageAdapter.showConfirmDialog(order);
                    }
                });
            }
        }

        /**
         * 课程
         */
        final static class CourseViewHolder extends BaseViewHolder {
            @Override
            public void initView(View convertView) {
                super.initView(convertView);
            }

            public void initData(final OrderListInfo order, OrderManageAdapter orderManageAdapter, OrderCourseInfo orderCourseInfo) {
                super.initData(order, orderManageAdapter);

                // Course cards never show logistics, confirm or delete, whatever the status.
                // Status 2 leaves no button, and status 1 keeps pay and cancel.
                logisticsButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                delButton.setVisibility(View.GONE);
                // The detail may still be loading. Setting the placeholder and an empty title
                // keeps a recycled row from showing another order's image.
                if (orderCourseInfo != null) {
                    ImageCacheUtil.bindImage(mActivity, activeImage, orderCourseInfo.getActivity_pic_url(), "media", R.drawable.lordara_item_bg);
                    activeTitleText.setText(orderCourseInfo.getActivity_name());
                } else {
                    activeImage.setImageResource(R.drawable.lordara_item_bg);
                    activeTitleText.setText("");
                }

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the native order screen with the order id under "ori", asking for
                        // a CODE_ORDER_REFRESH result.
                        Intent intent = new Intent(mActivity, BearOrderInfoActivity.class);
                        intent.putExtra("ori", order.getOrder_id());
                        mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
                    }
                });
            }

        }

        /**
         * 活动
         */
        final static class ActivityViewHolder extends BaseViewHolder {
            @Override
            public void initView(View convertView) {
                super.initView(convertView);
            }

            public void initData(final OrderListInfo order, OrderManageAdapter orderManageAdapter, OutdoorsActiveInfo outdoorsActiveInfo) {
                super.initData(order, orderManageAdapter);
                // Activity cards always show service and hide logistics, confirm, cancel and
                // delete, so pay, shown for status 1, is the only button that still depends on
                // status.
                logisticsButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                serviceButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                delButton.setVisibility(View.GONE);
                if (outdoorsActiveInfo != null) {
                    ImageCacheUtil.bindImage(mActivity, activeImage, outdoorsActiveInfo.getCover_url(), "media", R.drawable.lordara_item_bg);
                    activeTitleText.setText(outdoorsActiveInfo.getTitle());
                } else {
                    activeImage.setImageResource(R.drawable.lordara_item_bg);
                    activeTitleText.setText("");
                }


                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The detail page opens in the web view with the order id and is started
                        // for a CODE_ORDER_REFRESH result, so a result of 1 reloads the list.
                        Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                        intent.putExtra("title", "订单详情");
                        TreeMap<String, String> param = new TreeMap<>();
                        param.put("order-id", order.getOrder_id());

                        intent.putExtra("url", HttpHelper.createGetUrl("/lordara-h5/web-huo-dong-xin-xi-tian-xie/result.html", param));
                        mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
                    }
                });
            }
        }

        /**
         * 商品
         */
        final static class GoodsViewHolder extends BaseViewHolder {
            @Override
            public void initView(View convertView) {
                super.initView(convertView);
            }

            public void initData(final OrderListInfo order, OrderManageAdapter orderManageAdapter, List<OrderGoodsInfo> orderGoodsInfos, int goodsNum) {
                super.initData(order, orderManageAdapter);
                // Only goods cards show the item-count line.
                numText.setVisibility(View.VISIBLE);
                // Statuses 1 to 9 keep the buttons BaseViewHolder chose. Any other status also
                // shows service, so status 10 after a cancel shows delete and service.
                switch (order.getStatus()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        break;
                    default:
                        serviceButton.setVisibility(View.VISIBLE);
                        break;
                }


                if (orderGoodsInfos != null && !orderGoodsInfos.isEmpty()) {
                    String priceStr = "共有" + goodsNum + "件商品";
                    SpannableString spanText = new SpannableString(priceStr);
                    // The red span covers only the count digits, from index 2 after "共有" up to 2
                    // plus the number's length. With goodsNum 12 it covers indices 2 and 3, the
                    // "12".
                    spanText.setSpan(
                            new ForegroundColorSpan(Color.parseColor("#e52510")), 2, 2 + ("" + goodsNum).length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    numText.setText(spanText);
                    // Several items hide the text block and show thumbnails: two items show images
                    // 0, 1 and 3, and three or more show 0, 1, 2 and 3.
                    if (orderGoodsInfos.size() > 1) {
                        orderInfoView.setVisibility(View.GONE);
                        activeImage3.setVisibility(View.VISIBLE);
                        if (orderGoodsInfos.size() == 2) {
                            activeImage1.setVisibility(View.VISIBLE);
                            activeImage2.setVisibility(View.GONE);
                        } else {
                            activeImage1.setVisibility(View.VISIBLE);
                            activeImage2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A single item shows its title and attribute text instead of extra
                        // thumbnails.
                        activeImage1.setVisibility(View.GONE);
                        activeImage2.setVisibility(View.GONE);
                        activeImage3.setVisibility(View.GONE);
                        orderInfoView.setVisibility(View.VISIBLE);

                        activeTitleText.setText(orderGoodsInfos.get(0).getGoodsTitle());
                        subTitleText.setText(orderGoodsInfos.get(0).getAttributeShow());
                    }

                    OrderGoodsInfo orderGoodsInfo;
                    // At most three images are bound, and the loop stops after index 2; items past
                    // the third only add to goodsNum.
                    for (int i = 0; i < orderGoodsInfos.size(); i++) {
                        orderGoodsInfo = orderGoodsInfos.get(i);
                        if (i == 0) {
                            ImageCacheUtil.bindImage(mActivity, activeImage, orderGoodsInfo.getGoodsIconUrl(), "media", R.drawable.lordara_item_bg);
                        } else if (i == 1) {
                            ImageCacheUtil.bindImage(mActivity, activeImage1, orderGoodsInfo.getGoodsIconUrl(), "media", R.drawable.lordara_item_bg);
                        } else if (i == 2) {
                            ImageCacheUtil.bindImage(mActivity, activeImage2, orderGoodsInfo.getGoodsIconUrl(), "media", R.drawable.lordara_item_bg);
                            break;
                        }
                    }
                } else {
                    // No parsed items: every view is reset, so a recycled row shows a blank card
                    // instead of another order's goods.
                    activeImage1.setVisibility(View.GONE);
                    activeImage2.setVisibility(View.GONE);
                    activeImage3.setVisibility(View.GONE);

                    orderInfoView.setVisibility(View.VISIBLE);
                    numText.setText("");
                    activeImage.setImageResource(R.drawable.lordara_item_bg);
                    activeTitleText.setText("");
                    subTitleText.setText("");
                }


                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The goods detail page takes the order id under "id", not "order-id" like
                        // the other pages, and is started for a CODE_ORDER_REFRESH result.
                        Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
                        intent.putExtra("title", "订单详情");
                        TreeMap<String, String> param = new TreeMap<>();
                        param.put("id", order.getOrder_id());

                        intent.putExtra("url", HttpHelper.createGetUrl("/shop-mobile/web-order-list/info.html", param));
                        mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
                    }
                });
            }
        }

    }
}
