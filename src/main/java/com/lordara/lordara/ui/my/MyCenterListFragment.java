/*
 * A tab page of a collapsing-header screen that shows a feed list, loads it over HTTP and keeps it
 * in step with feed events from the event bus. onCreate picks the request task from the tab
 * position, and onActivityCreated builds the list under a blank header spacer. Tab 0 loads at
 * once, while other tabs wait for startLoadData. getFeeds sends the request: doInBackground parses
 * it and counts new items off the UI thread, then doInUI replaces or appends rows and sets the
 * footer state. Event handlers patch, insert, remove or reload feeds by adapter position.
 */
package com.lordara.lordara.ui.my;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.github.mrengineer13.snackbar.SnackBar;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.ui.adapter.MyCenterListAdapter;
import com.lordara.lordara.ui.base.ScrollTabHolderFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.StatusView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class MyCenterListFragment extends ScrollTabHolderFragment implements
		AbsListView.OnScrollListener {

	/**
	 * Tab index from the arguments; also passed to the scroll holder so it can tell which tab
	 * scrolled.
	 */
	private int mPosition;
	private MyCenterListAdapter mAdapter;
	private LoadMoreListView mListView;
	private View placeHolderView;

	/**
	 * Keeping the position in the arguments Bundle lets it survive fragment recreation, which a
	 * constructor argument would not.
	 */
	public static Fragment getInstance(int position) {
		MyCenterListFragment f = new MyCenterListFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mPosition = getArguments().getInt("position");
		// The task string matters beyond the URL, because getFeeds only counts new items and sends
		// the red-icon event when the task is /feed/list.
		if (mPosition == 0) {
			task = "/feed/listFollow";
		} else {
			task = "/feed/list";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.loadmore_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = (LoadMoreListView) mainView.findViewById(R.id.list_view);
		// The empty header spacer is screen width * 4/5 plus 40dp tall, so the first row sits
		// below the shared header; for example, 1080px wide at density 3 gives 864 + 120 = 984px.
		placeHolderView = new LinearLayout(getActivity());
		mListView.addHeaderView(placeHolderView);
		placeHolderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int) (AppUtils.getScreenWidth() * 4 / 5 + (40 * AppUtils.getDensity()))));
		mAdapter = new MyCenterListAdapter(mListView,mActivity, new ArrayList<Feed>(), new HashMap<>());
		mListView.setAdapter(mAdapter);
		mListView.setDoMoreEnable(true);
		mListView.doMoreUI();
		// The footer is padded so it fills the space left while the list is empty, for example
		// 1920 - 60 - 570 = 1290px at density 3. The first reload that returns items sets this
		// padding back to zero.
		int v = (int) (AppUtils.getScreenHeight() - AppUtils.getStatusHeight(mActivity) - 190 * AppUtils.getDensity());
		mListView.getMoreView().setPadding(0, 0, 0, v);
		// Only tab 0 loads here; any other tab shows nothing until its owner calls startLoadData.
		if (mPosition == 0) {
			startLoadData();
		}
	}
	
	@Override
	protected View getLoadingTargetView() {
		return null;
	}

	public View getHeaderView() {
		return placeHolderView;
	}

	private boolean first = true;

	/**
	 * The first flag keeps listener setup and the initial load to a single run, however often this
	 * is called. Posting the request defers it until the current main-thread message has finished.
	 */
	public void startLoadData() {
		if (first) {
			first = false;
			initView();
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					getFeeds(0, 0, CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
				}
			});
		}
	}

	protected void initView() {
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mListView.setMyScrollListener(this);

		// No more button click handler
		mListView.getMoreView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// data error to retry
				if (mListView.getMoreStatus() == StatusView.RefreshStatus.error) {
					mListView.doMoreUI();
					// null to retry
					if (mAdapter.getCount() == 0) {
						getFeeds(0, 0, CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
						// 有数据到下一页失败
					} else {
						getFeeds(1, mAdapter.getLastFI(),
								CachePolicy.POLICY_NOCACHE);
					}
				}
			}
		});

		mListView.setOnMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Paging always sends d=1 with the last fi as the cursor and skips the cache.
				getFeeds(1, mAdapter.getLastFI(), CachePolicy.POLICY_NOCACHE);
			}
		});
	}

	public void startRefresh() {
		// Pull-to-refresh bypasses the cache and replaces the whole list with the first page.
		getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void adjustScroll(int scrollHeight) {
		// Keeps this list in step with the header. When the header is fully open and this list is
		// already past the spacer, its position is kept. Otherwise row 1 is placed at scrollHeight
		// when that exceeds 90dp or while the spacer still shows; at density 3, scrollHeight 200
		// with row 2 on top is left alone.
		if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
			return;
		}
		int mHeight = (int) (90 * AppUtils.getDensity());
		if (scrollHeight > mHeight || mListView.getFirstVisiblePosition() < 1) {
			mListView.setSelectionFromTop(1, scrollHeight);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount, mPosition);
	}

	// 请求数据：
	// 列表对应的task
	private String task = "/feed/list";

	private void getFeeds(final int d, final int fi,
			final CachePolicy cachePolicy) {
		getFeeds(d, fi, cachePolicy, true);
	}

	/**
	 * d 0 replaces the list and d 1 appends to it, and fi 0 means no cursor. With callback false
	 * the request is still sent, but both callbacks skip their work, so the list is left
	 * unchanged.
	 */
	private void getFeeds(final int d, final int fi,
			final CachePolicy cachePolicy, final boolean callback) {
		new HttpHelper(mActivity).post(Request.getRequset(task),
				cachePolicy, new AbstractHttpListener() {
					List<Feed> list;
					int listSize = 0;
					int newListSize;

					@Override
					public void doInBackground(Request request,
							Response response) {
						if (callback && response.getSuccess() >= Constants.STATUS_SUCCESS) {
							list = response.listFrom(Feed.class, "fsa");
							// A missing "fsa" array becomes an empty list, so doInUI can call
							// refreshList or addAll without a null check.
							if (list == null) {
								list = new ArrayList<Feed>();
							}
							listSize = list.size();
							// Cached replies skip this step. newListSize becomes the index of the
							// item whose fi equals the adapter's current first fi. For example,
							// with first fi 500 and a reply of 520, 510, 500, it is 2. With no
							// match it stays the full size, and since the loop has no break, the
							// last match wins.
							if (!response.isCache) {
								int firstFi = mAdapter.getFirstFI();
								newListSize = listSize;
								for (int i = 0; i < list.size(); i++) {
									Feed feed = list.get(i);
									if (task.equals("/feed/list") && d == 0
											&& firstFi != 0
											&& feed.fi == firstFi) {
										newListSize = i;
									}
								}
								if (d == 0 && task.equals("/feed/list")
										&& list!=null && list.size() >0) {
									ACacheUtil.getInstance().putInt("firstFi",
											list.get(0).fi);
									EventBus.getDefault().post(
											new AppBusEvent.RedIconNew(
													2,
													0));
								}
							}
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						if (!callback)
							return;
						int status = response.getSuccess();
						if (status >= Constants.STATUS_SUCCESS) {
							if (d == 0) {
								mAdapter.refreshList(list);
								// The snackbar shows only when some items, but not all of them,
								// are new. If 20 arrive and 2 are new, count 20 differs from 2 and
								// the message appears; if nothing matched, 20 equals 20 and
								// nothing shows.
								if (!response.isCache && newListSize > 0
										&& mAdapter.getCount() != newListSize
										&& task.equals("/feed/list")) {
									new SnackBar.Builder(mActivity)
										.withMessage("更新了" + newListSize + "条新内容")
										.withTextColorId(R.color.white)
										.withBackgroundColorId(R.color.red)
										.withDuration((short) 2000)
										.show();
									newListSize = 0;
								}
								if (list != null && list.size() > 0) {
									mListView.getMoreView().setPadding(0, 0, 0,
											0);
								}

								// 通知父页面刷新完成
								((MyCenterFragment)
										getParentFragment()).refreshComplete();
							} else {
								mAdapter.list.addAll(list);
							}

							// An empty page or a no-data status marks the footer as finished;
							// otherwise it is ready to load the next page.
							if (status == Constants.STATUS_NO_DATA || listSize == 0) {
								mListView.doneNoData();
							} else {
								mListView.doneMore();
							}
							mAdapter.notifyDataSetChanged();
						} else {
							// 通知父页面刷新完成
							if (d == 0) {
								((MyCenterFragment)
										getParentFragment()).refreshComplete();
								mListView.doneError();
							} else {
								mListView.doneError();
							}
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						// First-page requests send only the token; d and fi are added only when a
						// cursor exists.
						if (fi != 0) {
							params.put("d", d);
							params.put("fi", fi);
						}
						return params;
					}
				});
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onEventMainThread(
			final AppBusEvent.FeedFragmentEvent ffe) {
		// Type 1 puts the new post at the top and scrolls there, and 6 removes a row when the
		// position is in range. Type 8 reloads silently. Type 7 places the row above the keyboard,
		// at screen height minus keyboard height, status bar and 150dp, or shows the last row when
		// the position is out of range, then reloads silently.
		switch (ffe.type) {
			case 1:
				mAdapter.newPublish(ffe.feed);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(0);
				break;
			case 4:
			case 2:
			case 3:
				mAdapter.notifyDataSetChanged();
				break;
			case 6:
				if (ffe.position < mAdapter.getCount()) {
					mAdapter.list.remove(ffe.position);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 8:
				getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY, false);
				break;
			case 7:
				if (ffe.position < mAdapter.getCount()) {
					mAdapter.notifyDataSetChanged();
					mListView
							.setSelectionFromTop(
									ffe.position,
									(int) (AppUtils.getScreenHeight() - OutingApplication.getInstance().keyboardHeight
											- AppUtils.getStatusHeight(mActivity) - 150 * AppUtils.getDensity()));
				} else {
					mListView.setSelection(mAdapter.getCount() - 1);
				}
				getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY, false);
				break;
		}
	}

	public void onEventBackgroundThread(
			final AppBusEvent.FeedFragmentEvent ffe) {
		switch (ffe.type) {
			case 4:
				// Posts the change to the feed objects held by the adapter to the main thread and
				// notifies the adapter there. The main-thread handler for the same event also calls
				// notifyDataSetChanged.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Feed feed = mAdapter.list.get(ffe.position);
						feed.li = ffe.li;
						mAdapter.changeLikeUiCache(feed);
						mAdapter.notifyDataSetChanged();
					}
				});
				break;
			// Updates the comment count and puts the new comment first, keeping at most three
			// previews: three existing plus one gives four, and index 3 is then dropped.
			case 2:
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Feed feed = mAdapter.list.get(ffe.position);
						feed.cs = ffe.cs;
						if (feed.ca == null)
							feed.ca = new ArrayList<>();
						feed.ca.add(0, ffe.comment);
						if (feed.ca.size() > 3) {
							feed.ca.remove(3);
						}
						mAdapter.notifyDataSetChanged();
					}
				});
				break;
			case 3:
				// Unlike types 4 and 2, this one calls the adapter directly on the background
				// thread.
				mAdapter.changeAtt(ffe.ui, ffe.fls, ffe.position);
				break;
			case 1:
				Feed feed = ffe.feed;
				// Clears the draft for this feed type. For picture feeds, each image is resized,
				// its width and height recorded, and its path swapped for the saved file; an
				// IOException stops the loop, leaving later pictures unchanged.
				ACacheUtil.getInstance().delFeedDraft(feed.fty);
				if (feed.fty == Feed.Type.PICTURE.value()
						&& feed.psa != null && feed.psa.size() > 0) {
					try {
						for (int i = 0; i < feed.psa.size(); i++) {
							PicLabel picLabel = feed.psa.get(i);
							Bitmap bm = BitmapUtil
									.revitionImageSize(picLabel.pu);
							picLabel.pw = bm.getWidth();
							picLabel.ph = bm.getHeight();
							File uploadFile = BitmapUtil.saveBitmap(bm);
							picLabel.pu = uploadFile
									.getAbsolutePath();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
	/**
	 * Exposes the list, which is null until onActivityCreated has run.
	 */
	public ListView getListView() {
		return mListView;
	}
}
