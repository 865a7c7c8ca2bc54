/*
 * Loads app model objects cache-first from ModelCacheUtil, falls back to POST requests for
 * whatever is missing, and writes each fetched object back into that cache. The batch getters scan
 * the cache on a shared executor, post the cached hits to the listener, then post a second
 * runnable that starts the network request for the missing ids, so one call can reach its listener
 * twice. The favourites methods layer on one core getCollectList, which reads up to eight per-type
 * cached lists or downloads all eight at once; the paging and status-check variants post-process
 * its result. doChangeCollect changes a favourite on the server, then updates the matching
 * per-type cache and announces the change on EventBus.
 */
package com.lordara.lordara.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.NetTask;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.XNet;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CollectInfo;
import com.lordara.lordara.bean.CollectStateInfo;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.bean.LeaderInfoBean;
import com.lordara.lordara.bean.OutdoorsActiveInfo;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.listener.CheckCollectListener;
import com.lordara.lordara.listener.CollectListGetListener;
import com.lordara.lordara.listener.LeaderCheckInfoGetListener;
import com.lordara.lordara.listener.LeaderCheckInfosGetListener;
import com.lordara.lordara.listener.LeaderGetListener;
import com.lordara.lordara.listener.OutdoorsActiveListGetListener;
import com.lordara.lordara.listener.OutdoorsListGetListener;
import com.lordara.lordara.listener.UserGetListener;
import com.lordara.lordara.listener.UsersGetListener;
import com.lordara.lordara.listener.YoujiListGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Each instance binds one Activity and one Handler. Every public method uses that pair, so
 * listener callbacks land on the handler's thread, except where a cache hit is answered directly
 * on the caller's thread.
 */
public class ModelGetHelper {

    /**
     * Target for every deferred listener callback and for the runnables that start network
     * requests. Which thread that is depends on the constructor used.
     */
    private Handler handler;
    /**
     * Passed to HttpHelper, NetTask and AppUtils.showMsgCenter, so it must stay valid while
     * requests are still pending.
     */
    private Activity context;

    /**
     * Static, so all ModelGetHelper instances share one cached thread pool. It creates threads on
     * demand and reuses idle ones for the cache scans.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /** Newest first by time; null entries go last. Every favourites list is sorted with it. */
    private static final Comparator<CollectInfo> NEWEST_FIRST = new Comparator<CollectInfo>() {
        @Override
        public int compare(CollectInfo lhs, CollectInfo rhs) {
            // Null handling before any getTime call: lhs null with rhs set returns 1, so the null
            // sorts after; both null compare equal.
            if (lhs == null || rhs == null) {
                return lhs == rhs ? 0 : (lhs == null ? 1 : -1);
            }
            // The arguments are reversed to get descending order: lhs time 100 and rhs time 200
            // gives Double.compare(200, 100) = 1, so the entry with time 200 comes first.
            return Double.compare(rhs.getTime(), lhs.getTime());
        }
    };

    /**
     * Callbacks run on whatever thread the supplied handler's looper belongs to. Pass a
     * main-thread handler if listeners touch views.
     */
    public ModelGetHelper(Activity context, Handler handler) {
        this.handler = handler;
        this.context = context;
    }

    public ModelGetHelper(Activity context) {
        this.context = context;
        // Binding the handler to the activity's main looper makes every posted callback run on the
        // UI thread.
        handler = new Handler(this.context.getMainLooper());
    }

    /**
     * 根据一组用户ID获取用户信息
     *
     * @param uis      用户ID列表
     * @param listener 回调接口
     */
    public void getUsers(final List<String> uis, final String token, final UsersGetListener listener) {
        // The cache reads run on a shared background executor, off the calling
        // thread. An empty uis list produces no callback at all.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                // userlist collects the cache hits. temUserIds collects the ids that still have to
                // be fetched.
                final ArrayList<User> userlist = new ArrayList<>();
                List<String> temUserIds = new ArrayList<String>();

                // A null uis list throws here on the executor thread, and the listener never hears
                // about it.
                for (String uid : uis) {
                    User user = ModelCacheUtil.getInstance().getUser(uid);
                    if (user != null) {
                        userlist.add(user);
                    } else {
                        // The contains check drops duplicate ids before they reach the request.
                        // Duplicates that hit the cache are not dropped, so a repeated cached id
                        // appears twice in userlist.
                        if (!temUserIds.contains(uid)) {
                            temUserIds.add(uid);
                        }
                    }
                }

                // Cached users go out in their own callback before any network work starts. A
                // mixed request therefore calls onGetUsers once with the cached part and later
                // once with the fetched part.
                if (!userlist.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGetUsers(userlist);
                        }
                    });
                }

                if (!temUserIds.isEmpty()) {
                    // The HTTP request is started from the handler thread, not the executor, so
                    // HttpHelper is always created on that thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            HttpHelper httpHelper = new HttpHelper(context);
                            httpHelper.post(Request.getRequset("/users/batch/"), new AbstractHttpListener() {
                                // This field shadows the outer userlist. It holds only the users
                                // returned by the server, filled in doInBackground and read in
                                // doInUI.
                                ArrayList<User> userlist = new ArrayList<>();

                                @Override
                                public void doInUI(Request request, Response response) {
                                    // On a non-success status nothing is delivered, so the caller
                                    // gets only the cached part, or no callback at all if nothing
                                    // was cached.
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        listener.onGetUsers(userlist);
                                    }
                                }

                                @Override
                                public void doInBackground(Request request, Response response) {
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        // Users are read from the "results" array of the response.
                                        List<User> list = response.listFrom(User.class, "results");
                                        for (int i = 0; i < list.size(); i++) {
                                            User user = list.get(i);
                                            userlist.add(user);
                                            // Saving each fetched user means a later call for the
                                            // same id is served from the cache without a request.
                                            ModelCacheUtil.getInstance().saveUser(user);
                                        }
                                    }
                                }

                                @Override
                                public TreeMap<String, Object> getParams(Request request) {
                                    TreeMap<String, Object> params = new TreeMap<>();
                                    params.put("token", token);
                                    // Only the ids that missed the cache are sent, combined by
                                    // StringUtils.listToString with a comma separator. The list is
                                    // complete by now because getParams runs after the scan loop
                                    // has finished.
                                    params.put("uis", StringUtils.listToString(temUserIds, ","));
                                    return params;
                                }
                            });
                        }
                    });

                }

            }
        });

    }

    /**
     * 获取单个用户信息
     *
     * @param ui       用户ID
     * @param listener 回调接口
     */
    public void getUser(String ui, String token, final UserGetListener listener) {
        // The cache lookup runs synchronously on the caller's thread, unlike the batch getters,
        // which use EXECUTOR.
        User user = ModelCacheUtil.getInstance().getUser(ui);
        if (user != null) {
            // On the main thread a cache hit is answered synchronously, before getUser returns.
            // From any other thread it is posted to the handler.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onGetUser(user);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetUser(user);
                    }
                });
            }
            return;
        }

        // Cache miss: the request is started from the handler thread, with the single id passed as
        // uis to the same batch endpoint that getUsers uses.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new XNet(HttpHelper.SERVER + "/users/batch/")
                        .addParam("token", token)
                        .addParam("uis", ui)
                        .doPost(new NetTask(context) {
                            // Carries the parsed user from doInBackground to doInUI. It stays null
                            // if the call fails or returns no results.
                            User user;

                            @Override
                            public void doInUI(Response response, Integer transfer) {
                                // Both a success status and a parsed user are required, so an
                                // empty "results" array produces no callback.
                                if (response.getSuccess() == Constants.STATUS_SUCCESS && user != null) {
                                    // The listener receives user.clone() rather than the instance
                                    // handed to saveUser.
                                    listener.onGetUser(user.clone());
                                }
                            }

                            @Override
                            public void doInBackground(Response response) {
                                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                    List<User> list = response.listFrom(User.class, "results");
                                    if (list != null && list.size() > 0) {
                                        user = list.get(0);
                                        // Only the first result is kept and cached, since exactly
                                        // one id was requested.
                                        ModelCacheUtil.getInstance().saveUser(user);
                                    }
                                }
                            }

                            @Override
                            public void onError(Response response) {
                                // Errors run the same two steps with transfer -1. Both check the
                                // success status, so an error response delivers nothing unless it
                                // reports STATUS_SUCCESS.
                                doInBackground(response);
                                doInUI(response, -1);
                            }
                        });
            }
        });

    }

    public void getLeaderInfo(String ui, final String token, final LeaderGetListener listener) {
        // A cache hit is answered synchronously on the caller's thread, whatever that thread is.
        // There is no looper check here, unlike getUser.
        LeaderInfoBean leaderInfoBean = ModelCacheUtil.getInstance().getLeader(ui);
        if (leaderInfoBean != null) {
            listener.onGetleaderInfo(leaderInfoBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The leader id is sent as leader_id, with the token, to the leader lookup
                    // endpoint.
                    new XNet(HttpHelper.SERVER + "/bearcamp/leader/get")
                            .addParam("token", token)
                            .addParam("leader_id", ui)
                            .doPost(new NetTask(context) {
                                // Holds the parsed bean between doInBackground and doInUI.
                                LeaderInfoBean leaderInfoBean;

                                @Override
                                public void doInUI(Response response, Integer transfer) {
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        // The listener gets a clone, not the instance that was
                                        // saved to the cache.
                                        listener.onGetleaderInfo(leaderInfoBean.clone());
                                    }
                                }

                                @Override
                                public void doInBackground(Response response) {
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        // The model is parsed from the "leader_info" object and
                                        // cached right away, before doInUI runs.
                                        leaderInfoBean = response.modelFrom(LeaderInfoBean.class, "leader_info");
                                        ModelCacheUtil.getInstance().saveLeaderInfo(leaderInfoBean);
                                    }
                                }

                                @Override
                                public void onError(Response response) {
                                    // Same error routing as getUser: the success checks decide
                                    // whether anything reaches the listener.
                                    doInBackground(response);
                                    doInUI(response, -1);
                                }
                            });
                }
            });

        }

    }

    public void getLeaderCheckInfo(String ui, final String token, final LeaderCheckInfoGetListener listener) {
        // The cache is checked on the caller's thread. A hit is delivered synchronously at the
        // next line.
        LeaderCheckBean leaderCheckBean = ModelCacheUtil.getInstance().getLeaderCheckBean(ui);
        if (leaderCheckBean != null) {
            listener.onGetleaderCheckInfo(leaderCheckBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HttpHelper httpHelper = new HttpHelper(context);
                    httpHelper.post(Request.getRequset("/bearcamp/leader/check"), new AbstractHttpListener() {
                        // Starts null. If the "check_result" array is empty, it stays null and a
                        // successful response hands null to the listener.
                        LeaderCheckBean leaderCheckBean = null;

                        @Override
                        public void doInUI(Request request, Response response) {
                            if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                listener.onGetleaderCheckInfo(leaderCheckBean);
                            }
                        }

                        @Override
                        public void doInBackground(Request request, Response response) {
                            if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                List<LeaderCheckBean> list = response.listFrom(LeaderCheckBean.class, "check_result");
                                // Each iteration overwrites leaderCheckBean, so only the last
                                // element of "check_result" reaches the listener. Every element is
                                // still stored.
                                for (int i = 0; i < list.size(); i++) {
                                    LeaderCheckBean leaderCheckBeanTem = list.get(i);
                                    leaderCheckBean = leaderCheckBeanTem;
                                    ModelCacheUtil.getInstance().saveUser(leaderCheckBeanTem);
                                }
                            }
                        }

                        @Override
                        public TreeMap<String, Object> getParams(Request request) {
                            TreeMap<String, Object> params = new TreeMap<>();
                            params.put("token", token);
                            // A single id goes out as leader_ids, next to the token.
                            params.put("leader_ids", ui);
                            return params;
                        }
                    });
                }
            });


        }

    }

    /**
     * Same cache-then-network split as getUsers, but the missing ids are sent in batches and the
     * listener can be called several times.
     */
    public void getLeaderCheckBeans(final List<String> uis, final String token, final LeaderCheckInfosGetListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Cache hits and still-missing ids are kept apart, as in getUsers, with duplicates
                // removed only from the missing list.
                final ArrayList<LeaderCheckBean> leaderCheckBeanArrayList = new ArrayList<>();
                List<String> temUserIds = new ArrayList<String>();

                for (String uid : uis) {
                    LeaderCheckBean leaderCheckBean = ModelCacheUtil.getInstance().getLeaderCheckBean(uid);
                    if (leaderCheckBean != null) {
                        leaderCheckBeanArrayList.add(leaderCheckBean);
                    } else {
                        if (!temUserIds.contains(uid)) {
                            temUserIds.add(uid);
                        }
                    }
                }

                // Cached beans are delivered first in one callback of their own.
                if (!leaderCheckBeanArrayList.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGetleaderCheckInfos(leaderCheckBeanArrayList);
                        }
                    });
                }

                if (!temUserIds.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The batch count rounds up: 45 missing ids gives (45 + 19) / 20 = 3
                            // batches.
                            for (int i = 0; i < (temUserIds.size() + 19) / 20; i++) {
                                // Batch bounds for 45 ids are [0,20), [20,40) and [40,45). The end
                                // index is clamped to the list size. Each sublist is a view of
                                // temUserIds, which is no longer modified after the scan.
                                List<String> userIds = temUserIds.subList(i * 20, (i + 1) * 20 > temUserIds.size() ? temUserIds.size() : (i + 1) * 20);
                                HttpHelper httpHelper = new HttpHelper(context);
                                // Each batch gets its own request and listener instance, so
                                // onGetleaderCheckInfos fires once per successful batch, in
                                // whatever order the responses finish.
                                httpHelper.post(Request.getRequset("/bearcamp/leader/check"), new AbstractHttpListener() {
                                    // This per-request list shadows the outer one and holds only
                                    // this batch's results.
                                    ArrayList<LeaderCheckBean> leaderCheckBeanArrayList = new ArrayList<LeaderCheckBean>();

                                    @Override
                                    public void doInUI(Request request, Response response) {
                                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                            listener.onGetleaderCheckInfos(leaderCheckBeanArrayList);
                                        }
                                    }

                                    @Override
                                    public void doInBackground(Request request, Response response) {
                                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                            // Results come from "check_result", the same key that
                                            // getLeaderCheckInfo reads.
                                            List<LeaderCheckBean> list = response.listFrom(LeaderCheckBean.class, "check_result");
                                            for (int i = 0; i < list.size(); i++) {
                                                LeaderCheckBean leaderCheckBean = list.get(i);
                                                leaderCheckBeanArrayList.add(leaderCheckBean);
                                                ModelCacheUtil.getInstance().saveUser(leaderCheckBean);
                                            }
                                        }
                                    }

                                    @Override
                                    public TreeMap<String, Object> getParams(Request request) {
                                        TreeMap<String, Object> params = new TreeMap<>();
                                        // Gson serialises the batch as a JSON array of strings,
                                        // for example ["a","b"]. This is a different format from
                                        // the comma-joined ids used by getUsers.
                                        params.put("leader_ids", new Gson().toJson(userIds));
                                        return params;
                                    }
                                });
                            }

                        }
                    });

                }

            }
        });

    }

    /**
     * Cache-first lookup of OutdoorsInfo by id with the same two-callback pattern as getUsers.
     * Only the missing ids are requested from the line list endpoint.
     */
    public void getOutdoorsList(List<String> uis, String token, final OutdoorsListGetListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<OutdoorsInfo> outdoorsInfos = new ArrayList<>();
                List<String> temUserIds = new ArrayList<String>();

                for (String uid : uis) {
                    // Cache hits are gathered here. Misses are deduplicated into temUserIds for
                    // the request.
                    OutdoorsInfo outdoorsInfo = ModelCacheUtil.getInstance().getOutdoorsInfo(uid);
                    if (outdoorsInfo != null) {
                        outdoorsInfos.add(outdoorsInfo);
                    } else {
                        if (!temUserIds.contains(uid)) {
                            temUserIds.add(uid);
                        }
                    }
                }

                // Cached entries are delivered before the network request is even posted.
                if (!outdoorsInfos.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGetOutdoorsInfos(outdoorsInfos);
                        }
                    });
                }

                if (!temUserIds.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            HttpHelper httpHelper = new HttpHelper(context);
                            httpHelper.post(Request.getRequset("/outingstrategy/app/line_sys/line_list"), new AbstractHttpListener() {
                                // Holds only the entries returned by the server, separate from the
                                // cached ones above.
                                ArrayList<OutdoorsInfo> outdoorsInfos = new ArrayList<>();

                                @Override
                                public void doInUI(Request request, Response response) {
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        listener.onGetOutdoorsInfos(outdoorsInfos);
                                    }
                                }

                                @Override
                                public void doInBackground(Request request, Response response) {
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        // Entries are read from the "line_list" array, and each is
                                        // cached so a repeat call for it skips the network.
                                        List<OutdoorsInfo> list = response.listFrom(OutdoorsInfo.class, "line_list");
                                        for (int i = 0; i < list.size(); i++) {
                                            OutdoorsInfo outdoorsInfo = list.get(i);
                                            outdoorsInfos.add(outdoorsInfo);
                                            ModelCacheUtil.getInstance().saveOutdoorsInfo(outdoorsInfo);
                                        }
                                    }
                                }

                                @Override
                                public TreeMap<String, Object> getParams(Request request) {
                                    TreeMap<String, Object> params = new TreeMap<>();
                                    // Missing ids are sent as id_list, joined through
                                    // StringUtils.listToString with a comma separator.
                                    params.put("id_list", StringUtils.listToString(temUserIds, ","));
                                    return params;
                                }
                            });
                        }
                    });

                }

            }
        });


    }

    /**
     * Same pattern for OutdoorsActiveInfo, cached through getOutdoorsActiveInfo and
     * saveOutdoorsActiveInfo.
     */
    public void getOutdoorsActiveList(List<String> uis, String token, final OutdoorsActiveListGetListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<OutdoorsActiveInfo> outdoorsActiveInfos = new ArrayList<>();
                List<String> temUserIds = new ArrayList<String>();

                for (String uid : uis) {
                    // Each id is looked up in the activity cache. Misses are deduplicated into
                    // temUserIds.
                    OutdoorsActiveInfo outdoorsActiveInfo = ModelCacheUtil.getInstance().getOutdoorsActiveInfo(uid);
                    if (outdoorsActiveInfo != null) {
                        outdoorsActiveInfos.add(outdoorsActiveInfo);
                    } else {
                        if (!temUserIds.contains(uid)) {
                            temUserIds.add(uid);
                        }
                    }
                }

                // Cached activities are delivered first in a callback of their own.
                if (!outdoorsActiveInfos.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGetOutdoorsActiveInfos(outdoorsActiveInfos);
                        }
                    });
                }

                if (!temUserIds.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            HttpHelper httpHelper = new HttpHelper(context);
                            httpHelper.post(Request.getRequset("/outingstrategy/app/activity_sys/activity_list"), new AbstractHttpListener() {
                                // Holds only the activities parsed from this response.
                                ArrayList<OutdoorsActiveInfo> outdoorsActiveInfos = new ArrayList<>();

                                @Override
                                public void doInUI(Request request, Response response) {
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        listener.onGetOutdoorsActiveInfos(outdoorsActiveInfos);
                                    }
                                }

                                @Override
                                public void doInBackground(Request request, Response response) {
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        // Results come from the "activity_list" array.
                                        List<OutdoorsActiveInfo> list = response.listFrom(OutdoorsActiveInfo.class, "activity_list");
                                        for (int i = 0; i < list.size(); i++) {
                                            OutdoorsActiveInfo outdoorsActiveInfo = list.get(i);
                                            outdoorsActiveInfos.add(outdoorsActiveInfo);
                                            ModelCacheUtil.getInstance().saveOutdoorsActiveInfo(outdoorsActiveInfo);
                                        }
                                    }
                                }

                                @Override
                                public TreeMap<String, Object> getParams(Request request) {
                                    TreeMap<String, Object> params = new TreeMap<>();
                                    // The missing ids travel under the key activity_id, joined
                                    // through StringUtils.listToString with a comma separator.
                                    params.put("activity_id", StringUtils.listToString(temUserIds, ","));
                                    return params;
                                }
                            });
                        }
                    });

                }

            }
        });
    }

    /**
     * Works like getUsers, keyed by youji id. Missing ids go out as a JSON array in youji_ids, and
     * results are read from "youji_list".
     */
    public void getYoujiList(final List<String> youjiIds, String token, final YoujiListGetListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Youji> youjis = new ArrayList<>();
                // Declared final so the anonymous getParams below can read it.
                final List<String> temIds = new ArrayList<String>();

                for (String id : youjiIds) {
                    Youji youji = ModelCacheUtil.getInstance().getYouji(id);
                    if (youji != null) {
                        youjis.add(youji);
                    } else {
                        if (!temIds.contains(id)) {
                            temIds.add(id);
                        }
                    }
                }

                // Cached entries are delivered first; fetched ones follow in a second callback.
                if (!youjis.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGetYoujiList(youjis);
                        }
                    });
                }

                if (!temIds.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            HttpHelper httpHelper = new HttpHelper(context);
                            httpHelper.post(Request.getRequset("/youji/list_by_id"), new AbstractHttpListener() {
                                ArrayList<Youji> youjis = new ArrayList<>();

                                @Override
                                public void doInUI(Request request, Response response) {
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        listener.onGetYoujiList(youjis);
                                    }
                                }

                                @Override
                                public void doInBackground(Request request, Response response) {
                                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                        List<Youji> list = response.listFrom(Youji.class, "youji_list");
                                        // The null guard covers a response that has no
                                        // "youji_list". A success status then still calls the
                                        // listener, with an empty list.
                                        for (int i = 0; list != null && i < list.size(); i++) {
                                            Youji youji = list.get(i);
                                            youjis.add(youji);
                                            ModelCacheUtil.getInstance().saveYouji(youji);
                                        }
                                    }
                                }

                                @Override
                                public TreeMap<String, Object> getParams(Request request) {
                                    TreeMap<String, Object> params = new TreeMap<>();
                                    params.put("youji_ids", new Gson().toJson(temIds));
                                    return params;
                                }
                            });
                        }
                    });

                }

            }
        });
    }

    /**
     * 获取或刷新收藏列表
     * @param cachePolicy 缓存策略
     * @param token 用户token
     * @param type 1：游记；2：攻略；3：出游计划；4：用户；5：领队；6：现有线路；7：驼彩线路；8：活动
     * @param lastId 最后一条id
     * @param pageNum 一页返回数据的条数
     * @param collectListGetListener 接口回调
     */
    public void getCollectList(CachePolicy cachePolicy, String token, final int type, final String lastId, final int pageNum, final CollectListGetListener collectListGetListener){
        // Delegates to the four-argument getCollectList, which returns the full sorted list or
        // null, and then slices one page out of it after lastId.
        getCollectList(cachePolicy, token, type, new CollectListGetListener() {
            @Override
            public void onGetCollectInfos(List<CollectInfo> collectInfosData) {
                // Null from the core method means no cached data and a failed or non-success
                // fetch. That null is passed on unchanged at the else branch.
                if (collectInfosData != null) {
                    ArrayList<CollectInfo> collectInfos = new ArrayList<CollectInfo>();
                    int startIndex = 0;   //开始部分
                    // lastId is matched through CollectInfo.equals via indexOf, so the probe
                    // carries only the id. An empty or null lastId starts the page at index 0.
                    if (!TextUtils.isEmpty(lastId)) {
                        CollectInfo collectInfo = new CollectInfo();
                        collectInfo.setId(lastId);
                        startIndex = collectInfosData.indexOf(collectInfo);
                        // Found ids advance one place so the page begins after lastId. If the id
                        // is not found, indexOf gives -1, the range check below fails, and an
                        // empty page is returned.
                        if (startIndex >= 0) {
                            startIndex = startIndex + 1;
                        }
                    }
                    if (startIndex < collectInfosData.size() && startIndex >= 0) {
                        // Example: 10 items, lastId at index 3, pageNum 5 gives start 4 and end 9,
                        // so items 4 to 8. With pageNum 20 the end is clamped to 10. A negative
                        // pageNum makes end smaller than start, and subList throws.
                        int endIndex = startIndex + pageNum >= collectInfosData.size() ? collectInfosData.size() : startIndex + pageNum;
                        collectInfos.addAll(collectInfosData.subList(startIndex, endIndex));
                    }
                    // The page is a fresh list, cloned once more before it is handed to the
                    // caller.
                    collectListGetListener.onGetCollectInfos((List<CollectInfo>) collectInfos.clone());

                }else{
                    // Propagates the failure signal so callers can tell "no data" (null) from
                    // "empty page".
                    collectListGetListener.onGetCollectInfos(null);
                }
            }
        });
    }


    /**
     * 设置或取消收藏
     * @param token 用户token
     * @param type 1：游记；2：攻略；3：出游计划；4：用户；5：领队；6：现有线路；7：驼彩线路；8：活动
     * @param target_id 操作id（关注的用户，攻略，游记，线路等）
     * @param operator_type 收藏或取消收藏 1：收藏；2：取消收藏
     */
    public void doChangeCollect(final String token, final int type, final String target_id, final int operator_type){
        // The request is shown with a progress message. All cache updates happen only after the
        // server reports success.
        HttpHelper httpHelper = new HttpHelper(context);
        httpHelper.post(Request.getRequset("/outing/favorites/add"),"请求中", new AbstractHttpListener(){
            @Override
            public void doInUI(Request request, Response response) {
                // Success shows one of two messages depending on operator_type. Failure shows the
                // server's own message.
                int status = response.getSuccess();
                if(status == Constants.STATUS_SUCCESS){
                    if(operator_type == 1){
                        AppUtils.showMsgCenter(ModelGetHelper.this.context,"收藏成功");
                    }else{
                        AppUtils.showMsgCenter(ModelGetHelper.this.context,"取消收藏成功");
                    }
                }else{
                    AppUtils.showMsgCenter(ModelGetHelper.this.context,response.getMsg());
                }
            }

            @Override
            public void doInBackground(Request request, Response response) {
                // The superclass step runs first. The cache and event work below is added on top
                // of it.
                super.doInBackground(request, response);
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS) {
                    // A local record is built from the arguments, so the per-type cache can be
                    // updated without reloading the list from the server.
                    CollectInfo collectInfo = new CollectInfo();
                    collectInfo.setType(type);
                    collectInfo.setId(target_id + "");
                    // Time is stored in seconds as a double. For example, 1,500,000 ms becomes
                    // 1500.0, which matches the time scale that NEWEST_FIRST compares.
                    collectInfo.setTime(System.currentTimeMillis()/1000d);
                    // Only operator_type 1 adds to the cache. Any other value takes the remove
                    // path.
                    if (operator_type == 1) {
                        // A type outside 1 to 8 matches no case, so no cache is touched. The event
                        // below is still posted.
                        switch (type) {
                            case 1:
                                ModelCacheUtil.getInstance().saveCollectListType1(collectInfo);
                                break;
                            case 2:
                                ModelCacheUtil.getInstance().saveCollectListType2(collectInfo);
                                break;
                            case 3:
                                ModelCacheUtil.getInstance().saveCollectListType3(collectInfo);
                                break;
                            case 4:
                                ModelCacheUtil.getInstance().saveCollectListType4(collectInfo);
                                break;
                            case 5:
                                ModelCacheUtil.getInstance().saveCollectListType5(collectInfo);
                                break;
                            case 6:
                                ModelCacheUtil.getInstance().saveCollectListType6(collectInfo);
                                break;
                            case 7:
                                ModelCacheUtil.getInstance().saveCollectListType7(collectInfo);
                                break;
                            case 8:
                                ModelCacheUtil.getInstance().saveCollectListType8(collectInfo);
                                break;
                        }
                    } else {
                        // Removal passes the freshly built record, so locating the cached entry
                        // depends on CollectInfo equality, not on the time just set.
                        switch (type) {
                            case 1:
                                ModelCacheUtil.getInstance().removeCollectInfo1(collectInfo);
                                break;
                            case 2:
                                ModelCacheUtil.getInstance().removeCollectInfo2(collectInfo);
                                break;
                            case 3:
                                ModelCacheUtil.getInstance().removeCollectInfo3(collectInfo);
                                break;
                            case 4:
                                ModelCacheUtil.getInstance().removeCollectInfo4(collectInfo);
                                break;
                            case 5:
                                ModelCacheUtil.getInstance().removeCollectInfo5(collectInfo);
                                break;
                            case 6:
                                ModelCacheUtil.getInstance().removeCollectInfo6(collectInfo);
                                break;
                            case 7:
                                ModelCacheUtil.getInstance().removeCollectInfo7(collectInfo);
                                break;
                            case 8:
                                ModelCacheUtil.getInstance().removeCollectInfo8(collectInfo);
                                break;
                        }
                    }
                    // The event carries the record and the operator_type, so subscribers can add
                    // or drop the entry without a reload. It is posted from doInBackground, after
                    // the cache update.
                    AppBusEvent.CollectEvent collectEvent = new AppBusEvent.CollectEvent();
                    collectEvent.setCollectInfo(collectInfo);
                    collectEvent.setChangType(operator_type);
                    EventBus.getDefault().post(collectEvent);
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // All four arguments go out unchanged. type and operator_type are put as Integer
                // values.
                TreeMap<String,Object> params = new TreeMap<>();
                params.put("token",token);
                params.put("type",type);
                params.put("target_id",target_id);
                params.put("operator_type",operator_type);

                return params;
            }
        });
    }

    /**
     * 根据类型获取收藏列表
     * @param cachePolicy          缓存策略
     * @param token                用户token
     * @param type                 1：游记；2：攻略；3：出游计划；4：用户；5：领队；6：现有线路；7：驼彩线路；8：活动
     * @param collectListGetListener 接口回调
     */
    public void getCollectList(final CachePolicy cachePolicy, final String token, final int type, final CollectListGetListener collectListGetListener){
        // The cache read runs on EXECUTOR. The decision between the cached answer and the network
        // request is then made on the handler thread.
        EXECUTOR.execute(new Runnable() {
            // A field rather than a local, so the posted runnable below can read it. It stays null
            // unless a cached list was found, and null is what triggers the network branch.
            ArrayList<CollectInfo> collectInfosTem = null;

            @Override
            public void run() {
                // Types 1 to 8 each read one per-type cache. A null return means that type has
                // never been loaded.
                if (type == 1) {
                    List<CollectInfo> collectInfos = ModelCacheUtil.getInstance().getCollectListType1();
                    if (collectInfos != null) {
                        // The cached list is copied into a new ArrayList, so the clone and sort
                        // later never work on the cache's own list object.
                        collectInfosTem = new ArrayList<CollectInfo>();
                        collectInfosTem.addAll(collectInfos);
                    }
                } else if (type == 2) {
                    List<CollectInfo> collectInfos = ModelCacheUtil.getInstance().getCollectListType2();
                    if (collectInfos != null) {
                        collectInfosTem = new ArrayList<CollectInfo>();
                        collectInfosTem.addAll(collectInfos);
                    }

                } else if (type == 3) {
                    List<CollectInfo> collectInfos = ModelCacheUtil.getInstance().getCollectListType3();
                    if (collectInfos != null) {
                        collectInfosTem = new ArrayList<CollectInfo>();
                        collectInfosTem.addAll(collectInfos);
                    }
                } else if (type == 4) {
                    List<CollectInfo> collectInfos = ModelCacheUtil.getInstance().getCollectListType4();
                    if (collectInfos != null) {
                        collectInfosTem = new ArrayList<CollectInfo>();
                        collectInfosTem.addAll(collectInfos);
                    }
                } else if (type == 5) {
                    List<CollectInfo> collectInfos = ModelCacheUtil.getInstance().getCollectListType5();
                    if (collectInfos != null) {
                        collectInfosTem = new ArrayList<CollectInfo>();
                        collectInfosTem.addAll(collectInfos);
                    }
                } else if (type == 6) {
                    List<CollectInfo> collectInfos = ModelCacheUtil.getInstance().getCollectListType6();
                    if (collectInfos != null) {
                        collectInfosTem = new ArrayList<CollectInfo>();
                        collectInfosTem.addAll(collectInfos);
                    }
                } else if (type == 7) {
                    List<CollectInfo> collectInfos = ModelCacheUtil.getInstance().getCollectListType7();
                    if (collectInfos != null) {
                        collectInfosTem = new ArrayList<CollectInfo>();
                        collectInfosTem.addAll(collectInfos);
                    }
                } else if (type == 8) {
                    List<CollectInfo> collectInfos = ModelCacheUtil.getInstance().getCollectListType8();
                    if (collectInfos != null) {
                        collectInfosTem = new ArrayList<CollectInfo>();
                        collectInfosTem.addAll(collectInfos);
                    }
                } else {
                    // Any other type value, such as 0, asks for all favourites. The merged list is
                    // built only if all eight caches are filled; one missing type sends the whole
                    // request to the network.
                    List<CollectInfo> collectInfos1 = ModelCacheUtil.getInstance().getCollectListType1();
                    List<CollectInfo> collectInfos2 = ModelCacheUtil.getInstance().getCollectListType2();
                    List<CollectInfo> collectInfos3 = ModelCacheUtil.getInstance().getCollectListType3();
                    List<CollectInfo> collectInfos4 = ModelCacheUtil.getInstance().getCollectListType4();
                    List<CollectInfo> collectInfos5 = ModelCacheUtil.getInstance().getCollectListType5();
                    List<CollectInfo> collectInfos6 = ModelCacheUtil.getInstance().getCollectListType6();
                    List<CollectInfo> collectInfos7 = ModelCacheUtil.getInstance().getCollectListType7();
                    List<CollectInfo> collectInfos8 = ModelCacheUtil.getInstance().getCollectListType8();
                    if (collectInfos1 != null && collectInfos2 != null && collectInfos3 != null && collectInfos4 != null && collectInfos5 != null && collectInfos6 != null && collectInfos7 != null && collectInfos8 != null) {
                        collectInfosTem = new ArrayList<CollectInfo>();
                        collectInfosTem.addAll(collectInfos1);
                        collectInfosTem.addAll(collectInfos2);
                        collectInfosTem.addAll(collectInfos3);
                        collectInfosTem.addAll(collectInfos4);
                        collectInfosTem.addAll(collectInfos5);
                        collectInfosTem.addAll(collectInfos6);
                        collectInfosTem.addAll(collectInfos7);
                        collectInfosTem.addAll(collectInfos8);
                        // Each per-type list is already sorted, but the concatenation is not, so
                        // it is sorted again by time.
                        Collections.sort(collectInfosTem, NEWEST_FIRST);
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (collectInfosTem != null) {        //有缓存
                            // The listener gets a shallow ArrayList clone, so adding or removing
                            // items in its list leaves collectInfosTem unchanged.
                            collectListGetListener.onGetCollectInfos((List<CollectInfo>) collectInfosTem.clone());
                        } else {
                            // With POLICY_CACHE_ONLY and nothing cached, the answer is an empty
                            // list, never null, and no request is made.
                            if (cachePolicy == CachePolicy.POLICY_CACHE_ONLY) {
                                collectListGetListener.onGetCollectInfos(new ArrayList<CollectInfo>());
                            } else {
                                HttpHelper httpHelper = new HttpHelper(context);
                                // The caller's cachePolicy is handed to HttpHelper along with the
                                // request.
                                httpHelper.post(Request.getRequset("/outing/favorites/list"), cachePolicy, new AbstractHttpListener() {
                                    // Stays null unless the response succeeds, and null is what
                                    // doInUI reports on failure.
                                    ArrayList<CollectInfo> collectInfos = null;

                                    // Parses the array stored under the key named by the type
                                    // number; type 3 reads key "3".
                                    private ArrayList<CollectInfo> getList(JSONObject jsonObject, int type){
                                        ArrayList<CollectInfo> list = new ArrayList<CollectInfo>();
                                        String str = JSONUtil.getString(jsonObject,"" + type);
                                        Gson gson = new Gson();
                                        // A hand-built ParameterizedType for
                                        // ArrayList<CollectInfo>, so Gson creates CollectInfo
                                        // elements instead of generic maps.
                                        java.lang.reflect.Type typeClass = new ParameterizedType(){

                                            @Override
                                            public java.lang.reflect.Type[] getActualTypeArguments() {
                                                java.lang.reflect.Type[] type = {CollectInfo.class};
                                                return type;
                                            }

                                            @Override
                                            public java.lang.reflect.Type getOwnerType() {
                                                return null;
                                            }

                                            @Override
                                            public java.lang.reflect.Type getRawType() {
                                                return ArrayList.class;
                                            }
                                        };

                                        try {
                                            // Gson returns null for a null string, so a missing
                                            // key yields null. The caller swaps that for an empty
                                            // list.
                                            list = gson.fromJson(str, typeClass);
                                            if(list != null){
                                                for(CollectInfo collectInfo : list){
                                                    // Each entry is stamped with the type of the key it
                                                    // came from, so merged lists keep each item's
                                                    // category.
                                                    collectInfo.setType(type);
                                                }
                                            }
                                        } catch (JsonSyntaxException e) {
                                            // On malformed JSON the exception is only printed.
                                            // list still holds the empty list created at the
                                            // start, so that type simply has no entries.
                                            e.printStackTrace();
                                        }
                                        return list;
                                    }

                                    @Override
                                    public void doInBackground(Request request, Response response) {
                                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                                            // The eight per-type arrays live inside the
                                            // "favorites_list" object.
                                            JSONObject jsonObject = response.jSONFrom("favorites_list");
                                            ArrayList<CollectInfo> list1 = getList(jsonObject,1);
                                            ArrayList<CollectInfo> list2 = getList(jsonObject,2);
                                            ArrayList<CollectInfo> list3 = getList(jsonObject,3);
                                            ArrayList<CollectInfo> list4 = getList(jsonObject,4);
                                            ArrayList<CollectInfo> list5 = getList(jsonObject,5);
                                            ArrayList<CollectInfo> list6 = getList(jsonObject,6);
                                            ArrayList<CollectInfo> list7 = getList(jsonObject,7);
                                            ArrayList<CollectInfo> list8 = getList(jsonObject,8);


                                            // Lists 1–8 are swapped for empty lists when null, so
                                            // the sort, the cache save and the merge below can use
                                            // them directly.
                                            if(list1 == null){
                                                list1 = new ArrayList<CollectInfo>();
                                            }
                                            if(list2 == null){
                                                list2 = new ArrayList<CollectInfo>();
                                            }
                                            if(list3 == null){
                                                list3 = new ArrayList<CollectInfo>();
                                            }
                                            if(list4 == null){
                                                list4 = new ArrayList<CollectInfo>();
                                            }
                                            if(list5 == null){
                                                list5 = new ArrayList<CollectInfo>();
                                            }
                                            if(list6 == null){
                                                list6 = new ArrayList<CollectInfo>();
                                            }
                                            if(list7 == null){
                                                list7 = new ArrayList<CollectInfo>();
                                            }
                                            if(list8 == null){
                                                list8 = new ArrayList<CollectInfo>();
                                            }

                                            // Each type is sorted newest first before caching,
                                            // which keeps the cached lists in the order the cache
                                            // path hands out.
                                            Collections.sort(list1, NEWEST_FIRST);
                                            Collections.sort(list2, NEWEST_FIRST);
                                            Collections.sort(list3, NEWEST_FIRST);
                                            Collections.sort(list4, NEWEST_FIRST);
                                            Collections.sort(list5, NEWEST_FIRST);
                                            Collections.sort(list6, NEWEST_FIRST);
                                            Collections.sort(list7, NEWEST_FIRST);
                                            Collections.sort(list8, NEWEST_FIRST);

                                            // The cache receives clones, so it holds separate list
                                            // objects from the ones merged into collectInfos
                                            // below.
                                            ModelCacheUtil.getInstance().saveCollectListType1((List<CollectInfo>) list1.clone());
                                            ModelCacheUtil.getInstance().saveCollectListType2((List<CollectInfo>) list2.clone());
                                            ModelCacheUtil.getInstance().saveCollectListType3((List<CollectInfo>) list3.clone());
                                            ModelCacheUtil.getInstance().saveCollectListType4((List<CollectInfo>) list4.clone());
                                            ModelCacheUtil.getInstance().saveCollectListType5((List<CollectInfo>) list5.clone());
                                            ModelCacheUtil.getInstance().saveCollectListType6((List<CollectInfo>) list6.clone());
                                            ModelCacheUtil.getInstance().saveCollectListType7((List<CollectInfo>) list7.clone());
                                            ModelCacheUtil.getInstance().saveCollectListType8((List<CollectInfo>) list8.clone());

                                            collectInfos = new ArrayList<CollectInfo>();
                                            // Every type is cached, but only the requested one
                                            // goes to the listener. Any value outside 1 to 8 gets
                                            // the merged list, sorted again as in the cache path.
                                            if (type == 1) {
                                                collectInfos.addAll(list1);
                                            } else if (type == 2) {
                                                collectInfos.addAll(list2);
                                            } else if (type == 3) {
                                                collectInfos.addAll(list3);
                                            } else if (type == 4) {
                                                collectInfos.addAll(list4);
                                            } else if (type == 5) {
                                                collectInfos.addAll(list5);
                                            } else if (type == 6) {
                                                collectInfos.addAll(list6);
                                            } else if (type == 7) {
                                                collectInfos.addAll(list7);
                                            } else if (type == 8) {
                                                collectInfos.addAll(list8);
                                            }else{
                                                collectInfos.addAll(list1);
                                                collectInfos.addAll(list2);
                                                collectInfos.addAll(list3);
                                                collectInfos.addAll(list4);
                                                collectInfos.addAll(list5);
                                                collectInfos.addAll(list6);
                                                collectInfos.addAll(list7);
                                                collectInfos.addAll(list8);
                                                Collections.sort(collectInfos, NEWEST_FIRST);
                                            }

                                        }
                                    }

                                    @Override
                                    public void doInUI(Request request, Response response) {
                                        // The success branch is empty on purpose. Only a failure
                                        // shows the server message as a toast.
                                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {

                                        } else {
                                            AppUtils.showMsgCenter(ModelGetHelper.this.context, response.getMsg());
                                        }
                                        // This line runs on both success and failure, so the
                                        // listener always gets a callback here: a clone on
                                        // success, null on failure.
                                        collectListGetListener.onGetCollectInfos(collectInfos != null ? (List<CollectInfo>) collectInfos.clone() : null);

                                    }

                                    @Override
                                    public TreeMap<String, Object> getParams(Request request) {
                                        TreeMap<String, Object> params = new TreeMap<>();
                                        params.put("token", token);
                                        // All eight types are requested whatever type was asked
                                        // for, so one download refills every per-type cache.
                                        params.put("type_list","[1,2,3,4,5,6,7,8]");

                                        return params;
                                    }
                                });
                            }
                        }

                    }


                });
            }
        });


    }

    /**
     * 获取收藏状态
     * @param cachePolicy 缓存策略
     * @param token       用户token
     * @param type        1：游记；2：攻略；3：出游计划；4：用户；5：领队；6：现有线路；7：驼彩线路；8：活动
     * @param tagId       关注id
     * @param checkCollectListener 回调
     */
    public void getCollectInfo(final CachePolicy cachePolicy, String token, final int type, final String tagId, final CheckCollectListener checkCollectListener){
        // Builds on the core getCollectList with the same type, so the check uses cached data when
        // available and a full download otherwise.
        getCollectList(cachePolicy, token, type, new CollectListGetListener() {
            @Override
            public void onGetCollectInfos(List<CollectInfo> collectInfosData) {
                // Stays null when the list is null, which tells the listener the state could not
                // be determined.
                CollectStateInfo collectStateInfo = null;

                if (collectInfosData != null) {
                    collectStateInfo = new CollectStateInfo();

                    // The probe carries type and id, and indexOf matches it through
                    // CollectInfo.equals.
                    CollectInfo collectInfoTem = new CollectInfo();
                    collectInfoTem.setType(type);
                    collectInfoTem.setId(tagId);
                    int index = collectInfosData.indexOf(collectInfoTem);
                    if (index >= 0) {
                        // State 1 (collected) comes with the stored entry, including its time.
                        collectStateInfo.setState(1);
                        collectStateInfo.setCollectInfo(collectInfosData.get(index));
                    } else {
                        // State 2 (not collected) comes with the probe, so the caller still gets
                        // the type and id it asked about.
                        collectStateInfo.setState(2);
                        collectStateInfo.setCollectInfo(collectInfoTem);
                    }
                }
                // The listener is called exactly once per core result, with either a state object
                // or null.
                checkCollectListener.onCheckCollect(collectStateInfo);

            }
        });

    }

}
