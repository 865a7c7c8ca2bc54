/*
 * Loads the current month's flash-sale records page by page, parses each record's JSON content
 * into a SeckillContentBean, and drops records that are switched off, have no sale items, or have
 * already ended. If none remain, it runs the same paged load once for the next month. Otherwise it
 * gathers the sale and goods ids of the earliest-starting record and issues three requests back to
 * back, for sale rules, goods details and stock. Each response fills one shared map, and the
 * response that finds all three maps filled merges them into the records and hands the list to the
 * listener. Both monthly loads share mPage and mMaxPage, so they must not overlap.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.GoodsInfo;
import com.lordara.lordara.bean.GoodsSaleBean;
import com.lordara.lordara.bean.GoodsStockBean;
import com.lordara.lordara.bean.SeckillContentBean;
import com.lordara.lordara.bean.SeckillContentSaleInfoBean;
import com.lordara.lordara.bean.SeckillInfo;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.SeckillGoodsInfoGetListener;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeckillGoodsDataHelper {
    /**
     * Receives the merged list, or null when a request fails or no month has usable records.
     */
    private SeckillGoodsInfoGetListener listener;
    private Activity context;
    /**
     * Holds records from every page loaded so far. After a next-month load it becomes the same
     * list object as mSeckillNextMonthInfoList.
     */
    private List<SeckillInfo> mSeckillInfoList;
    /**
     * One-based page sent by getParams. doInUI increments it, and it is reset to 1 only before the
     * next-month load. getSeckillGoodsInfoList does not reset it, so that load starts from
     * whatever page was reached last.
     */
    private int mPage = 1;
    /**
     * Overwritten by each page's max_page and compared with mPage to decide whether to fetch
     * another page.
     */
    private int mMaxPage;
    /**
     * Rebuilt by each getParams call as "shop_activity_sec_kill_" plus a yyyy-MM month.
     */
    private String title;
    /**
     * Stays null until a next-month page succeeds. In getGoodsData, a non-null value means the
     * next month has already been tried, which stops the fallback from running twice.
     */
    private List<SeckillInfo> mSeckillNextMonthInfoList;

    public SeckillGoodsDataHelper(Activity context) {
        this.context = context;
    }

    public void setListener(SeckillGoodsInfoGetListener listener) {
        this.listener = listener;
    }

    /**
     * Each call fetches one page and then calls itself from doInUI until mPage reaches mMaxPage.
     * With max_page 3, pages 1, 2 and 3 are appended in turn, and getGoodsData runs after page 3.
     */
    public void getSeckillGoodsInfoList() {
        new HttpHelper(context).post(com.lordara.lordara.http.Request.getRequset("/outing/live/record_get"), new AbstractHttpListener() {
            // Left null when the status is neither success nor no-data. doInUI treats that null as
            // failure.
            List<SeckillInfo> list;
            @Override
            public void doInBackground(com.lordara.lordara.http.Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS || status == Constants.STATUS_NO_DATA) {
                    mMaxPage = response.modelFrom(Integer.class, "max_page");
                    list = response.listFrom(SeckillInfo.class, "record_list");
                    // A no-data response ends up as an empty list rather than null, so it counts
                    // as a successful page and paging continues.
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    for (SeckillInfo seckillInfo : list) {
                        try {
                            // If parsing throws, setInfo is skipped. Any record whose info is null
                            // is filtered out later in getGoodsData.
                            seckillInfo.setInfo(new Gson().fromJson(seckillInfo.getContent(), SeckillContentBean.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            @Override
            public void doInUI(com.lordara.lordara.http.Request request, Response response) {
                // The list was filled in doInBackground on the same listener object, so this null
                // check reflects the status read there.
                if (list != null) {
                    if(mSeckillInfoList==null){
                        mSeckillInfoList = new ArrayList<>();
                    }
                    mSeckillInfoList.addAll(list);
                    if (mPage < mMaxPage) {
                        mPage++;
                        getSeckillGoodsInfoList();
                    } else {
                        getGoodsData();
                    }
                } else {
                    // On failure the message is shown and the listener gets null, and no later
                    // step runs.
                    AppUtils.showMsgCenter(context, response.getMsg());
                    listener.onGetSeckillContentBeanList(null);
                }
            }

            @Override
            public TreeMap<String, Object> getParams(com.lordara.lordara.http.Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
//商品列表获取
                title = "shop_activity_sec_kill_" + new SimpleDateFormat("yyyy-MM").format(new Date());
                // The month comes from the device clock at the moment the page is requested. desc
                // is sent as "1" with the current page number.
                params.put("title", title);
                params.put("desc", "1");
                params.put("page", mPage);
                return params;
            }
        });
    }

    /**
     * Uses the same paging as getSeckillGoodsInfoList but keys the request to the following month.
     * It accumulates into a separate list, then hands that list to getGoodsData.
     */
    public void getSeckillNextMonthGoodsInfoList() {
        new HttpHelper(context).post(com.lordara.lordara.http.Request.getRequset("/outing/live/record_get"), new AbstractHttpListener() {
            List<SeckillInfo> list;
            @Override
            public void doInBackground(com.lordara.lordara.http.Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS || status == Constants.STATUS_NO_DATA) {
                    mMaxPage = response.modelFrom(Integer.class, "max_page");
                    list = response.listFrom(SeckillInfo.class, "record_list");
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    for (SeckillInfo seckillInfo : list) {
                        try {
                            seckillInfo.setInfo(new Gson().fromJson(seckillInfo.getContent(), SeckillContentBean.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            @Override
            public void doInUI(com.lordara.lordara.http.Request request, Response response) {
                if (list != null) {
                    if(mSeckillNextMonthInfoList==null){
                        mSeckillNextMonthInfoList = new ArrayList<>();
                    }
                    mSeckillNextMonthInfoList.addAll(list);
                    if (mPage < mMaxPage) {
                        mPage++;
                        getSeckillNextMonthGoodsInfoList();
                    } else {
                        // After this assignment, getGoodsData filters and sorts the next-month
                        // records in place, because both fields now point at one list. If that
                        // list ends up empty, mSeckillNextMonthInfoList is already non-null, so
                        // the listener gets null instead of another retry.
                        mSeckillInfoList = mSeckillNextMonthInfoList;
                        getGoodsData();
                    }
                } else {
                    AppUtils.showMsgCenter(context, response.getMsg());
                    listener.onGetSeckillContentBeanList(null);
                }
            }

            @Override
            public TreeMap<String, Object> getParams(com.lordara.lordara.http.Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
//商品列表获取
                try {
                    // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. December advances
                    // the year, and moth%12+1 then turns 12 into 1 and 5 into 6. Single digits are
                    // zero-padded, so the title ends in year-06 for June.
                    int year = Calendar.getInstance().get(Calendar.YEAR);
                    int moth = Calendar.getInstance().get(Calendar.MONTH)+1;
                    if(moth==12){
                        year++;
                    }
                    moth = moth%12+1;
                    String nextDateStr = year+"-"+(moth<10?"0":"")+moth;
                    title = "shop_activity_sec_kill_" + nextDateStr;
                }catch (Exception e){
                    e.printStackTrace();
                }

                params.put("title", title);
                params.put("desc", "1");
                params.put("page", mPage);
                return params;
            }
        });
    }

    /**
     * Sorts the records by start_time, removes unusable ones, and then either falls back to the
     * next month or requests details for the first remaining record.
     */
    private void getGoodsData() {
        Collections.sort(mSeckillInfoList, new Comparator<SeckillInfo>() {
            @Override
            public int compare(SeckillInfo lhs, SeckillInfo rhs) {
                boolean lhsEmpty = lhs == null || lhs.getInfo() == null;
                boolean rhsEmpty = rhs == null || rhs.getInfo() == null;
                if (lhsEmpty || rhsEmpty) {
                    // Two records without info compare equal, and a record without info sorts
                    // before one that has it.
                    return lhsEmpty == rhsEmpty ? 0 : (lhsEmpty ? -1 : 1);
                }
                // Start times are compared explicitly in ascending order, so index 0 ends up as
                // the earliest-starting record.
                return lhs.getInfo().getStart_time() > rhs.getInfo().getStart_time() ? 1 : lhs.getInfo().getStart_time() < rhs.getInfo().getStart_time() ? -1 : 0;
            }
        });
        // A record is dropped if it has no info, is_on is 0, sale_array is null or empty, or
        // end_time has passed. i-- re-examines the element that shifts into slot i after a
        // removal.
        for (int i = 0; i < mSeckillInfoList.size(); i++) {
            SeckillInfo seckillInfo = mSeckillInfoList.get(i);
            // end_time is in seconds. Multiplying by 1000L gives milliseconds as a long, so 1700
            // becomes 1,700,000 ms before it is compared with currentTimeMillis.
            if(seckillInfo.getInfo()==null||seckillInfo.getInfo().getIs_on() == 0 || mSeckillInfoList.get(i).getInfo().getSale_array() == null || mSeckillInfoList.get(i).getInfo().getSale_array().isEmpty()|| seckillInfo.getInfo().getEnd_time() * 1000L < System.currentTimeMillis()){
                mSeckillInfoList.remove(i);
                i--;
            }
        }
        if(mSeckillInfoList.isEmpty()){//本月没有秒杀商品
            if(mSeckillNextMonthInfoList==null){//请求下月的
                // The current-month load left mPage at its last page, so it must start again from
                // page 1.
                mPage = 1;
                getSeckillNextMonthGoodsInfoList();
            }else {
                listener.onGetSeckillContentBeanList(null);
            }
        }else {
            // The contains checks remove duplicate ids. Sale items (s1,g1) and (s1,g2) give
            // saleIds [s1] and goodsIds [g1,g2]. Only the first record's items are read here.
            List<String> saleIds = new ArrayList<>();
            List<String> goodsIds = new ArrayList<>();
            for (SeckillContentSaleInfoBean contentSaleInfoBean : mSeckillInfoList.get(0).getInfo().getSale_array()) {
                if (!saleIds.contains(contentSaleInfoBean.getSale_id()))
                    saleIds.add(contentSaleInfoBean.getSale_id());
                if (!goodsIds.contains(contentSaleInfoBean.getGoods_id()))
                    goodsIds.add(contentSaleInfoBean.getGoods_id());
            }

            // With no sale ids, the sale map is set at once and no request is made, so only the
            // goods and stock responses trigger the merge.
            getSaleInfoList(saleIds);

            // Goods details and stock are requested with the same id list. Both maps are keyed by
            // goods_id for the merge.
            getGoodsList(goodsIds);
            getGoodsStockList(goodsIds);
        }
    }

    /**
     * Each map stays null until its request returns status 1 or 2. If one fails, the merge does
     * not run and the listener gets null.
     */
    private HashMap<String, GoodsSaleBean> goodsGoodsSaleBeanMap;
    /**
     * Maps goods_id to the GoodsInfo built from goods_list. A later duplicate id replaces an
     * earlier one.
     */
    private HashMap<String, GoodsInfo> goodsInfoMap;
    /**
     * Maps goods_id to all of that goods' stock entries, so the merge can pick the cheapest entry.
     */
    private HashMap<String, ArrayList<GoodsStockBean>> goodsStockMap;

    /**
     * Called after each of the three responses. A failed one ends the load with null; otherwise
     * this does nothing until the sale, goods and stock maps are all non-null.
     */
    private void callBackSeckillGoodsData(Response response) {
        // Any status other than success or no-data makes the listener receive null, even if the
        // other maps are already filled.
        if (response.getSuccess() != Constants.STATUS_SUCCESS && response.success != Constants.STATUS_NO_DATA) {
            listener.onGetSeckillContentBeanList(null);
        } else if (goodsGoodsSaleBeanMap != null && goodsStockMap != null && goodsInfoMap != null) {
            ArrayList<SeckillContentBean> seckillContentBeanArrayList = new ArrayList<>();
            for (SeckillInfo seckillInfo : mSeckillInfoList) {
                SeckillContentBean seckillContentBean = seckillInfo.getInfo();
                seckillContentBeanArrayList.add(seckillContentBean);
                // This loop covers every remaining record's sale items, not just the first
                // record's. Items whose goods_id was not among the first record's ids find no
                // goods or stock entry and are left without goods info.
                for (SeckillContentSaleInfoBean contentSaleInfoBean : seckillContentBean.getSale_array()) {
                    GoodsInfo goodsInfo = goodsInfoMap.get(contentSaleInfoBean.getGoods_id());
                    GoodsSaleBean goodsSaleBean = goodsGoodsSaleBeanMap.get(contentSaleInfoBean.getSale_id());
                    ArrayList<GoodsStockBean> goodsStockBeanArrayList = goodsStockMap.get(contentSaleInfoBean.getGoods_id());
                    if (goodsInfo != null && goodsStockBeanArrayList != null) {
                        // Each item gets its own copy, since items sharing goods may have
                        // different sale rules.
                        goodsInfo = new Gson().fromJson(new Gson().toJson(goodsInfo), GoodsInfo.class);
                        GoodsStockBean goodsStockBean = null;
                        // The first entry seeds the minimum, and a later entry replaces it only if
                        // strictly cheaper. Prices 9.9, 5.0 and 5.0 select the first 5.0.
                        for (GoodsStockBean goodsStockBeanTem : goodsStockBeanArrayList) {
                            if (goodsStockBean == null) {
                                goodsStockBean = goodsStockBeanTem;
                                continue;
                            }
                            if (goodsStockBeanTem.getPrice() < goodsStockBean.getPrice()) {
                                goodsStockBean = goodsStockBeanTem;
                            }
                        }
                        if (goodsStockBean != null) {
                            goodsInfo.setGoodsPrice(goodsStockBean.getPrice());
                        }

                        // A missing sale rule, type 1, or any type other than 3 or 4 leaves the
                        // sale price unset.
                        if (goodsSaleBean != null && goodsSaleBean.getType() != 1) {
                            if (goodsSaleBean.getType() == 3) {//折扣
                                try {
                                    // The discount factor x is parsed from the parameters JSON and
                                    // multiplied into the lowest stock price, so 20.0 with x 0.8
                                    // gives 16.0. If parsing fails, the sale price stays unset.
                                    goodsInfo.setGoodsSalePrice(goodsInfo.getGoodsPrice() * JSONUtil.getFloat(new JSONObject(goodsSaleBean.getParameters()), "x"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (goodsSaleBean.getType() == 4) {
                                try {
                                    // For type 4, x is used directly as the sale price, whatever
                                    // the stock price is.
                                    goodsInfo.setGoodsSalePrice(JSONUtil.getFloat(new JSONObject(goodsSaleBean.getParameters()), "x"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        contentSaleInfoBean.setGoodsInfo(goodsInfo);
                    }
                }

            }
            // Clearing the maps makes a later load wait for its own three responses instead of
            // merging stale ones.
            goodsGoodsSaleBeanMap = null;
            goodsInfoMap = null;
            goodsStockMap = null;
            // The list holds the info of every remaining record, in ascending start_time order.
            listener.onGetSeckillContentBeanList(seckillContentBeanArrayList);
        }
    }

    private void getSaleInfoList(final List<String> saleIds) {
        if (saleIds.isEmpty()) {
            goodsGoodsSaleBeanMap = new HashMap<>();
        } else {
            new HttpHelper(context).post(Request.getRequset("/outing_store/sale_sys/list"), new AbstractHttpListener() {

                @Override
                public void doInUI(Request request, Response response) {
                    callBackSeckillGoodsData(response);
                }

                @Override
                public void doInBackground(Request request, Response response) {
                    // The map is built on the background callback and assigned whole. doInUI then
                    // calls the merge, which checks whether the other two maps have arrived. A
                    // duplicate sale id keeps the last entry.
                    if (response.getSuccess() == Constants.STATUS_SUCCESS || response.success == Constants.STATUS_NO_DATA) {
                        List<GoodsSaleBean> goodsSaleBeanArrayList = response.listFrom(GoodsSaleBean.class, "sale_list");
                        HashMap<String, GoodsSaleBean> saleMap = new HashMap<>();
                        if (goodsSaleBeanArrayList == null) {
                            goodsSaleBeanArrayList = new ArrayList<GoodsSaleBean>();
                        }
                        for (GoodsSaleBean goodsSaleBean : goodsSaleBeanArrayList) {
                            saleMap.put(goodsSaleBean.getId(), goodsSaleBean);
                        }
                        goodsGoodsSaleBeanMap = saleMap;
                    }
                }


                @Override
                public TreeMap<String, Object> getParams(Request request) {
                    TreeMap<String, Object> params = new TreeMap<>();
                    // Ids are joined into one comma-separated string for the sale_ids parameter.
                    params.put("sale_ids", StringUtils.listToString(saleIds, ","));
                    return params;
                }
            });
        }

    }

    private void getGoodsList(final List<String> goodsIds) {
        new HttpHelper(context).post(Request.getRequset("/outing_store/goods_sys/goods_detail"), new AbstractHttpListener() {

            @Override
            public void doInUI(Request request, Response response) {
                callBackSeckillGoodsData(response);
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS || response.success == Constants.STATUS_NO_DATA) {
                    HashMap<String, GoodsInfo> infoMap = new HashMap<>();
                    JSONArray jsonArray = JSONUtil.getJSONArray(response.jSON(), "goods_list");
                    // If goods_list is missing, the empty map is still assigned, so this response
                    // counts as arrived for the merge.
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = jsonArray.getJSONObject(i);

                                GoodsInfo goodsInfo = new GoodsInfo();
                                String goods_id = JSONUtil.getString(jsonObject, "goods_id");
                                JSONObject attrObj = JSONUtil.getJSONObject(jsonObject, "attribute_dict");
                                String title = JSONUtil.getString(attrObj, "9");
                                String sub_title = JSONUtil.getString(attrObj, "10");
                                String picStr = JSONUtil.getString(attrObj, "1");

                                goodsInfo.setGoods_id(goods_id);
                                goodsInfo.setGoodsTitle(title);
                                goodsInfo.setGoodsSubTitle(sub_title);
                                // The picture attribute may hold several comma-separated values,
                                // and only the first is kept. For example, "a,b" becomes "a", and
                                // an empty value becomes "".
                                goodsInfo.setGoodsIconUrl(TextUtils.isEmpty(picStr) ? "" : picStr.split(",")[0]);

                                infoMap.put(goods_id, goodsInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                    goodsInfoMap = infoMap;
                }
            }


            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                // The same comma-joined goods ids as getGoodsList, so the stock map covers the
                // same goods.
                params.put("goods_ids", StringUtils.listToString(goodsIds, ","));
                return params;
            }
        });
    }

    private void getGoodsStockList(final List<String> goodsIds) {
        new HttpHelper(context).post(Request.getRequset("/outing_store/goods_sys/goods_stock_list"), new AbstractHttpListener() {

            @Override
            public void doInUI(Request request, Response response) {
                callBackSeckillGoodsData(response);
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS || response.success == Constants.STATUS_NO_DATA) {
                    // Groups stock entries by goods_id, so one goods can map to several entries
                    // with different prices.
                    HashMap<String, ArrayList<GoodsStockBean>> stockMap = new HashMap<>();
                    JSONArray jsonArray = JSONUtil.getJSONArray(response.jSON(), "goods_stock_list");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            GoodsStockBean goodsStockBean;
                            JSONObject jsonObject;
                            try {
                                goodsStockBean = new GoodsStockBean();
                                jsonObject = jsonArray.getJSONObject(i);
                                String goods_id = JSONUtil.getString(jsonObject, "goods_id");
                                JSONObject attrObj = JSONUtil.getJSONObject(jsonObject, "attribute_dict");

                                goodsStockBean.setGoods_id(goods_id);
                                goodsStockBean.setAttribute_dict(attrObj.toString());
                                goodsStockBean.setIs_del(JSONUtil.getInt(jsonObject, "is_del"));
                                goodsStockBean.setNum(JSONUtil.getInt(jsonObject, "num"));
                                goodsStockBean.setPicture(JSONUtil.getString(jsonObject, "picture"));
                                goodsStockBean.setSpecification(JSONUtil.getString(jsonObject, "specification"));
                                goodsStockBean.setPrice(JSONUtil.getFloat(jsonObject, "price"));
                                // Gets or creates the list for this goods_id, and each entry is
                                // appended in response order.
                                ArrayList<GoodsStockBean> goodsStockBeanArrayList = stockMap.get(goods_id);
                                if (goodsStockBeanArrayList == null) {
                                    goodsStockBeanArrayList = new ArrayList<>();
                                    stockMap.put(goods_id, goodsStockBeanArrayList);
                                }
                                goodsStockBeanArrayList.add(goodsStockBean);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                    // Assigned even when goods_stock_list is missing, so the merge does not wait
                    // for this response.
                    goodsStockMap = stockMap;
                }
            }


            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("goods_ids", StringUtils.listToString(goodsIds, ","));
                return params;
            }
        });
    }

}
