/*
 * Feeds a ListView of Feed rows whose layout and binding are delegated to MyCenterItemHelper, one
 * helper per recycled view, chosen by getItemViewType. Feeds published locally are put at the head
 * of the list and kept in publishList until onPublishResult reports success, and refreshList
 * re-prepends them so they survive a reload. Like toggles and follow changes mutate the Feed
 * objects in place. Deleting a feed with status -2 removes its local files and list entries
 * without a request; any other feed goes through "/feed/del", and a FeedFragmentEvent is posted on
 * success. getFirstFI and getLastFI expose fi values from the ends of the list.
 */
package com.lordara.lordara.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lordara.libs.net.Response;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.FeedPublishHelper;
import com.lordara.lordara.helper.MyCenterItemHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.LikeUser;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.model.Travel;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("UseSparseArrays")
public class MyCenterListAdapter extends SimpleBaseAdapter<Feed> implements
		FeedPublishHelper.FeedPublishListener {
	private User loginUser;
	/**
	 * Holds feeds handed to newPublish that have not yet been confirmed by onPublishResult; it
	 * stays null until the first newPublish.
	 */
	public List<Feed> publishList;
	private ListView listView;
	private Map<String, Integer> uploadLengthMap;

	public MyCenterListAdapter(ListView listView, Activity context,
			List<Feed> list, HashMap<String, User> userHashMap) {
		super(context, list);
		this.listView = listView;
		loginUser = SharePrefUtil.getInstance().getLoginUser();
		this.userHashMap = userHashMap;
	}

	/**
	 * 当前可见列表的ITEM
	 */
	public boolean isCurrentListViewItemVisible(int p) {
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		if (first <= p && p <= last) {
			return true;
		} else {
			return false;
		}
	}

	public void refreshList(List<Feed> list) {
		// Pending feeds are inserted at index 0 of the caller's list, which is mutated, and the
		// list is swapped in without notifying, so callers must call notifyDataSetChanged to
		// redraw.
		if (publishList != null) {
			list.addAll(0, publishList);
		}
		this.list = list;
	}

	public User getLoginUser() {
		return loginUser;
	}
	public Activity getContext() {
		return mActivity;
	}
	/**
	 * 改变赞UI缓存
	 * 
	 * @param feed
	 */
	public void changeLikeUiCache(Feed feed) {
		// li is read as the target state: 0 removes the login user's like, and any other value
		// adds it, with addLikeUser and delLikeUser rewriting li to 1 or 0.
		if (feed.li == 0) {
			delLikeUser(feed);
		} else {
			addLikeUser(feed);
		}
	}

	private void addLikeUser(Feed feed) {
		feed.li = 1;
		// The count and the list change together; for example, lcs 4 becomes 5 and the login user
		// is inserted at the head of la.
		feed.lcs++;
		LikeUser likeUser = new LikeUser();
		likeUser.iu = loginUser.iu;
		likeUser.ui = loginUser.ui;
		likeUser.ug = loginUser.ug;
		if (feed.la == null) {
			feed.la = new ArrayList<LikeUser>();
		}
		feed.la.add(0, likeUser);
	}

	private void delLikeUser(Feed feed) {
		feed.li = 0;
		feed.lcs--;
		// Only the first entry whose ui matches the login user is removed, and the loop stops
		// there.
		for (int i = 0; i < feed.la.size(); i++) {
			LikeUser lUser = feed.la.get(i);
			if (lUser.ui == loginUser.ui) {
				feed.la.remove(i);
				break;
			}
		}
	}

	/**
	 * 改变好友状态
	 * 
	 * @param userId
	 * @param followStatus
	 */
	public void changeAtt(int userId, int followStatus, int position) {
		// Updates fls only when the feed at this position was written by userId; position must be
		// a valid index in list.
		Feed feed = this.list.get(position);
		if (feed.ui == userId) {
			feed.fls = followStatus;
		}
	}

	public void newPublish(Feed pubFeed) {
		if (pubFeed != null) {
			if (publishList == null) {
				publishList = new ArrayList<Feed>();
			}
			// Inserting into both lists at index 0 makes the new feed appear at the top
			// immediately, while the outcome arrives later through onPublishResult.
			publishList.add(0, pubFeed);
			list.add(0, pubFeed);
			new FeedPublishHelper(mActivity, loginUser).publish(pubFeed, this);
		}
	}

	/**
	 * Publishes again without re-adding the feed, which is already in both lists.
	 */
	public void publish(Feed pubFeed) {
		new FeedPublishHelper(mActivity, loginUser).publish(pubFeed, this);
	}

	public void delRequset(final Feed feed) {
		// A feed with status -2 makes no request: the paths in its pictures or travel entries are
		// deleted from disk, and the feed is removed from list and publishList before redrawing.
		if (feed.status == -2) {
			if (feed.fty == Feed.Type.PICTURE.value()) {
				if (feed != null && feed.psa != null) {
					for (int i = 0; i < feed.psa.size(); i++) {
						PicLabel picLabel = feed.psa.get(i);
						if (!TextUtils.isEmpty(picLabel.pu)) {
							FileUtil.deleteDir(new File(picLabel.pu));
						}
					}
				}
			} else if (feed.fty == Feed.Type.TRAVEL.value()) {
				if (feed != null && feed.fs != null) {
					for (int i = 0; i < feed.fs.size(); i++) {
						Travel travel = feed.fs.get(i);
						if (!TextUtils.isEmpty(travel.url)) {
							FileUtil.deleteDir(new File(travel.url));
						}
					}
				}
			}

			list.remove(feed);
			publishList.remove(feed);
			this.notifyDataSetChanged();
		} else {
			delFeed(feed);
		}
	}

	@Override
	public int getItemViewType(int position) {
		Feed feed = list.get(position);
		if (feed.fty == Feed.Type.PICTURE.value()) {
			if (feed.psa == null || feed.psa.isEmpty()) {
				return 0;
			}
			if (feed.psa != null && feed.psa.size() > 1) {
				return 5;
			}
		} else if (feed.fty == Feed.Type.WELCOME.value()
				|| feed.fty == Feed.Type.FRIEND.value()) {
			return 0;
		}
		return feed.fty - 1;
	}

	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Feed feed = list.get(position);
		int viewType = getItemViewType(position);
		MyCenterItemHelper myCenterHelper;
		if (convertView == null) {
			// The helper is built once per recycled view for the type it was first inflated with;
			// recycling hands back only views of the same type, so the cast on reuse matches.
			myCenterHelper = new MyCenterItemHelper(this, viewType, loginUser);
			convertView = myCenterHelper.getView();
			convertView.setTag(myCenterHelper);
		} else {
			myCenterHelper = (MyCenterItemHelper) convertView.getTag();
		}
		User user = null;
		// The author is looked up by ui as a string, and user stays null when the map has no
		// entry.
		if (userHashMap.containsKey(feed.ui + "")) {
			user = userHashMap.get(feed.ui + "");
		}
		myCenterHelper.initData(feed, position, user);
		return convertView;
	}

	private HashMap<String, User> userHashMap;

	/**
	 * Returns the fi of the last feed, or 0 when the list is empty.
	 */
	public int getLastFI() {
		int size = list.size();
		if (size > 0) {
			return list.get(size - 1).fi;
		}
		return 0;
	}

	public int getFirstFI() {
		int size = list.size();
		// Entries with fi ≤ 0 are skipped, so for fi values 0, 0, 17 the result is 17; the method
		// returns 0 if no fi is positive.
		for (int i = 0; i < size; i++) {
			Feed feed = list.get(i);
			if (feed.fi > 0) {
				return feed.fi;
			}
		}
		return 0;
	}

	private void delFeed(final Feed feed) {
		new HttpHelper(mActivity).post(Request.getRequset("/feed/del"),
				"删除中...", new AbstractHttpListener() {

					@Override
					public void doInUI(Request request, Response response) {
						// On success the feed is removed locally, an event with code 6 carrying
						// the feed is posted, and the list is redrawn; otherwise the server
						// message is shown and the list is left unchanged.
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							list.remove(feed);
							AppBusEvent.FeedFragmentEvent feedFragmentEvent=new AppBusEvent.FeedFragmentEvent(6);
							feedFragmentEvent.feed=feed;
							EventBus.getDefault().post(feedFragmentEvent);
							MyCenterListAdapter.this.notifyDataSetChanged();
							AppUtils.showMsgCenter(mActivity, "删除成功");
						} else {
							AppUtils.showMsgCenter(mActivity,
									response.getMsg());
						}
					}

					@Override
					public void doInBackground(Request request,
							Response response) {
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {

						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("fi", feed.fi);
						return params;
					}
				});
	}

	@Override
	public void onPublishResult(boolean r, Feed feed) {
		// A successful publish drops the feed from publishList so later refreshList calls stop
		// prepending it, while it stays in list; the list is redrawn in either case.
		if (r) {
			if (publishList != null) {
				publishList.remove(feed);
			}
		}
		this.notifyDataSetChanged();
	}

}
