/*
 * Shows one tab of the user's collected items as a pull-to-refresh list that can load more pages.
 * getCollectList fetches a page of CollectInfo entries, each holding only a type and an id. The
 * fragment sorts the ids it has not seen yet by type and sends one detail request per kind: users,
 * OutdoorsInfo, youji, OutdoorsActiveInfo, knots with their apply videos, and live records. Each
 * answer fills a lookup map inside CollectAdapter and redraws, and the adapter picks a row layout
 * from the item type and shows placeholders until a row's details arrive. EventBus events keep the
 * list and the held youji current, and onActivityCreated must build the adapter before onResume
 * reads it.
 */
package com.lordara.lordara.ui.collect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CollectInfo;
import com.lordara.lordara.bean.KnotApplyVideoInfo;
import com.lordara.lordara.bean.KnotInfo;
import com.lordara.lordara.bean.OutdoorsActiveInfo;
import com.lordara.lordara.bean.OutdoorsActiveLiveInfo;
import com.lordara.lordara.bean.OutdoorsActivityLiveVideoData;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.bean.YoujiImageInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.CollectListGetListener;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.OutdoorsActiveListGetListener;
import com.lordara.lordara.listener.OutdoorsListGetListener;
import com.lordara.lordara.listener.UsersGetListener;
import com.lordara.lordara.listener.YoujiListGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.knot.KnotApplyInfoActivity;
import com.lordara.lordara.ui.knot.KnotWebViewActivity;
import com.lordara.lordara.ui.outdoors.OutdoorsActiveInfoActivity;
import com.lordara.lordara.ui.outdoors.OutdoorsActiveLiveActivity;
import com.lordara.lordara.ui.outdoors.OutdoorsInfoActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.ui.youji.YoujiInfoActivity;
import com.lordara.lordara.utils.StringUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance shows the collect type chosen by its "type" argument, and 0 stands for the tab
 * that accepts every type. The adapter holds all fetched details, so the fragment only decides
 * which ids still need a request.
 */
public class CollectChildFragment extends BaseFragment {

    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private CollectAdapter mAdapter;
    /**
     * Collect type of this tab, read from the arguments. The value 0 keeps the caller's cache
     * policy and accepts every collect event, while any other value matches only events of that
     * type.
     */
    private int type;
    /**
     * Page size sent with every collect list request, not a page index.
     */
    private int pageNum = 20;
    /**
     * Knot details keyed as knot_ plus the knot id, filled from every knot list answer. They are
     * kept across pages so later pages can resolve knots without another request.
     */
    private HashMap<String, KnotInfo> knotInfoHashMap = new HashMap<String, KnotInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments returns null for a fragment created without arguments, so this fragment
        // must always be given a bundle holding "type".
        type = bundle.getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so collect and youji events that arrive
        // while the fragment is only stopped still update the list.
        EventBus.getDefault().register(this);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter already exists here because onActivityCreated runs before onResume. An empty
        // adapter means nothing has loaded yet, and a filled one is only redrawn so that details
        // fetched while paused appear.
        if (mAdapter.getCount() == 0) {
            showLoading();
            // Posting defers the first request to a later turn of the main looper, after onResume
            // has returned and the loading view is shown.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The first load runs with an empty cursor, which getCollectList treats as
                    // page one.
                    getCollectList("", pageNum, CachePolicy.POLICY_ON_NET_ERROR);
                }
            });
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        // Links the list to its pull frame; mListView comes from mPullFrame, so the frame must be
        // found first.
        mListView.setRefreshFrame(mPullFrame);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Turns load more back on, since an earlier page with no data may have switched it
                // off, and then reloads page one without the cache.
                mListView.setDoMoreEnable(true);
                getCollectList("", pageNum, CachePolicy.POLICY_NOCACHE);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mListView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The id of the last row is the cursor. When the list is empty it is an empty
                // string, and the request restarts at page one.
                getCollectList(mAdapter.getLastId(), pageNum, CachePolicy.POLICY_NOCACHE);
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);
        // Starts with no list. The first non-empty page assigns one, and getLastId returns an
        // empty string while the list is null.
        mAdapter = new CollectAdapter(mActivity, null);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Fetches one page of CollectInfo after lastId, where an empty lastId means the first page. It
     * updates the list, footer and status views, then queues detail requests only for ids that no
     * map holds yet.
     */
    private void getCollectList(final String lastId, int pageNum, CachePolicy cachePolicy) {
        // Every per-type tab reads the cached lists, whatever policy the caller passed, and goes to
        // the network only while nothing is cached.
        if (type != 0) {
            cachePolicy = CachePolicy.POLICY_CACHE_ELSE_NET;
        }
        // The login token, this tab's type, the cursor and the page size go with the list request,
        // and the listener below handles its answer.
        new ModelGetHelper(mActivity).getCollectList(cachePolicy, loginUser.tk, type, lastId, pageNum, new CollectListGetListener() {
            @Override
            public void onGetCollectInfos(List<CollectInfo> CollectInfos) {
                // Every answer ends the pull refresh and the loading view, whether it brings rows,
                // no rows or an error.
                mPullFrame.refreshComplete();
                hideLoading();
                // A null list marks a failed request and an empty one an exhausted list. Each case
                // then splits again on whether this was the first page.
                if (CollectInfos != null) {
                    if (!CollectInfos.isEmpty()) {
                        List<String> youjiIds = new ArrayList<String>();
                        List<String> userIds = new ArrayList<String>();
                        List<String> outdoorsIds = new ArrayList<String>();
                        List<String> outdoorsActiveIds = new ArrayList<String>();
                        List<String> knotIds = new ArrayList<String>();
                        // knot_{knotId}
                        // knot-applyvideo_{knotId}_{videoId}
                        // knot-livevideo_{knotId}_{liveId}
                        List<String> knotVideoIds = new ArrayList<String>();
                        List<String> knotVideoUserIds = new ArrayList<String>();
                        // Each batch list is checked with contains before adding, so an id
                        // collected twice on one page is requested once, and ids already in an
                        // adapter map are skipped. Ids of types 1 to 5 must be decimal integers,
                        // because Integer.valueOf parses them into SparseArray keys.
                        for (CollectInfo CollectInfo : CollectInfos) {
                            // This local type is the item's own type and hides the tab's type
                            // field inside the loop.
                            int type = CollectInfo.getType();
                            if (type == 1) {// 1-用户 2-外出 3-游记 4-外出动态 5-直播 6-绳结  7-knot-applyvideo_  8-knot-livevideo
                                if (!userIds.contains(CollectInfo.getId()) && mAdapter.getUserSparseArray().get(Integer.valueOf(CollectInfo.getId())) == null) {
                                    userIds.add(CollectInfo.getId());
                                }
                            } else if (type == 2) {// 1-用户 2-外出 3-游记 4-外出动态 5-直播 6-绳结 7-knot-applyvideo_ 8-knot-livevideo
                                if (!outdoorsIds.contains(CollectInfo.getId()) && mAdapter.getOutdoorsInfoSparseArray().get(Integer.valueOf(CollectInfo.getId())) == null) {
                                    outdoorsIds.add(CollectInfo.getId());
                                }
                            } else if (type == 3) {// 1-用户 2-外出 3-游记 4-外出动态 5-直播 6-绳结 7-knot-applyvideo_ 8-knot-livevideo
                                if (!youjiIds.contains(CollectInfo.getId()) && mAdapter.getYoujiSparseArray().get(Integer.valueOf(CollectInfo.getId())) == null) {
                                    youjiIds.add(CollectInfo.getId());
                                }
                            } else if (type == 4 || type == 5) {// 1-用户 2-外出 3-游记 4-外出动态 5-直播 6-绳结 7-knot-applyvideo_ 8-knot-livevideo
                                // Types 4 and 5 share one detail request and one map. They are
                                // told apart only when a row is clicked.
                                if (!outdoorsActiveIds.contains(CollectInfo.getId()) && mAdapter.getOutdoorsActiveInfoSparseArray().get(Integer.valueOf(CollectInfo.getId())) == null) {
                                    outdoorsActiveIds.add(CollectInfo.getId());
                                }
                            } else if (type == 6) {// 1-用户 2-外出 3-游记 4-外出动态 5-直播 6-绳结 7-knot-applyvideo_ 8-knot-livevideo
                                // A knot the fragment already holds from an earlier answer is
                                // copied into the adapter at once instead of being requested
                                // again.
                                if (!knotIds.contains(CollectInfo.getId()) && mAdapter.getKnotInfoHashMap().get(CollectInfo.getId()) == null) {
                                    if (knotInfoHashMap.get(CollectInfo.getId()) == null) {
                                        knotIds.add(CollectInfo.getId());
                                    } else {
                                        // This puts the knot straight into the adapter's map,
                                        // which getView reads for type 6 rows.
                                        mAdapter.getKnotInfoHashMap().put(CollectInfo.getId(), knotInfoHashMap.get(CollectInfo.getId()));
                                    }
                                }
                            } else if (type == 7) {// 1-用户 2-外出 3-游记 4-外出动态 5-直播 6-绳结 7-knot-applyvideo_ 8-knot-livevideo
                                if (!knotVideoIds.contains(CollectInfo.getId()) && mAdapter.getKnotApplyVideoInfoHashMap().get(CollectInfo.getId()) == null) {
                                    if (knotInfoHashMap.get(CollectInfo.getId()) == null) {
                                        knotVideoIds.add(CollectInfo.getId());
                                    } else {
                                        // The id splits into knot id and apply video id. For
                                        // example, knot-applyvideo_7_30 gives knot 7 and video 30,
                                        // and the video is then searched among the apply videos of
                                        // knot_7. The id must hold both parts, or index 1 throws.
                                        String knotIdStr = CollectInfo.getId().replace("knot-applyvideo_", "").split("_")[0];
                                        String knotVideoIdStr = CollectInfo.getId().replace("knot-applyvideo_", "").split("_")[1];
                                        KnotInfo knotInfo = knotInfoHashMap.get("knot_" + knotIdStr);
                                        if (knotInfo != null) {
                                            // Only the first apply video with a matching id is
                                            // stored. No match leaves the row on its placeholder.
                                            for (int j = 0; j < knotInfo.getApply_videos().size(); j++) {
                                                if (TextUtils.equals(knotVideoIdStr, knotInfo.getApply_videos().get(j).getId())) {
                                                    mAdapter.getKnotApplyVideoInfoHashMap().put(CollectInfo.getId(), knotInfo.getApply_videos().get(j));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (type == 8) {// 1-用户 2-外出 3-游记 4-外出动态 5-直播 6-绳结 7-knot-applyvideo_ 8-knot-livevideo
                                if (!knotVideoUserIds.contains(CollectInfo.getId()) && mAdapter.getKnotApplyVideoInfoHashMap().get(CollectInfo.getId()) == null) {
                                    knotVideoUserIds.add(CollectInfo.getId());
                                }
                            }
                        }
                        // A first page replaces the adapter's list with the answer itself, and
                        // later pages append to it, so rows keep their server order across loads.
                        if (TextUtils.isEmpty(lastId)) {
                            mAdapter.list = CollectInfos;
                        } else {
                            mAdapter.list.addAll(CollectInfos);
                        }
                        // Load more is armed again and the footer finished before the redraw, so
                        // the new rows appear with placeholders while their details load.
                        mListView.setDoMoreEnable(true);
                        mListView.doneMore();
                        mAdapter.notifyDataSetChanged();
                        // Details already held are kept, so a refresh asks only for new items and
                        // each answer adds its entries to those held.
                        if (youjiIds != null && !youjiIds.isEmpty()) {
                            // All detail requests below go out in parallel, and each one redraws
                            // on its own answer, in whatever order they finish.
                            getYouji(lastId, youjiIds, CachePolicy.POLICY_ON_NET_ERROR);
                        }
                        if (userIds != null && !userIds.isEmpty()) {
                            getUsers(lastId, userIds);
                        }
                        if (outdoorsIds != null && !outdoorsIds.isEmpty()) {
                            getOutdoorsList(lastId, outdoorsIds, CachePolicy.POLICY_ON_NET_ERROR);
                        }
                        if (outdoorsActiveIds != null && !outdoorsActiveIds.isEmpty()) {
                            getOutdoorsActiveList(lastId, outdoorsActiveIds, CachePolicy.POLICY_ON_NET_ERROR);
                        }
                        // Knots and knot apply videos share one request because both are read from
                        // the same knot list file.
                        if (!knotIds.isEmpty() || !knotVideoIds.isEmpty()) {
                            getKnotList(knotIds, knotVideoIds);
                        }
                        if (!knotVideoUserIds.isEmpty()) {
                            // Live records are requested only for type 8 ids.
                            getLiveList(knotVideoUserIds);
                        }
                    } else {
                        // An empty first page shows the empty view only when no rows remain from
                        // before. An empty later page only tells the footer that there is no more
                        // data.
                        if (TextUtils.isEmpty(lastId)) {
                            if (mAdapter.getCount() == 0) {
                                showEmpty();
                            }
                        } else {
                            mListView.doneNoData();
                        }
                    }
                } else {
                    // A failed first page keeps any rows already shown and shows the error view
                    // only when the list is empty. A failed later page marks only the footer.
                    if (TextUtils.isEmpty(lastId)) {
                        if (mAdapter.getCount() == 0) {
                            showError();
                        }
                    } else {
                        mListView.doneError();
                    }
                }

            }
        });
    }

    /**
     * Requests user details for the given ids, then merges them into the adapter's user map and
     * redraws. A null answer leaves the map as it was, because addUserData skips null.
     */
    private void getUsers(final String lastId, List<String> userIds) {
        new ModelGetHelper(mActivity).getUsers(userIds, loginUser.tk, new UsersGetListener() {
            @Override
            public void onGetUsers(List<User> users) {
                mAdapter.addUserData(users);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Merges OutdoorsInfo details into the adapter map, keyed by their numeric id. A null answer
     * changes nothing.
     */
    private void getOutdoorsList(final String lastId, List<String> outdoorsIds, CachePolicy cachePolicy) {
        new ModelGetHelper(mActivity).getOutdoorsList(outdoorsIds, loginUser.tk, new OutdoorsListGetListener() {
            @Override
            public void onGetOutdoorsInfos(List<OutdoorsInfo> outdoorsInfos) {
                if (outdoorsInfos != null) {
                    mAdapter.addOutdoorsInfoData(outdoorsInfos);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Merges OutdoorsActiveInfo details for collect types 4 and 5 into one adapter map, keyed by
     * numeric id. A null answer changes nothing.
     */
    private void getOutdoorsActiveList(final String lastId, List<String> outdoorsActiveIds, CachePolicy cachePolicy) {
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
     * Merges youji details into the adapter map, keyed by the numeric youji id. A null answer
     * changes nothing.
     */
    private void getYouji(final String lastId, List<String> youji_ids, CachePolicy cachePolicy) {
        new ModelGetHelper(mActivity).getYoujiList(youji_ids, loginUser.tk, new YoujiListGetListener() {
            @Override
            public void onGetYoujiList(List<Youji> youjiList) {
                if (youjiList != null) {
                    mAdapter.addYoujiData(youjiList);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Downloads the whole knot list file and picks out the requested entries. knotInfoIds hold
     * keys like knot_7, and knotVideoIds hold keys like knot-applyvideo_7_30.
     */
    private void getKnotList(final List<String> knotInfoIds, final List<String> knotVideoIds) {
        // With POLICY_ON_NET_ERROR the file is requested from the network first, and the cache
        // policy decides the fallback when that request fails.
        new HttpHelper(mActivity).get(Request.getRequset("/lordara-h5/common-assets/data/knot_list.json"), CachePolicy.POLICY_ON_NET_ERROR, new AbstractHttpListener() {

            // Filled by doInBackground with every knot in the file, keyed as knot_ plus the id.
            // This field hides the fragment's map of the same name, so the fragment's map is
            // reached through CollectChildFragment.this.
            private HashMap<String, KnotInfo> knotInfoHashMap = new HashMap<String, KnotInfo>();

            @Override
            public void doInUI(Request request, Response response) {

                // doInUI reads the map that doInBackground filled. An empty map means the file was
                // missing, empty or unparsable, and then no adapter map changes.
                if (!knotInfoHashMap.isEmpty()) {
                    // Every knot from the file is kept in the fragment for later pages, not just
                    // the requested ones.
                    CollectChildFragment.this.knotInfoHashMap.putAll(knotInfoHashMap);
                    HashMap<String, KnotInfo> knotInfoHashMapTem = new HashMap<String, KnotInfo>();
                    if (!knotInfoIds.isEmpty()) {
                        KnotInfo knotInfo = null;
                        for (int i = 0; i < knotInfoIds.size(); i++) {
                            // Only requested keys are copied into the adapter, so knots that
                            // appear in no collected row stay out of its map.
                            knotInfo = knotInfoHashMap.get(knotInfoIds.get(i));
                            if (knotInfo != null) {
                                knotInfoHashMapTem.put(knotInfoIds.get(i), knotInfo);
                            }
                        }

                        // Merged with putAll, so knots the adapter already held stay and entries
                        // with the same key are replaced.
                        mAdapter.addKnotInfoHashMap(knotInfoHashMapTem);
                    }
                    HashMap<String, KnotApplyVideoInfo> knotApplyVideoInfoHashMapTem = new HashMap<String, KnotApplyVideoInfo>();
                    if (!knotVideoIds.isEmpty()) {
                        String knotIdStr;
                        String knotVideoIdStr;
                        String[] keys;
                        KnotInfo knotInfo = null;
                        for (int i = 0; i < knotVideoIds.size(); i++) {
                            // For knot-applyvideo_7_30, removing the prefix and splitting gives 7
                            // and 30. Ids without a second part are skipped here, not thrown on.
                            keys = knotVideoIds.get(i).replace("knot-applyvideo_", "").split("_");
                            knotIdStr = keys[0];
                            if (keys.length > 1) {
                                knotVideoIdStr = keys[1];
                                knotInfo = knotInfoHashMap.get("knot_" + knotIdStr);
                                if (knotInfo != null) {
                                    for (int j = 0; j < knotInfo.getApply_videos().size(); j++) {
                                        if (TextUtils.equals(knotVideoIdStr, knotInfo.getApply_videos().get(j).getId())) {
                                            knotApplyVideoInfoHashMapTem.put(knotVideoIds.get(i), knotInfo.getApply_videos().get(j));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Ids with no matching knot or video get no entry and keep their
                        // placeholder rows.
                        mAdapter.addKnotApplyVideoInfoHashMap(knotApplyVideoInfoHashMapTem);
                    }
                    // One redraw covers both the knot and the apply video updates.
                    mAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void doInBackground(Request request, Response response) {
                String result = response.result;
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = null;
                    // A parse failure only prints the stack trace and leaves jsonObject null, so
                    // no knots are added and doInUI changes nothing.
                    try {
                        jsonObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        // The knot_list array of the parsed object is read as a list of KnotInfo.
                        List<KnotInfo> list = response.listFrom(KnotInfo.class, jsonObject, "knot_list");
                        KnotInfo knotInfo = null;
                        for (int i = 0; i < list.size(); i++) {
                            knotInfo = list.get(i);
                            // Keys get the knot_ prefix so they match the ids of type 6 collect
                            // rows and the knot part of apply video ids.
                            knotInfoHashMap.put(("knot_" + knotInfo.getId()), knotInfo);
                        }
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // The knot file is fetched with no query parameters.
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                return params;
            }
        });
    }

    /**
     * Fetches live records for knot live video ids such as knot-livevideo_12_345. The part 345 is
     * the live id that is sent to the server and used to match each record back to its row.
     */
    private void getLiveList(final List<String> knotVideoUserIds) {
        new HttpHelper(mActivity).post(Request.getRequset("/outing/live/record_get"), CachePolicy.POLICY_ON_NET_ERROR, new AbstractHttpListener() {

            // Records keyed by their own id, which is compared with the live id part of each
            // collect id in doInUI.
            HashMap<String, OutdoorsActiveLiveInfo> outdoorsActiveLiveInfoHashMap = new HashMap<String, OutdoorsActiveLiveInfo>();

            @Override
            public void doInBackground(Request request, Response response) {
                super.doInBackground(request, response);
                // Only successful answers are parsed. A missing record_list becomes an empty list,
                // so the loop simply does nothing.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    List<OutdoorsActiveLiveInfo> list = response.listFrom(OutdoorsActiveLiveInfo.class, "record_list");
                    if (list == null) {
                        list = new ArrayList<OutdoorsActiveLiveInfo>();
                    }
                    OutdoorsActivityLiveVideoData outdoorsActivityLiveVideoData = null;
                    for (OutdoorsActiveLiveInfo outdoorsActiveLiveInfo : list) {
                        // Each record's content string is parsed by Gson into
                        // OutdoorsActivityLiveVideoData and stored back as the record's info,
                        // which getView casts to read the cover and text.
                        outdoorsActivityLiveVideoData = new Gson().fromJson(outdoorsActiveLiveInfo.getContent(), OutdoorsActivityLiveVideoData.class);
                        outdoorsActiveLiveInfo.setInfo(outdoorsActivityLiveVideoData);

                        outdoorsActiveLiveInfoHashMap.put(outdoorsActiveLiveInfo.getId(), outdoorsActiveLiveInfo);
                    }


                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    HashMap<String, OutdoorsActiveLiveInfo> outdoorsActiveLiveInfoHashMapTem = new HashMap<String, OutdoorsActiveLiveInfo>();

                    String knotVideoIdStr;
                    String[] keys;
                    OutdoorsActiveLiveInfo outdoorsActiveLiveInfo = null;
                    // Each collect id is matched to its record through the live id. For
                    // knot-livevideo_12_345, the record with id 345 is stored under the full
                    // collect id, which is the key getView uses.
                    for (int i = 0; i < knotVideoUserIds.size(); i++) {
                        keys = knotVideoUserIds.get(i).replace("knot-livevideo_", "").split("_");
                        String s = keys[0];
                        if (keys.length > 1) {
                            knotVideoIdStr = keys[1];
                            outdoorsActiveLiveInfo = outdoorsActiveLiveInfoHashMap.get(knotVideoIdStr);
                            if (outdoorsActiveLiveInfo != null) {
                                outdoorsActiveLiveInfoHashMapTem.put(knotVideoUserIds.get(i), outdoorsActiveLiveInfo);
                            }
                        }
                    }

                    // The matches are merged into the adapter even when none were found, and the
                    // list is redrawn.
                    mAdapter.addOutdoorsActiveLiveInfoHashMap(outdoorsActiveLiveInfoHashMapTem);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // Builds live_ids from the second part of each id. For example,
                // knot-livevideo_12_345 and knot-livevideo_12_346 send 345 and 346, joined by
                // StringUtils.listToString with a comma.
                ArrayList<String> ids = new ArrayList<String>();
                String knotVideoIdStr;
                String[] keys;
                for (int i = 0; i < knotVideoUserIds.size(); i++) {
                    keys = knotVideoUserIds.get(i).replace("knot-livevideo_", "").split("_");
                    String s = keys[0];
                    if (keys.length > 1) {
                        knotVideoIdStr = keys[1];
                        ids.add(knotVideoIdStr);
                    }
                }
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                // The token comes from the fragment's logged-in user, like every other request
                // here.
                params.put("token", loginUser.tk);
                params.put("live_ids", StringUtils.listToString(ids, ","));
                params.put("desc", "1");
                params.put("page", "1");
                return params;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        // The loading, error and empty views are placed over the pull frame.
        return mPullFrame;
    }

    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying from the error view shows loading, turns load more back on and reloads
                // the first page from the network only.
                showLoading();
                mListView.setDoMoreEnable(true);
                getCollectList("", pageNum, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying from the empty view reloads the first page from the network only, in
                // the same way as the error view.
                showLoading();
                mListView.setDoMoreEnable(true);
                getCollectList("", pageNum, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 24 reloads the first page from the network.
        // Other codes and results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 24:
                    getCollectList("", pageNum, CachePolicy.POLICY_NET_ONLY);
                    break;
            }
        }

    }

    /**
     * 收藏改变
     */
    public void onEventMainThread(AppBusEvent.CollectEvent event) {
        //1-用户 2-外出 3-游记 4-外出动态 5-直播 6-绳结
        if (type == 0 || type == event.getCollectInfo().getType()) {
            //操作类型(1-收藏 2-取消收藏
            if (event.getChangType() == 1) {
                // A new collect goes to the top of the list. A removal uses List.remove(Object),
                // so it depends on CollectInfo equality to find the row.
                mAdapter.list.add(0, event.getCollectInfo());
            } else {
                mAdapter.list.remove(event.getCollectInfo());
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 游记改变
     */
    public void onEventMainThread(AppBusEvent.YouJiEvent event) {
        //1-用户 2-外出 3-游记 4-外出动态 5-直播 6-绳结
        if ((type == 0 || type == 3) && event.getType() == 0) {
            // Only a youji this list already holds is replaced, so edits to other youji are
            // ignored. The id is parsed to an integer to match the SparseArray keys.
            Youji youji = mAdapter.getYoujiSparseArray().get(Integer.valueOf(event.getYouji().id));
            if (youji != null) {
                mAdapter.getYoujiSparseArray().put(Integer.valueOf(event.getYouji().id), event.getYouji());
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Adapter over the CollectInfo rows plus one detail map per kind of item, where numeric ids
     * key SparseArrays and string ids key HashMaps. The maps only grow through the add methods, so
     * details survive refreshes and paging.
     */
    static class CollectAdapter extends SimpleBaseAdapter<CollectInfo> {

        /**
         * Each row shows its collect date. getTime is passed to Date(long), so it is read as
         * milliseconds since the epoch.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

        SparseArray<User> userSparseArray = new SparseArray<User>();
        SparseArray<Youji> youjiSparseArray = new SparseArray<Youji>();
        SparseArray<OutdoorsInfo> outdoorsInfoSparseArray = new SparseArray<OutdoorsInfo>();
        SparseArray<OutdoorsActiveInfo> outdoorsActiveInfoSparseArray = new SparseArray<OutdoorsActiveInfo>();
        /**
         * These three maps are keyed by full collect id strings such as knot_7,
         * knot-applyvideo_7_30 or knot-livevideo_12_345.
         */
        HashMap<String, KnotInfo> knotInfoHashMap = new HashMap<String, KnotInfo>();
        HashMap<String, KnotApplyVideoInfo> knotApplyVideoInfoHashMap = new HashMap<String, KnotApplyVideoInfo>();
        HashMap<String, OutdoorsActiveLiveInfo> outdoorsActiveLiveInfoHashMap = new HashMap<String, OutdoorsActiveLiveInfo>();

        public CollectAdapter(Activity context, List<CollectInfo> list) {
            super(context, list);
        }

        /**
         * Cursor for the next page: the id of the last row, or an empty string when there are no
         * rows, which makes getCollectList treat the load as a first page.
         */
        public String getLastId() {
            return list != null && !list.isEmpty() ? list.get(list.size() - 1).getId() : "";
        }

        public void clearUserData() {
            userSparseArray.clear();
        }

        public void addUserData(List<User> userList) {
            if (userList != null) {
                for (User user : userList) {
                    // Users are keyed by their ui field, which must equal the numeric collect id
                    // for rows to find them.
                    userSparseArray.put(user.ui, user);
                }
            }
        }

        public void clearYoujiData() {
            youjiSparseArray.clear();
        }

        public void addYoujiData(List<Youji> youjiList) {
            if (youjiList != null) {
                for (Youji youji : youjiList) {
                    // youji.id is parsed to an integer key, so a non-numeric id throws
                    // NumberFormatException.
                    youjiSparseArray.put(Integer.valueOf(youji.id), youji);
                }
            }
        }

        public void clearOutdoorsInfoData() {
            outdoorsInfoSparseArray.clear();
        }

        public void addOutdoorsInfoData(List<OutdoorsInfo> outdoorsInfoList) {
            if (outdoorsInfoList != null) {
                for (OutdoorsInfo outdoorsInfo : outdoorsInfoList) {
                    // Keyed by the parsed OutdoorsInfo id, which getView compares with the collect
                    // id of type 2 rows.
                    outdoorsInfoSparseArray.put(Integer.valueOf(outdoorsInfo.getId()), outdoorsInfo);
                }
            }
        }

        public void clearOutdoorsActiveInfoData() {
            outdoorsActiveInfoSparseArray.clear();
        }

        public void addOutdoorsActiveInfoData(List<OutdoorsActiveInfo> outdoorsActiveInfoList) {
            if (outdoorsActiveInfoList != null) {
                for (OutdoorsActiveInfo outdoorsActiveInfo : outdoorsActiveInfoList) {
                    // One map serves both type 4 and type 5 rows, keyed by the parsed id.
                    outdoorsActiveInfoSparseArray.put(Integer.valueOf(outdoorsActiveInfo.getId()), outdoorsActiveInfo);
                }
            }
        }

        /**
         * The getters hand out the live maps. getCollectList reads them to skip held ids and
         * writes into them directly, and the youji event handler updates entries in place.
         */
        public SparseArray<User> getUserSparseArray() {
            return userSparseArray;
        }

        public SparseArray<Youji> getYoujiSparseArray() {
            return youjiSparseArray;
        }

        public SparseArray<OutdoorsInfo> getOutdoorsInfoSparseArray() {
            return outdoorsInfoSparseArray;
        }

        public SparseArray<OutdoorsActiveInfo> getOutdoorsActiveInfoSparseArray() {
            return outdoorsActiveInfoSparseArray;
        }

        /**
         * putAll replaces entries that have the same key, so a later answer overrides an earlier
         * one.
         */
        public void addKnotApplyVideoInfoHashMap(HashMap<String, KnotApplyVideoInfo> knotApplyVideoInfoHashMap) {
            this.knotApplyVideoInfoHashMap.putAll(knotApplyVideoInfoHashMap);
        }

        public void addKnotInfoHashMap(HashMap<String, KnotInfo> knotInfoHashMap) {
            this.knotInfoHashMap.putAll(knotInfoHashMap);
        }

        public void addOutdoorsActiveLiveInfoHashMap(HashMap<String, OutdoorsActiveLiveInfo> outdoorsActiveLiveInfoHashMap) {
            this.outdoorsActiveLiveInfoHashMap.putAll(outdoorsActiveLiveInfoHashMap);
        }

        public HashMap<String, KnotApplyVideoInfo> getKnotApplyVideoInfoHashMap() {
            return knotApplyVideoInfoHashMap;
        }

        public HashMap<String, OutdoorsActiveLiveInfo> getOutdoorsActiveLiveInfoHashMap() {
            return outdoorsActiveLiveInfoHashMap;
        }

        public HashMap<String, KnotInfo> getKnotInfoHashMap() {
            return knotInfoHashMap;
        }

        @Override
        public int getViewTypeCount() {
            // One view type for each collect type from 1 to 8.
            return 8;
        }

        @Override
        public int getItemViewType(int position) {
            CollectInfo collectInfo = list.get(position);
            // Collect types 1 to 8 become view types 0 to 7; for example, a type 6 knot row is
            // view type 5. Types must stay within that range to fit getViewTypeCount.
            return (collectInfo.getType() - 1);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final CollectInfo collectInfo = list.get(position);
            int itemType = getItemViewType(position);
            ViewHolder holder;
            // ListView recycles a row only within the same view type, so a holder's type-specific
            // views always match the layout it was built with.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (itemType) {
                    case 0:
                        // Only user rows get a sex icon, and only youji rows get a head image and
                        // username. Other holders leave those fields null, so each case below
                        // touches only its own views.
                        convertView = inflater.inflate(R.layout.item_user_collect, null);
                        holder.sexImage = (ImageView) convertView.findViewById(R.id.user_sex_iv);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.item_outdoors_collect, null);
                        holder.subTitleText = (TextView) convertView.findViewById(R.id.title_sub_text);
                        break;
                    case 2:
                        convertView = inflater.inflate(R.layout.item_youji_collect, null);
                        holder.headImage = (ImageView) convertView.findViewById(R.id.head_image);
                        holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
                        break;
                    case 3:
                        convertView = inflater.inflate(R.layout.item_outdoors_collect, null);
                        holder.subTitleText = (TextView) convertView.findViewById(R.id.title_sub_text);
                        break;
                    case 4:
                        convertView = inflater.inflate(R.layout.item_outdoors_collect, null);
                        holder.subTitleText = (TextView) convertView.findViewById(R.id.title_sub_text);
                        break;
                    case 5:
                        convertView = inflater.inflate(R.layout.item_outdoors_collect, null);
                        holder.subTitleText = (TextView) convertView.findViewById(R.id.title_sub_text);
                        break;
                    case 6:
                        convertView = inflater.inflate(R.layout.item_outdoors_collect, null);
                        holder.subTitleText = (TextView) convertView.findViewById(R.id.title_sub_text);
                        break;
                    case 7:
                        convertView = inflater.inflate(R.layout.item_outdoors_collect, null);
                        holder.subTitleText = (TextView) convertView.findViewById(R.id.title_sub_text);
                        break;
                }
                // These four views are looked up in every layout, so every item layout must
                // contain item_layout, item_image, title_text and time_text.
                holder.itemView = convertView.findViewById(R.id.item_layout);
                holder.imageImage = (ImageView) convertView.findViewById(R.id.item_image);
                holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
                holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The date is set before the per-type binding and is shown even while details are
            // missing.
            holder.timeText.setText(sdf.format(new Date(collectInfo.getTime())));
            // Clearing the click listener first stops a recycled row from opening the previous
            // item while its own details are still missing.
            holder.itemView.setOnClickListener(null);
            switch (itemType) {
                case 0:
                    // The collect id is parsed to find the user. Until getUsers answers, the else
                    // branch resets the recycled views to placeholders.
                    final User user = userSparseArray.get(Integer.valueOf(collectInfo.getId()));
                    if (user != null) {
                        holder.titleText.setText(UserUtil.getUserName(user));
                        holder.sexImage.setImageResource(UserUtil.getUserSexBlackIcoRes(user));
                        // The small avatar loads with the default user icon shown until it arrives
                        // or when it fails.
                        ImageCacheUtil.bindImage(mActivity, holder.imageImage, UserUtil.getIu(user), UserUtil.getSamallIuType(user), R.drawable.collect_user_ico);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mActivity, UserInfoActivity.class);
                                intent.putExtra("ui", user.ui);
                                mActivity.startActivity(intent);
                            }
                        });
                    } else {
                        holder.imageImage.setImageResource(R.drawable.collect_user_ico);
                        holder.sexImage.setImageResource(0);
                        holder.titleText.setText("");
                    }
                    break;
                case 1:
                    final OutdoorsInfo outdoorsInfo = outdoorsInfoSparseArray.get(Integer.valueOf(collectInfo.getId()));
                    if (outdoorsInfo != null) {
                        // The line image loads into the thumbnail, with the item background as the
                        // default.
                        ImageCacheUtil.bindImage(mActivity, holder.imageImage, outdoorsInfo.getLine_img(), "media", R.drawable.lordara_item_bg);
                        holder.titleText.setText(outdoorsInfo.getTitle());
                        holder.subTitleText.setText(outdoorsInfo.getSub_title());
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mActivity, OutdoorsInfoActivity.class);
                                intent.putExtra("outdoorsInfo", outdoorsInfo);
                                mActivity.startActivity(intent);
                            }
                        });
                    } else {
                        holder.imageImage.setImageResource(R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.subTitleText.setText("");
                    }
                    break;
                case 2:
                    final Youji youji = youjiSparseArray.get(Integer.valueOf(collectInfo.getId()));
                    if (youji != null) {
                        // Layout type 3 keeps its images as a JSON array in content, and the first
                        // image becomes the thumbnail. Every other layout uses cover_image.
                        switch (youji.layout_type) {
                            case 3:
                                // A hand-built ParameterizedType describes
                                // ArrayList<YoujiImageInfo>, so Gson can parse the generic list.
                                Type type = new ParameterizedType() {
                                    public Type getRawType() {
                                        return ArrayList.class;
                                    }

                                    public Type getOwnerType() {
                                        return null;
                                    }

                                    public Type[] getActualTypeArguments() {
                                        Type[] type = {YoujiImageInfo.class};
                                        return type;
                                    }
                                };
                                ArrayList<YoujiImageInfo> youjiImageInfos = null;
                                try {
                                    youjiImageInfos = new Gson().fromJson(youji.content, type);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Bad JSON and null content both end in an empty list, which shows
                                // the placeholder image.
                                if (youjiImageInfos == null) {
                                    youjiImageInfos = new ArrayList<YoujiImageInfo>();
                                }
                                if (youjiImageInfos.size() > 0) {
                                    ImageCacheUtil.bindImage(mActivity, holder.imageImage, youjiImageInfos.get(0).getImage_url(), "auto", R.drawable.lordara_item_bg);
                                } else {
                                    holder.imageImage.setImageResource(R.drawable.lordara_item_bg);
                                }
                                break;
                            default:
                                ImageCacheUtil.bindImage(mActivity, holder.imageImage, youji.cover_image, "auto", R.drawable.lordara_item_bg);
                                break;
                        }
                        holder.titleText.setText(youji.title);
                        // A platform of SMS or none hides the author's head image and name, and
                        // any other platform shows them. Both branches set visibility because the
                        // view may be recycled.
                        if (TextUtils.equals("SMS", youji.platform) || TextUtils.isEmpty(youji.platform)) {
                            holder.headImage.setVisibility(View.GONE);
                            holder.usernameText.setVisibility(View.GONE);
                        } else {
                            holder.headImage.setVisibility(View.VISIBLE);
                            holder.usernameText.setVisibility(View.VISIBLE);
                            ImageCacheUtil.bindImage(mActivity, holder.headImage, youji.icon_url);
                            holder.usernameText.setText(youji.create_user);
                        }
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mActivity, YoujiInfoActivity.class);
                                intent.putExtra("youji", youji);
                                mActivity.startActivity(intent);
                            }
                        });
                    } else {
                        holder.imageImage.setImageResource(R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.headImage.setImageResource(R.drawable.user_head_default);
                        holder.usernameText.setText("");
                    }
                    break;
                case 3:
                case 4:
                    final OutdoorsActiveInfo outdoorsActiveInfo = outdoorsActiveInfoSparseArray.get(Integer.valueOf(collectInfo.getId()));
                    if (outdoorsActiveInfo != null) {
                        // Types 4 and 5 bind the same cover, title and subtitle, because both read
                        // OutdoorsActiveInfo.
                        ImageCacheUtil.bindImage(mActivity, holder.imageImage, outdoorsActiveInfo.getCover_url(), "media", R.drawable.lordara_item_bg);
                        holder.titleText.setText(outdoorsActiveInfo.getTitle());
                        holder.subTitleText.setText(outdoorsActiveInfo.getSub_title());
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = null;
                                // Type 4 opens the info screen and type 5 the live screen, and
                                // both get the same OutdoorsActiveInfo extra.
                                if (collectInfo.getType() == 4) {
                                    intent = new Intent(mActivity, OutdoorsActiveInfoActivity.class);
                                } else {
                                    intent = new Intent(mActivity, OutdoorsActiveLiveActivity.class);
                                }
                                intent.putExtra("outdoorsActiveInfo", outdoorsActiveInfo);
                                mActivity.startActivity(intent);
                            }
                        });
                    } else {
                        holder.imageImage.setImageResource(R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.subTitleText.setText("");
                    }
                    break;
                case 5:
                    final KnotInfo knotInfo = knotInfoHashMap.get(collectInfo.getId());
                    if (knotInfo != null) {
                        // A held knot must have a main video, because its picture and description
                        // are read from it directly.
                        ImageCacheUtil.bindImage(mActivity, holder.imageImage, knotInfo.getMain_video().getPic(), "media", R.drawable.lordara_item_bg);
                        holder.titleText.setText(knotInfo.getTitle());
                        holder.subTitleText.setText(knotInfo.getMain_video().getDesc());
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The knot page opens in a web view whose URL is built from the
                                // page path with knot_id as a query parameter. The title and share
                                // flag are fixed extras.
                                Intent intent = new Intent(mActivity, KnotWebViewActivity.class);
                                intent.putExtra("title", "绳结");
                                intent.putExtra("share", false);
                                TreeMap<String, Object> param = new TreeMap<String, Object>();
                                param.put("knot_id", knotInfo.getId());
                                intent.putExtra("url", HttpHelper.createGetUrl("/lordara-h5/web-knot-info/index.html", param));
                                mActivity.startActivity(intent);
                            }
                        });
                    } else {
                        holder.imageImage.setImageResource(R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.subTitleText.setText("");
                    }
                    break;
                case 6:
                    final KnotApplyVideoInfo knotApplyVideoInfo = knotApplyVideoInfoHashMap.get(collectInfo.getId());
                    if (knotApplyVideoInfo != null) {
                        // An apply video row has no title. Its picture and description fill the
                        // thumbnail and subtitle.
                        ImageCacheUtil.bindImage(mActivity, holder.imageImage, knotApplyVideoInfo.getPic(), "media", R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.subTitleText.setText(knotApplyVideoInfo.getDesc());
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mActivity, KnotApplyInfoActivity.class);
                                intent.putExtra("type", 0);
                                // The knot id is the first part after the prefix, so
                                // knot-applyvideo_7_30 passes 7. The video itself goes along as
                                // JSON, with type 0.
                                intent.putExtra("knotId", collectInfo.getId().replace("knot-applyvideo_", "").split("_")[0]);
                                intent.putExtra("jsonStr", new Gson().toJson(knotApplyVideoInfo));
                                mActivity.startActivity(intent);
                            }
                        });
                    } else {
                        holder.imageImage.setImageResource(R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.subTitleText.setText("");
                    }
                    break;
                case 7:
                    final OutdoorsActiveLiveInfo outdoorsActiveLiveInfo = outdoorsActiveLiveInfoHashMap.get(collectInfo.getId());
                    // A record whose content did not parse has no info and falls back to the
                    // placeholder.
                    if (outdoorsActiveLiveInfo != null && outdoorsActiveLiveInfo.getInfo() != null) {
                        // The cast holds because getLiveList stores an
                        // OutdoorsActivityLiveVideoData as each record's info.
                        ImageCacheUtil.bindImage(mActivity, holder.imageImage, ((OutdoorsActivityLiveVideoData) outdoorsActiveLiveInfo.getInfo()).getVideoInfo().getCoverImage(), "media", R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.subTitleText.setText(((OutdoorsActivityLiveVideoData) outdoorsActiveLiveInfo.getInfo()).getText());
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mActivity, KnotApplyInfoActivity.class);
                                intent.putExtra("type", 1);
                                // The knot id is taken from the live id string in the same way,
                                // and the live record goes as JSON with type 1.
                                intent.putExtra("knotId", collectInfo.getId().replace("knot-livevideo_", "").split("_")[0]);
                                intent.putExtra("jsonStr", new Gson().toJson(outdoorsActiveLiveInfo));
                                mActivity.startActivity(intent);
                            }
                        });
                    } else {
                        holder.imageImage.setImageResource(R.drawable.lordara_item_bg);
                        holder.titleText.setText("");
                        holder.subTitleText.setText("");
                    }
                    break;
            }
            // Every row, with or without details, offers to cancel the collect on a long press.
            // Returning true keeps the press from also firing a click.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogImpl.getInstance().showDialog(mActivity, null, "取消收藏", new DialogCallBack() {
                        @Override
                        public void onClick(int what) {
                            // Only the positive button acts, and any other button does nothing.
                            switch (what) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    doUnCollect(collectInfo);
                                    break;
                            }
                        }
                    });
                    return true;
                }
            });
            return convertView;
        }

        private void doUnCollect(CollectInfo collectInfo) {
            // Sends change type 2 with the token from the stored login, since this static adapter
            // cannot reach the fragment's user. The row itself is not removed here.
            new ModelGetHelper(mActivity).doChangeCollect(SharePrefUtil.getInstance().getLoginUser().tk, collectInfo.getType(), collectInfo.getId(), 2);
        }

        /**
         * One holder per row view, and the fields a layout lacks stay null.
         */
        static class ViewHolder {
            View itemView;
            ImageView imageImage;
            ImageView sexImage;
            ImageView headImage;
            TextView titleText;
            TextView subTitleText;
            TextView timeText;
            TextView usernameText;
        }

    }

    protected ImageButton leftButton;
    protected CheckedTextView rightButton;


}
