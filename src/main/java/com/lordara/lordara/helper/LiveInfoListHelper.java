/*
 * Keeps a per-user file cache of live records for each title and pages through it, merging server
 * pages into that cache when the network path is taken. The public getLiveInfoList call either
 * serves a 20-entry page from the cached file on a background thread, or posts a request whose
 * background callback merges the returned page into the file before the UI callback reports it.
 * The cache file sits under "server_" plus the user's ui when a user with a nonzero ui is logged
 * in, else under "local_" plus the device IMEI. Each method that touches a file rebuilds that path
 * itself.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.util.FileUtil;
import com.lordara.libs.util.NetworkUtils;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.bean.LiveInfo;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.LiveInfoListGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Each instance serves one title; the page, last id and cache flag fields are overwritten on every
 * request and read back later by that request's asynchronous callbacks.
 */
public class LiveInfoListHelper {
    private Activity context;
    private Handler handler;
    private String title;
    private int mPage;
    private String mLastId;
    /**
     * True when the current request was served from the cache. When set on entry to the network
     * path, paging restarts from page 1.
     */
    private boolean mCache;

    public LiveInfoListHelper(Activity context, Handler handler, String title) {
        this.handler = handler;
        this.context = context;
        this.title = title;
    }


    /**
     * Records with an empty title are filed under "local_" plus their parent local id, the same
     * naming that routes a whole request to the local path.
     */
    public static void saveLiveInfoToFile(LiveInfo liveInfo) {
        String title;

        if (TextUtils.isEmpty(liveInfo.getTitle())) {
            title = "local_" + liveInfo.getLocalIdFather();
        } else {
            title = liveInfo.getTitle();
        }
        List<LiveInfo> liveInfoArrayList = getLiveInfoList(title);
        // Matching relies on LiveInfo.equals, so an existing record is replaced in place rather
        // than duplicated.
        int index = liveInfoArrayList.indexOf(liveInfo);
        if (index >= 0) {
            liveInfoArrayList.set(index, liveInfo);
        } else {
            // Both branches put a new record at the head of the list, so the newest saved record
            // is listed first.
            if (liveInfoArrayList.size() == 0) {
                liveInfoArrayList.add(liveInfo);
            } else {
                liveInfoArrayList.add(0, liveInfo);
            }
        }
        User user = SharePrefUtil.getInstance().getLoginUser();
        String user_dir;
        if (user != null && user.ui != 0) {
            user_dir = "server_" + user.ui;
        } else {
            user_dir = "local_" + AppUtils.getImei(OutingApplication.getInstance());
        }

        File file = new File(FileUtil.getSelfDir(user_dir + "/live_list"), title + ".live");
        FileUtil.saveObjToFile(liveInfoArrayList, file);
    }

    /**
     * Rewrites the file only when the record was found; otherwise the file is left untouched.
     */
    public static void deleteLiveInfoToFile(LiveInfo liveInfo) {
        String title;

        if (TextUtils.isEmpty(liveInfo.getTitle())) {
            title = "local_" + liveInfo.getLocalIdFather();
        } else {
            title = liveInfo.getTitle();
        }
        List<LiveInfo> liveInfoArrayList = getLiveInfoList(title);
        int index = liveInfoArrayList.indexOf(liveInfo);
        if (index >= 0) {
            liveInfoArrayList.remove(index);
            User user = SharePrefUtil.getInstance().getLoginUser();
            String user_dir;
            if (user != null && user.ui != 0) {
                user_dir = "server_" + user.ui;
            } else {
                user_dir = "local_" + AppUtils.getImei(OutingApplication.getInstance());
            }

            File file = new File(FileUtil.getSelfDir(user_dir + "/live_list"), title + ".live");
            FileUtil.saveObjToFile(liveInfoArrayList, file);
        }
    }

    /**
     * Removes the whole cached file for a title, doing nothing if it does not exist.
     */
    public static void deleteLiveInfoToFile(String title) {
        User user = SharePrefUtil.getInstance().getLoginUser();
        String user_dir;
        if (user != null && user.ui != 0) {
            user_dir = "server_" + user.ui;
        } else {
            user_dir = "local_" + AppUtils.getImei(OutingApplication.getInstance());
        }

        File file = new File(FileUtil.getSelfDir(user_dir + "/live_list"), title + ".live");
        if (file.exists())
            file.delete();
    }

    /**
     * Merges one server page into the cached list after the entry matching lastId, then saves it.
     * Cached entries with no server id are moved to the front of the window and also appended to
     * the caller's list. Cached entries missing from the page are dropped. A locally deleted
     * status is copied onto the server copy.
     */
    public void updateLiveInfoList(String lastId, List<LiveInfo> liveInfoList) {
        List<LiveInfo> liveInfoArrayList = getLiveInfoList(title);
        List<LiveInfo> listLocal = new ArrayList<>();
        int index = -1;
        if (!TextUtils.isEmpty(lastId)) {
            for (int i = 0; i < liveInfoArrayList.size(); i++) {
                LiveInfo info = liveInfoArrayList.get(i);
                if (TextUtils.equals(lastId, info.getId()) || TextUtils.equals(lastId, info.getLocalId())) {
                    index = i;
                    break;
                }
            }
        }
        // The window starts just after lastId's entry, or at 0 when lastId is empty or not found.
        index++;
        for (int i = index; i < liveInfoArrayList.size(); i++) {
            LiveInfo liveInfo = liveInfoArrayList.get(i);
            int index1 = liveInfoList.indexOf(liveInfo);
            if (TextUtils.isEmpty(liveInfo.getId())) {
                // The insert position is evaluated before the removal, so the local-only entry
                // lands right after the local entries already gathered.
                liveInfoArrayList.add(index + listLocal.size(), liveInfoArrayList.remove(i));
                listLocal.add(liveInfo);
            } else if (index1 < 0) {
                // A server-backed cached entry absent from the new page no longer exists on the
                // server; i is stepped back because the removal shifted the next entry into slot
                // i.
                liveInfoArrayList.remove(i);
                i--;
            } else if (index1 >= 0 && liveInfo.getStatus() == LiveInfo.STATUS_DELETE) {
                liveInfoList.get(index1).setStatus(LiveInfo.STATUS_DELETE);
            }
            // Stops once the last server record has been matched, or once as many server slots
            // have been scanned as the page holds. Entries past the window stay in place.
            if (index1 == liveInfoList.size() - 1) {
                break;
            }
            // Example: index 0, no local entries and a page of 2 records; at i = 1 this gives 1 -
            // 0 - 0 + 1 = 2, so the scan ends.
            if (i - index - listLocal.size() + 1 == liveInfoList.size()) {
                break;
            }
        }
        // Server records overwrite the cache starting just past the local entries, and are
        // appended once the end of the cached list is passed.
        index += listLocal.size();
        if (liveInfoArrayList.isEmpty()) {
            liveInfoArrayList.addAll(liveInfoList);
        } else {
            for (LiveInfo liveInfo : liveInfoList) {
                if (index < liveInfoArrayList.size())
                    liveInfoArrayList.set(index, liveInfo);
                else {
                    liveInfoArrayList.add(liveInfo);
                }
                index++;
            }
        }

        // The caller's list now also carries the local-only entries, which is why the network
        // callback sorts it again after merging.
        liveInfoList.addAll(listLocal);
        User user = SharePrefUtil.getInstance().getLoginUser();
        String user_dir;
        if (user != null && user.ui != 0) {
            user_dir = "server_" + user.ui;
        } else {
            user_dir = "local_" + AppUtils.getImei(OutingApplication.getInstance());
        }

        File file = new File(FileUtil.getSelfDir(user_dir + "/live_list"), title + ".live");
        FileUtil.saveObjToFile(liveInfoArrayList, file);
    }

    /**
     * Returns up to 20 entries following the entry whose server id or local id equals lastId. With
     * an empty or unknown lastId it falls back to page-based slicing, and it returns an empty list
     * when lastId is the final entry.
     */
    public List<LiveInfo> getLocalLiveInfoListForLastId(String lastId, int page, List<LiveInfo> liveInfoArrayList) {
        List<LiveInfo> liveInfoList = new ArrayList<LiveInfo>();
        if (!liveInfoArrayList.isEmpty()) {
            int index = -1;
            if (!TextUtils.isEmpty(lastId)) {
                for (int i = 0; i < liveInfoArrayList.size(); i++) {
                    LiveInfo info = liveInfoArrayList.get(i);
                    if (TextUtils.equals(lastId, info.getId()) || TextUtils.equals(lastId, info.getLocalId())) {
                        index = i;
                        break;
                    }
                }
            }
            if (index == -1) {
                liveInfoList = getLocalLiveInfoListForPage(page, liveInfoArrayList);
            } else {
                index++;
                if (index < liveInfoArrayList.size()) {
                    // Example: 30 entries with lastId at index 14 give index 15 and 15 + 20 > 30,
                    // so entries 15 to 29 are returned.
                    if (index + 20 > liveInfoArrayList.size())
                        liveInfoList.addAll(liveInfoArrayList.subList(index, liveInfoArrayList.size()));
                    else {
                        liveInfoList.addAll(liveInfoArrayList.subList(index, index + 20));
                    }
                }

            }
        }
        return liveInfoList;

    }

    /**
     * page is 1-based with 20 entries per page. For example, 45 entries and page 3 give entries 40
     * to 44. A page that starts past the end gives an empty list.
     */
    public List<LiveInfo> getLocalLiveInfoListForPage(int page, List<LiveInfo> liveInfoArrayList) {
        List<LiveInfo> liveInfoList = new ArrayList<LiveInfo>();
        if (!liveInfoArrayList.isEmpty() && (page - 1) * 20 < liveInfoArrayList.size()) {
            if (page * 20 > liveInfoArrayList.size())
                liveInfoList.addAll(liveInfoArrayList.subList((page - 1) * 20, liveInfoArrayList.size()));
            else {
                liveInfoList.addAll(liveInfoArrayList.subList((page - 1) * 20, page * 20));
            }
        }
        return liveInfoList;
    }

    /**
     * Removes deleted-status entries in place; i is stepped back after each removal so the entry
     * shifted into slot i is still checked.
     */
    private void filterDeleteLiveInfo(List<LiveInfo> liveInfoArrayList) {
        for (int i = 0; i < liveInfoArrayList.size(); i++) {
            LiveInfo liveInfo = liveInfoArrayList.get(i);
            if (liveInfo.getStatus() == LiveInfo.STATUS_DELETE) {
                liveInfoArrayList.remove(i);
                i--;
            }
        }

    }

    /**
     * Chooses the cache path when policy is cache-only, the title is local, there is no user or
     * token, or the network is down and policy allows cache. Otherwise it requests the page from
     * the server. The listener always receives the page number, page count, whether the data came
     * from cache, and the list.
     */
    public void getLiveInfoList(final String lastId, final int page, final CachePolicy cachePolicy, final boolean canche, final LiveInfoListGetListener listener) {
        mLastId = lastId;
        mPage = page;
        mCache = canche;
        final User user = SharePrefUtil.getInstance().getLoginUser();
        if (cachePolicy == CachePolicy.POLICY_CACHE_ONLY || title.startsWith("local_") || user == null || TextUtils.isEmpty(user.tk) ||
                (!NetworkUtils.isNetworkAvailable() && cachePolicy != CachePolicy.POLICY_NET_ONLY)) {
            // A new single-thread executor is created for each request, and the result is posted
            // back through the handler so the listener runs on its thread.
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final List<LiveInfo> liveInfoArrayList = getLiveInfoList(title);

                    filterDeleteLiveInfo(liveInfoArrayList);
                    // The last id is only used past the first page; page 1 always slices from the
                    // start.
                    final List<LiveInfo> liveInfoList = getLocalLiveInfoListForLastId(mPage > 1 ? mLastId : "", mPage, liveInfoArrayList);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Page count rounds up by 20. Example: 45 entries give (45 + 19) / 20
                            // = 3, and an empty cache after deleted entries are filtered gives 0.
                            if (liveInfoArrayList.isEmpty())
                                listener.onGettravelList(mPage, 0, true, liveInfoArrayList);
                            else
                                listener.onGettravelList(mPage, (liveInfoArrayList.size() + 19) / 20, true, liveInfoList);
                        }
                    });
                }
            });
        } else {
            // A request that follows cached results resets paging, so the server is asked for page
            // 1 again.
            if (mCache) {
                mLastId = "";
                mPage = 1;
            }
            new HttpHelper(context).post(
                    Request.getRequset("/outing/live/record_get"), CachePolicy.POLICY_NOCACHE,
                    new AbstractHttpListener() {
                        List<LiveInfo> list;
                        int maxPage;
                        boolean userCache;
                        String serverLastId;
                        int listSize;

                        @Override
                        public void doInBackground(Request request,
                                                   Response response) {
                            // Runs off the UI thread, so the cache merge and file writes happen
                            // here. The fields below carry the results into doInUI.
                            int status = response.getSuccess();
                            if (status == Constants.STATUS_SUCCESS
                                    || status == Constants.STATUS_NO_DATA) {
                                int max_page = response.modelFrom(Integer.class,
                                        "max_page");
                                List<LiveInfo> lives = response
                                        .listFrom(LiveInfo.class, "record_list");
                                if (lives == null)
                                    lives = new ArrayList<>();
                                else if (lives.size() > 0) {
                                    // The last id is taken in server order, before the list is
                                    // sorted by time.
                                    serverLastId = lives.get(lives.size() - 1).getId();
                                }
                                maxPage = max_page;
                                listSize = lives.size();
                                list = lives;
                                LiveInfoListHelper.orderTravelByTime(lives);
                                // The merge needs the server page and adds local-only entries to
                                // lives, so the list is sorted again afterwards.
                                updateLiveInfoList(mPage > 1 ? mLastId : "", lives);
                                LiveInfoListHelper.orderTravelByTime(lives);
                            } else if (cachePolicy != CachePolicy.POLICY_NET_ONLY) {
                                final List<LiveInfo> liveInfoArrayList = getLiveInfoList(title);

                                filterDeleteLiveInfo(liveInfoArrayList);
                                final List<LiveInfo> liveInfoList = getLocalLiveInfoListForLastId(mPage > 1 ? mLastId : "", mPage, liveInfoArrayList);
                                if (!liveInfoList.isEmpty()) {
                                    maxPage = (liveInfoArrayList.size() + 19) / 20;
                                    list = new ArrayList<>();
                                    list.addAll(liveInfoList);
                                    mCache = true;
                                    userCache = true;
                                }
                            }
                        }

                        @Override
                        public void doInUI(Request request, Response response) {
                            if (list != null) {
                                // An empty server page with more pages left triggers a request for
                                // the next page. userCache is false here, so mCache is false and
                                // the page number is not reset.
                                if (!userCache && list.isEmpty() && mPage < maxPage) {
                                    getLiveInfoList(serverLastId, mPage + 1, CachePolicy.POLICY_NOCACHE, userCache, listener);

                                } else {
                                    listener.onGettravelList(mPage, maxPage, userCache, list);
                                }
                            } else {
                                // list is null only when neither the server nor the cache produced
                                // data, so the server's message is shown and the listener gets
                                // null.
                                AppUtils.showMsgCenter(context,
                                        response.getMsg());
                                listener.onGettravelList(mPage, maxPage, userCache, null);
                            }
                        }

                        @Override
                        public TreeMap<String, Object> getParams(
                                Request request) {
                            TreeMap<String, Object> params = new TreeMap<String, Object>();
                            params.put("token", user.tk);
                            params.put("title", title);
                            params.put("desc", "1");
                            // mPage is read when the request is built, after any reset to page 1
                            // above.
                            params.put("page", mPage);
                            return params;
                        }
                    });
        }


    }

    /**
     * Returns a new mutable list holding the stored entries, or an empty list when the file is
     * missing or reads as null; callers modify it and write it back.
     */
    public static ArrayList<LiveInfo> getLiveInfoList(String title) {
        User user = SharePrefUtil.getInstance().getLoginUser();
        String user_dir;
        if (user != null && user.ui != 0) {
            user_dir = "server_" + user.ui;
        } else {
            user_dir = "local_" + AppUtils.getImei(OutingApplication.getInstance());
        }

        ArrayList<LiveInfo> liveInfoArrayList = new ArrayList<>();

        List<LiveInfo> liveInfos=(List<LiveInfo>) FileUtil.getAsObject(new File(FileUtil.getSelfDir(user_dir + "/live_list"), title + ".live").getAbsolutePath());

        if (liveInfos != null) {
            liveInfoArrayList.addAll(liveInfos);
        }
        return liveInfoArrayList;
    }

    /**
     * Sorts newest first by time_point, and equal times compare as 0.
     */
    public static void orderTravelByTime(List<LiveInfo> liveInfoArrayList) {
        Collections.sort(liveInfoArrayList, new Comparator<LiveInfo>() {
            public int compare(LiveInfo lhs, LiveInfo rhs) {
                if (lhs != null && rhs != null && lhs.getTime_point() > rhs.getTime_point()) {
                    return -1;
                } else if (lhs != null && rhs != null && lhs.getTime_point() >= rhs.getTime_point()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
    }
}
