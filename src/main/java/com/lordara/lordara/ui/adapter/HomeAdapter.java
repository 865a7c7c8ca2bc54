/*
 * Feeds a ListView home feed where each row is a MainBoard whose MainBoardModule entries are shown
 * as pages of a ViewPager. The inner ViewPagerAdapter builds each page by module type: lesson,
 * video, youji, web link or flash-sale countdown. When a BearCourse is set, position 0 becomes a
 * course header. A video tap goes through itemClick to DownLoadHandler, which records in
 * playingHolder and the two playing positions which page is playing, so only one video plays at a
 * time. ChangePagerHanlder instances collected in handlerList auto-advance carousels, and one
 * shared SeckillHandler ticks the sale countdown each second; onPauseHandler, clearHandler and
 * refreshAdapter cancel their pending messages.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.util.TimeTransHelper;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CommentNumBean;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.bean.LikeNumBean;
import com.lordara.lordara.bean.LiveInfo;
import com.lordara.lordara.bean.SeckillContentBean;
import com.lordara.lordara.bean.YoujiImageInfo;
import com.lordara.lordara.bean.YoujiVideoInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearCourse;
import com.lordara.lordara.model.MainBoard;
import com.lordara.lordara.model.MainBoardModule;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.course.CourseInfoActivity;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.ui.youji.YoujiInfoFragment;
import com.lordara.lordara.ui.youji.YoujiListActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.player.FullScreenVideoView;

import de.greenrobot.event.EventBus;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class HomeAdapter extends SimpleBaseAdapter<MainBoard> {
	/**
	 * The playing video's holder, the list row that holds it and its page within that row, with -1
	 * meaning none; DownLoadHandler sets them and refreshAdapter resets them.
	 */
	VideoViewHolder playingHolder;
	int playingRootPosition = -1;
	int playingPosition = -1;
	/**
	 * Formats module times, given as epoch milliseconds, into day dates for lesson and youji
	 * pages.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
	private BearCourse bearCourse;
	/**
	 * Keyed by MainBoardModule.type_id; a type 3 page whose id has no entry here gets a null view
	 * from newView.
	 */
	private Map<String, Youji> youjiMap;
	private ListView mListView;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Every ChangePagerHanlder created by getView or onPageSelected is added here, so pause,
	 * refresh and clear can cancel message 0 on all of them.
	 */
	private List<Handler> handlerList = new ArrayList<>();
	/**
	 * One handler shared by all flash-sale pages, created lazily in newView and set back to null
	 * by clearHandler.
	 */
	private SeckillHandler seckillHandler;
	private User loginUser;
	/**
	 * These three lists grow through the add methods and are emptied only by clearData; lookups
	 * match a bean's title against "youji_" plus the youji id.
	 */
	private ArrayList<LikeNumBean> likeBeanArrayList = new ArrayList<>();
	private ArrayList<CommentNumBean> commentNumBeanArrayList = new ArrayList<>();
	private ArrayList<LeaderCheckBean> leaderCheckBeanArrayList = new ArrayList<>();
	private List<SeckillContentBean> seckillContentBeanList;
	private LiveInfo liveInfo;

	/**
	 * Reads the login user once, because later requests take its token from here. Image height is
	 * three quarters of the screen width, for example 1080 wide gives 810.
	 */
	public HomeAdapter(Activity context, ListView mListView, List<MainBoard> list) {
		super(context, list);
		this.mListView = mListView;
		loginUser = SharePrefUtil.getInstance().getLoginUser();
		imageWidth = AppUtils.getScreenWidth();
		imageHeight = imageWidth * 3 / 4;
	}

	/**
	 * The pending countdown tick is removed before the new list takes effect. The list object is
	 * kept as passed, and later countdown steps remove ended sales from it.
	 */
	public void setSeckillContentBeanList(List<SeckillContentBean> seckillContentBeanList) {
		if (seckillHandler != null) {
			seckillHandler.removeMessages(0);
		}
		this.seckillContentBeanList = seckillContentBeanList;
//		如果当前时间没有秒杀活动就移除数据
		if (seckillContentBeanList == null || seckillContentBeanList.isEmpty()) {
			// With no sale data, every type 5 module is removed from every board, and any board
			// left without modules is dropped from the list.
			for (int i = 0; i < list.size(); i++) {
//				如果是秒杀活动就移除屏幕
				MainBoard mainBoard = list.get(i);
				// j-- after a removal re-checks the index that the next module has shifted into;
				// for example [type1, type5, type5] becomes [type1].
				for (int j = 0; j < mainBoard.mods.size(); j++) {
					MainBoardModule mainBoardModule = mainBoard.mods.get(j);
					if (mainBoardModule.type == 5) {
						mainBoard.mods.remove(j);
						j--;
					}
				}
				// A board made only of sale modules is now empty and is removed; i-- keeps the
				// following board from being skipped.
				if (mainBoard.mods == null || mainBoard.mods.isEmpty()) {
					list.remove(i);
					i--;
				}
			}
		}
	}

	public void setCourseLiveInfo(LiveInfo outdoorsActiveLiveInfo) {
		this.liveInfo = outdoorsActiveLiveInfo;
	}

	public void setYoujiMap(Map youjiMap) {
		this.youjiMap = youjiMap;
	}

	public void addYoujiMap(Map youjiMap) {
		if (this.youjiMap == null) {
			this.youjiMap = new HashMap<>();
		}
		this.youjiMap.putAll(youjiMap);
	}

	public Map<String, Youji> getYoujiMap() {
		return youjiMap;
	}

	public ArrayList<CommentNumBean> getCommentNumBeanArrayList() {
		return commentNumBeanArrayList;
	}

	public ArrayList<LikeNumBean> getLikeBeanArrayList() {
		return likeBeanArrayList;
	}

	public void clearData() {
		likeBeanArrayList.clear();
		commentNumBeanArrayList.clear();
		leaderCheckBeanArrayList.clear();
	}

	public void addLikeNumBean(List<LikeNumBean> likeBeanArrayList) {
		this.likeBeanArrayList.addAll(likeBeanArrayList);
	}

	public void addCommentBean(List<CommentNumBean> commentNumBeanArrayList) {
		this.commentNumBeanArrayList.addAll(commentNumBeanArrayList);
	}

	public void addLeaderCheckInfos(List<LeaderCheckBean> leaderCheckBeanList) {
		this.leaderCheckBeanArrayList.addAll(leaderCheckBeanList);
	}

	public ArrayList<LeaderCheckBean> getLeaderCheckBeanArrayList() {
		return leaderCheckBeanArrayList;
	}

	/**
	 * Linear search returning the first bean whose title is "youji_" plus the id, such as
	 * "youji_42"; returns null for a null youji or when nothing matches.
	 */
	private CommentNumBean getCommentNumBean(Youji youji) {
		CommentNumBean commentNumBean = null;
		if (youji != null && commentNumBeanArrayList != null) {
			for (CommentNumBean temCommentNumBean : commentNumBeanArrayList) {
				if (TextUtils.equals("youji_"+youji.id,temCommentNumBean.getTitle())) {
					commentNumBean = temCommentNumBean;
					break;
				}
			}
		}
		return commentNumBean;
	}

	/**
	 * Same matching rule as getCommentNumBean, applied to the like counts.
	 */
	private LikeNumBean getLikeNumBean(Youji youji) {
		LikeNumBean likeNumBean = null;
		if (youji != null && likeBeanArrayList != null) {
			for (LikeNumBean temLikeNumBean : likeBeanArrayList) {
				if (TextUtils.equals("youji_"+youji.id,temLikeNumBean.getTitle())) {
					likeNumBean = temLikeNumBean;
					break;
				}
			}
		}
		return likeNumBean;
	}

	/**
	 * A null course makes checkCourseData do nothing and stops position 0 from being treated as
	 * the header type.
	 */
	public void setBearCourse(BearCourse bearCourse) {
		// This runs after the field is assigned, so checkCourseData sees the course passed to
		// this call.
		this.bearCourse = bearCourse;
		checkCourseData();
	}

	/**
	 * Reserves position 0 for the course header by inserting an empty MainBoard as a placeholder.
	 * If the first board is empty, or its first module is type 1, that board is replaced instead
	 * of pushed down. For example [A(type2), B] becomes [placeholder, A, B], while [A(type1), B]
	 * becomes [placeholder, B].
	 */
	private void checkCourseData() {
		if (bearCourse != null) {
			if (list == null || list.size() <= 0) {
				list.add(0, new MainBoard());
			} else {
				MainBoard mainBoard = list.get(0);
				if (mainBoard.mods == null || mainBoard.mods.size() <= 0) {
					list.remove(0);
					list.add(0, new MainBoard());
				} else {
					MainBoardModule mainBoardModule = mainBoard.mods.get(0);
					if (mainBoardModule.type == 1) {
						list.remove(0);
						list.add(0, new MainBoard());
					} else {
						list.add(0, new MainBoard());
					}
				}
			}
		}
	}

	/**
	 * Positions in the new list no longer match the old playing video, so the playing state is
	 * forgotten. Queued pager and countdown ticks are cancelled so they do not act on views bound
	 * to old data.
	 */
	public void refreshAdapter(List<MainBoard> list) {
		this.list = list;
		checkCourseData();
		playingRootPosition = -1;
		playingPosition = -1;
		playingHolder = null;
		for (Handler handlder : handlerList) {
			handlder.removeMessages(0);
		}
		if (seckillHandler!=null) {
			seckillHandler.removeMessages(0);
		}
	}

	/**
	 * Cancels queued ticks but keeps the handlers. A later getView re-queues a row's pager tick,
	 * and building a sale page restarts the countdown.
	 */
	public void onPauseHandler() {
		for (Handler hanlder : handlerList) {
			hanlder.removeMessages(0);
		}
		if (seckillHandler!=null) {
			seckillHandler.removeMessages(0);
		}
	}

	/**
	 * Also drops the handlers. The next sale page therefore creates a new SeckillHandler, and
	 * rebinding rows creates new pager handlers only for holders that lack one.
	 */
	public void clearHandler() {
		for (Handler hanlder : handlerList) {
			hanlder.removeMessages(0);
		}
		handlerList.clear();
		if (seckillHandler!=null) {
			seckillHandler.removeMessages(0);
			seckillHandler = null;
		}
	}

	/**
	 * Matches the values 0 to 3 returned by getItemViewType, which ListView uses to pick views of
	 * the right type for reuse.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Position 0 with a course is the header, type 3. Otherwise the board's m is shifted down by
	 * one, so m=2 gives 1, and m of 0 or less gives 0.
	 */
	@Override
	public int getItemViewType(int position) {
		int i;
		if (bearCourse != null && position == 0) {
			i = 3;
		} else {
			MainBoard mb = list.get(position);
			i = mb.m > 0 ? mb.m - 1 : 0;
		}
		return i;
	}

	/**
	 * start_time and end_time are seconds; multiplying by 1000L in long arithmetic gives Date
	 * milliseconds without int overflow. The range shows the full start date and only the month
	 * and day of the end.
	 */
	private void initCourseData(ViewHolder holder) {
		ImageCacheUtil.bindImage(mActivity, holder.courseImg, bearCourse.background);
		holder.nameText.setText(bearCourse.course_name);
		holder.timeText.setText(TimeTransHelper.dateToString(new Date(bearCourse.start_time * 1000L), "yyyy/MM/dd") + "-" + TimeTransHelper.dateToString(new Date(bearCourse.end_time * 1000L), "MM/dd"));

		if (!TextUtils.isEmpty(bearCourse.getPlace())) {
			// Places are split on "-". "A-A" shows "A", "A-B" shows "A•B", and parts after the
			// second are ignored. Input made only of dashes, such as "-", splits into an empty
			// array and hides the text.
			String[] placeArray = bearCourse.getPlace().split("-");
			if (placeArray.length == 1) {
				holder.placeText.setText(placeArray[0]);
			} else if (placeArray.length >= 2) {
				if (TextUtils.equals(placeArray[0], placeArray[1])) {
					holder.placeText.setText(placeArray[0]);
				} else {
					holder.placeText.setText(placeArray[0] + "•" + placeArray[1]);
				}
			} else {
				holder.placeText.setVisibility(View.GONE);
			}
		} else {
			holder.placeText.setVisibility(View.GONE);
		}

		// The day count comes from TimeUtil.daysOfTwo for the start date and now. A negative value
		// hides the countdown, and values under ten are zero-padded, so 7 shows as "07".
		int days = TimeUtil.daysOfTwo(new Date(bearCourse.start_time * 1000L), new Date());
		if (days < 0) {
			holder.countDownText.setVisibility(View.GONE);
		} else {
			if (days < 10) {
				holder.countDownText.setText("0" + days);
			} else {
				holder.countDownText.setText("" + days);
			}
		}
		// The progress line appears only when live info with an inner info object has been set
		// through setCourseLiveInfo.
		if (liveInfo != null && liveInfo.getInfo() != null) {
			holder.progressText.setVisibility(View.VISIBLE);
			holder.progressText.setText(liveInfo.getInfo().getText());
		} else {
			holder.progressText.setVisibility(View.GONE);
		}

	}

	/**
	 * A view is reused only when it carries a tag from an earlier bind. ListView offers views of
	 * the matching type because getItemViewType separates header, carousel and single-pager rows.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		final ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			switch (viewType) {
				case 3:
					convertView = inflater.inflate(R.layout.item_home_course_view, null);
					holder.courseImg = ((ImageView) convertView.findViewById(R.id.course_info_bg_image));
					holder.placeText = ((TextView) convertView.findViewById(R.id.course_info_place_text));
					holder.nameText = ((TextView) convertView.findViewById(R.id.course_info_name_text));
					holder.timeText = ((TextView) convertView.findViewById(R.id.course_info_time_text));
					holder.countDownText = ((TextView) convertView.findViewById(R.id.course_info_countdown_text));
					// The header image and the carousel are two thirds of the screen width tall,
					// for example 720 on a 1080 screen.
					holder.courseImg.getLayoutParams().height = (int) (AppUtils.getScreenWidth() / 3.0 * 2);
					holder.progressText = ((TextView) convertView.findViewById(R.id.course_info_progress_text));
					break;
				case 0:
					convertView = inflater.inflate(R.layout.item_home_pager, null);
					holder.viewPager = (ViewPager) convertView.findViewById(R.id.viewpager);
					holder.indicatorLayout = (LinearLayout) convertView.findViewById(R.id.indicator);
					holder.empty = (View) convertView.findViewById(R.id.item_home_empty_view);
					holder.viewPager.getLayoutParams().height = (int) (AppUtils.getScreenWidth() / 3.0 * 2);
					break;
				case 1:
					convertView = inflater.inflate(R.layout.item_home_onepager, null);
					holder.viewPager = (ViewPager) convertView.findViewById(R.id.viewpager);
					holder.indicatorLayout = (LinearLayout) convertView.findViewById(R.id.indicator);
					holder.empty = (View) convertView.findViewById(R.id.item_home_empty_view);
					// Single-pager rows use a 750:422 ratio, so a 1080 width gives 607 after
					// truncation.
					holder.viewPager.getLayoutParams().height = (int) (AppUtils.getScreenWidth() / 750.0 * 422);
					break;
				case 2:
					convertView = inflater.inflate(R.layout.item_home_onepager, null);
					holder.viewPager = (ViewPager) convertView.findViewById(R.id.viewpager);
					holder.indicatorLayout = (LinearLayout) convertView.findViewById(R.id.indicator);
					holder.empty = (View) convertView.findViewById(R.id.item_home_empty_view);
					holder.viewPager.getLayoutParams().height = (int) (AppUtils.getScreenWidth() / 750.0 * 422);
					break;
				default:
					break;
			}
			// Storing the holder lets the reuse branch below skip inflating and findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The header rebinds its data on every call, and a tap opens CourseInfoActivity with the
		// course as an extra.
		if (viewType == 3) {
			initCourseData(holder);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, CourseInfoActivity.class);
					intent.putExtra("bearCourse", bearCourse);
					mActivity.startActivity(intent);
				}
			});

		} else {
			// The row itself does nothing on tap; each page inside the pager sets its own click
			// handling.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			final MainBoard mb = list.get(position);
			// The empty view is shown on every row except the one at list position 0.
			if (position == 0) {
				holder.empty.setVisibility(View.GONE);
			} else {
				holder.empty.setVisibility(View.VISIBLE);
			}
			// Type 0 is the auto-advancing carousel. A new ViewPagerAdapter is set on each bind,
			// and dots and rotation are added only when there is more than one module.
			if (viewType == 0) {
				final ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(mActivity, position, mb.mods);
				holder.viewPager.setAdapter(pagerAdapter);
				if (mb.mods != null && mb.mods.size() > 1) {
					// Dot width, height and left margin all use AppUtils.getMediaHeight(), so the
					// dots are square and evenly spaced.
					int paddingIndicator = AppUtils.getMediaHeight();
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(paddingIndicator, paddingIndicator);
					ll.setMargins(paddingIndicator, 0, 0, 0);
					holder.indicatorLayout.removeAllViews();
					// The dot list is captured by the page-change listener below; the first dot
					// starts focused to match page 0.
					final List<ImageView> indicators = new ArrayList<ImageView>();
					for (int i = 0; i < mb.mods.size(); i++) {
						ImageView imageView = new ImageView(mActivity);
						imageView.setBackgroundResource(R.drawable.page_indicator_default);
						if (i == 0) {
							imageView.setBackgroundResource(R.drawable.page_indicator_focused);
						}
						indicators.add(imageView);
						holder.indicatorLayout.addView(imageView, ll);
					}
					// Each holder keeps one handler across recycling. A new one is registered in
					// handlerList; an existing one gets the new page count and has its queued tick
					// replaced, so only one advance is queued, 5000 ms away.
					if (holder.changePagerHanlder == null) {
						holder.changePagerHanlder = new ChangePagerHanlder(holder.viewPager, mb.mods.size());
						handlerList.add(holder.changePagerHanlder);
						holder.changePagerHanlder.sendEmptyMessageDelayed(0, 5000);
						holder.changePagerHanlder.setEnable(true);
					} else {
						holder.changePagerHanlder.setSize(mb.mods.size());
						holder.changePagerHanlder.setEnable(true);
						holder.changePagerHanlder.removeMessages(0);
						holder.changePagerHanlder.sendEmptyMessageDelayed(0, 5000);
					}
					// Handing the handler to the pager adapter lets a tap on a video page stop the
					// rotation.
					pagerAdapter.setChangePagerHanlder(holder.changePagerHanlder);
					final ViewHolder pagerHolder = holder;
					holder.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int position) {
							// After a video tap disables rotation, the next page change creates
							// and registers a fresh enabled handler, restarting rotation five
							// seconds later.
							if (pagerHolder.changePagerHanlder == null || pagerHolder.changePagerHanlder.isEnable() == false) {
								pagerHolder.changePagerHanlder = new ChangePagerHanlder(pagerHolder.viewPager, mb.mods.size());
								handlerList.add(pagerHolder.changePagerHanlder);
								pagerAdapter.setChangePagerHanlder(pagerHolder.changePagerHanlder);
								pagerHolder.changePagerHanlder.setEnable(true);
								pagerHolder.changePagerHanlder.sendEmptyMessageDelayed(0, 5000);
							}
							// Stamping the time makes handleMessage postpone the next advance so a
							// manual swipe is not followed at once by an automatic one.
							pagerHolder.changePagerHanlder.setLastTime(System.currentTimeMillis());
							// Each dot is set focused and then reset unless it is the selected
							// page, so only the selected dot ends up focused.
							for (int i = 0; i < indicators.size(); i++) {
								indicators.get(i).setBackgroundResource(R.drawable.page_indicator_focused);
								if (position != i) {
									indicators.get(i).setBackgroundResource(R.drawable.page_indicator_default);
								}
							}
						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {

						}

						@Override
						public void onPageScrollStateChanged(int arg0) {

						}
					});
				} else {
					// With one page or none, the old dots are removed, and the handler keeps size
					// 0 with its tick cancelled, so a stray message cannot advance the pager.
					if (holder.changePagerHanlder != null) {
						holder.indicatorLayout.removeAllViews();
						holder.changePagerHanlder.setSize(0);
						holder.changePagerHanlder.setEnable(true);
						holder.changePagerHanlder.removeMessages(0);
					}
				}
			} else if (viewType == 1) {
				// Type 1 and type 2 rows get a plain pager with no dots or auto-advance.
				holder.viewPager.setAdapter(new ViewPagerAdapter(mActivity, position, mb.mods));
			} else if (viewType == 2) {
				holder.viewPager.setAdapter(new ViewPagerAdapter(mActivity, position, mb.mods));
			}
		}
		return convertView;
	}

	/**
	 * One holder class serves all row types; only the fields for the inflated layout are filled,
	 * and the others stay null.
	 */
	public static final class ViewHolder {
		TextView titleText;
		ViewPager viewPager;
		LinearLayout indicatorLayout;
		RecyclerView recyclerView;
		ChangePagerHanlder changePagerHanlder;
		ImageView courseImg;
		TextView placeText;
		TextView nameText;
		TextView timeText;
		TextView countDownText;
		TextView progressText;
		View empty;
	}

	/**
	 * Used for video pages and youji pages; only the video path fills videoView, playButton and
	 * imageLayout.
	 */
	public final static class VideoViewHolder {
		public View itemLayout;
		public TextView titleText;
		public TextView subTitleText;
		public ImageView itemImage;
		public LinearLayout imagesLayout;
		public ImageView playButton;
		public FullScreenVideoView videoView;
		public TextView enrollButton;
		public TextView timeText;
		public View imageLayout;
		public View typeLayout;
		public ImageView youjiTypeNameImage;
		public TextView youjiTypeNameText;

		/**
		 * Only hides the play button; newView calls it for modules whose status is 3.
		 */
		public void setProgress(float progress) {
			playButton.setVisibility(View.INVISIBLE);
		}

		/**
		 * Setting the path makes the view prepare the video, and playback starts in the
		 * OnPreparedListener set in newView. Stopping shows the image again and pauses.
		 */
		public void setPlaying(boolean playing, String filePath) {
			if (playing) {
				videoView.setVisibility(View.VISIBLE);
				imageLayout.setVisibility(View.INVISIBLE);
				videoView.setVideoPath(filePath);
			} else {
				playButton.setVisibility(View.VISIBLE);
				imageLayout.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.INVISIBLE);
				videoView.pause();
			}
		}

		/**
		 * Play state is read from whether the video view is shown on screen, not from the player
		 * itself.
		 */
		public boolean isPlaying() {
			return videoView.isShown();
		}
	}

	public final static class CourseViewHolder {
		public View itemLayout;
		public TextView titleText;
		public TextView subTitleText;
		public ImageView itemImage;
		public TextView enrollButton;
		public TextView timeText;
	}

	/**
	 * Shows the countdown and a horizontal goods list for the first sale in a list shared with the
	 * adapter; the sale list must not be empty when initData is called.
	 */
	public static final class SeckillGoodsViewHolder {
		public View itemLayout;
		public View countDownView;
		public TextView titleText;
		public TextView hourText;
		public TextView minuteText;
		public TextView secondText;
		public RecyclerView goodsRecyclerView;
		private SeckillGoodsAdapter seckillGoodsAdapter;
		private SeckillHandler seckillHandler;
		private List<SeckillContentBean> seckillContentBeanList;
		private HomeAdapter homeAdapter;
		private Activity mActivity;

		/**
		 * The layout manager is set only the first time, because the RecyclerView keeps it across
		 * rebinds.
		 */
		public void initData(Activity activity, List<SeckillContentBean> seckillContentBeanList, SeckillHandler seckillHandler) {
			mActivity = activity;
			this.seckillContentBeanList = seckillContentBeanList;
			this.seckillHandler = seckillHandler;
			if (goodsRecyclerView.getLayoutManager() == null) {
				goodsRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
			}
			refreshData();
		}

		/**
		 * Reuses the RecyclerView's current adapter when there is one, and shows the goods of the
		 * sale at index 0 either way before updating the countdown.
		 */
		public void refreshData() {
			seckillGoodsAdapter = (SeckillGoodsAdapter) goodsRecyclerView.getAdapter();
			if (seckillGoodsAdapter == null) {
				seckillGoodsAdapter = new SeckillGoodsAdapter(mActivity, seckillContentBeanList.get(0).getSale_array());
				goodsRecyclerView.setAdapter(seckillGoodsAdapter);
			} else {
				seckillGoodsAdapter.setData(seckillContentBeanList.get(0).getSale_array());
				seckillGoodsAdapter.notifyDataSetChanged();
			}
			refreshTime();
		}

		/**
		 * Runs once a second through SeckillHandler message 0. An empty list stops the ticks and
		 * posts RefreshSeckillDataEvent on the default EventBus so new sale data can be fetched.
		 */
		public void refreshTime() {
			if (seckillContentBeanList.isEmpty()) {
				seckillHandler.removeMessages(0);
				EventBus.getDefault().post(new AppBusEvent.RefreshSeckillDataEvent());
				return;
			} else {
				SeckillContentBean seckillContentBean = seckillContentBeanList.get(0);
				// The current sale has ended: move on to the next one or request fresh data
				if (seckillContentBean.getEnd_time()<=System.currentTimeMillis()/1000) {
					seckillHandler.removeMessages(0);
					seckillContentBeanList.remove(0);
					// refreshData shows the next sale and calls refreshTime again, which restarts
					// the ticks; the return here keeps this call from scheduling a second tick.
					if (!seckillContentBeanList.isEmpty()) {
						refreshData();
					}else{
						EventBus.getDefault().post(new AppBusEvent.RefreshSeckillDataEvent());
					}
					return;
				}
			}
			long end_time = seckillContentBeanList.get(0).getEnd_time();
			long start_time = seckillContentBeanList.get(0).getStart_time();
			long timeLenght;
			int type;
			// All times are seconds. Before the start the countdown runs to start_time and uses
			// the "until start" title; after it, it runs to end_time with the "until end" title.
			if (start_time > System.currentTimeMillis()/1000) {
				timeLenght = start_time - System.currentTimeMillis()/1000;
				type = 1;
			} else {
				timeLenght = end_time - System.currentTimeMillis()/1000;
				type = 2;
			}
			if (timeLenght > 0) {
				// For example 3725 seconds gives hour 1, minute 2 and second 5, shown as "01",
				// "02" and "05".
				int hour = (int) Math.floor((timeLenght - 0) / 3600);
				int minute = (int) Math.floor((timeLenght - 0 - hour * 3600) / 60);
				int second = (int) Math.floor(timeLenght - 0 - hour * 3600 - minute * 60);
				if (type == 1) {
					titleText.setText("距抢购开始: ");
				} else {
					titleText.setText("距抢购结束: ");
				}
				hourText.setText(hour < 10 ? "0" + hour : "" + hour);
				minuteText.setText(minute < 10 ? "0" + minute : "" + minute);
				secondText.setText(second < 10 ? "0" + second : "" + second);
				// Each tick schedules the next, so the countdown keeps running until a removal or
				// a cancel breaks the chain.
				seckillHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				seckillHandler.removeMessages(0);
				seckillHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshTime();
					}
				}, 1000);
			}

		}
	}

	public final static class WebViewHolder {
		public View itemLayout;
		public TextView titleText;
		public TextView subTitleText;
		public ImageView itemImage;
	}

	/**
	 * Returns the last board's mi; it throws IndexOutOfBoundsException on an empty list.
	 */
	public int getLastId() {
		MainBoard mb = list.get(getCount() - 1);
		return mb.mi;
	}

	/**
	 * Only stops the video. playingHolder and its positions stay set, so a later play message for
	 * the same page goes through DownLoadHandler's toggle branch.
	 */
	public void stopPlaying() {
		if (playingHolder != null) {
			playingHolder.setPlaying(false, null);
		}
	}

	/**
	 * Stops the video only when one was recorded and its row has scrolled outside the ListView's
	 * visible positions.
	 */
	public void scrollToStopPlaying() {
		if (playingRootPosition >= 0 && !isCurrentListViewItemVisible(playingRootPosition)) {
			playingHolder.setPlaying(false, null);
		}
	}

	/**
	 * Builds a new page view for each module. rootPosition is the list row of the pager, and it
	 * identifies which video is playing.
	 */
	class ViewPagerAdapter extends AbstractViewPagerAdapter<MainBoardModule> {
		private int rootPosition;
		private ChangePagerHanlder changePagerHanlder;

		public void setChangePagerHanlder(ChangePagerHanlder changePagerHanlder) {
			this.changePagerHanlder = changePagerHanlder;
		}

		private Activity mActivity;

		public ViewPagerAdapter(Activity activity, int rootPosition, List<MainBoardModule> medias) {
			super(medias);
			this.rootPosition = rootPosition;
			this.mActivity = activity;
		}

		/**
		 * Dispatches on module.type: 1 lesson, 2 video, 3 youji, 4 web link, 5 flash sale; any
		 * other type is drawn like a web link.
		 */
		@Override
		public View newView(final int position) {
			View convertView;
			final MainBoardModule module = mData.get(position);
			if (module.type == 1) {
				final CourseViewHolder viewHolder = new CourseViewHolder();
				convertView = inflater.inflate(R.layout.item_home_onepager_lesson, null);
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.title_text);
				viewHolder.subTitleText = (TextView) convertView.findViewById(R.id.subtitle_text);
				viewHolder.enrollButton = (TextView) convertView.findViewById(R.id.enroll_button);
				viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
				viewHolder.itemLayout = convertView.findViewById(R.id.item_layout);
				viewHolder.timeText = (TextView) convertView.findViewById(R.id.time_text);
				ImageCacheUtil.bindImage(mActivity, viewHolder.itemImage, module.iu, "auto");
				viewHolder.titleText.setText(module.ti);
				viewHolder.subTitleText.setText(module.sti);
				// A select_type of "1" shows the enroll button, and any other value hides it.
				if (module.select_type.equals("1")) {
					viewHolder.enrollButton.setVisibility(View.VISIBLE);
				} else {
					viewHolder.enrollButton.setVisibility(View.GONE);
				}
				if (TextUtils.isEmpty(module.time)) {
					viewHolder.timeText.setVisibility(View.GONE);
				} else {
					viewHolder.timeText.setVisibility(View.VISIBLE);
					// module.time holds epoch milliseconds as text and is parsed straight into a
					// Date before formatting.
					viewHolder.timeText.setText(sdf.format(new Date(Long.parseLong(module.time))) + "课程");
				}
				viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
						intent.putExtra("url", module.url);
						mActivity.startActivity(intent);
					}
				});
			} else if (module.type == 2) {
				final VideoViewHolder viewHolder = new VideoViewHolder();

				convertView = inflater.inflate(R.layout.item_home_onepager_video, null);
				viewHolder.videoView = (FullScreenVideoView) convertView.findViewById(R.id.videoview);
				viewHolder.playButton = (ImageView) convertView.findViewById(R.id.video_play_button);
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.title_text);
				viewHolder.subTitleText = (TextView) convertView.findViewById(R.id.subtitle_text);
				viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
				viewHolder.itemLayout = convertView.findViewById(R.id.item_layout);
				viewHolder.imageLayout = convertView.findViewById(R.id.image_layout);
				ImageCacheUtil.bindImage(mActivity, viewHolder.itemImage, module.iu, "auto");
				// Status 3 hides the play button through setProgress; any other status shows it.
				if (module.status == 3) {
					viewHolder.setProgress((int) (module.getProgress() / 100f));
				} else {
					viewHolder.playButton.setVisibility(View.VISIBLE);
				}
				if (TextUtils.isEmpty(module.ti)) {
					viewHolder.titleText.setVisibility(View.GONE);
				} else {
					viewHolder.titleText.setVisibility(View.VISIBLE);
					viewHolder.titleText.setText(module.ti);
				}
				if (TextUtils.isEmpty(module.sti)) {
					viewHolder.subTitleText.setVisibility(View.GONE);
				} else {
					viewHolder.subTitleText.setVisibility(View.VISIBLE);
					viewHolder.subTitleText.setText(module.sti);
				}

				// Restarting on completion makes the video loop.
				viewHolder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						viewHolder.videoView.start();
					}
				});
				// The video size is handed to FullScreenVideoView before starting, so the view can
				// size itself to the clip.
				viewHolder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						viewHolder.videoView.setVideoWidth(mp.getVideoWidth());
						viewHolder.videoView.setVideoHeight(mp.getVideoHeight());
						viewHolder.videoView.start();
					}
				});
				// Returning true marks the error as handled, so the completion listener is not
				// called. Calling itemClick again sends the same page to DownLoadHandler; on wifi
				// that reaches the toggle branch and, while the video is shown, switches the page
				// back to its image.
				viewHolder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						AppUtils.showMsgCenter(mActivity, "播放视频失败");
						itemClick(rootPosition, position, module, viewHolder);
						return true;
					}
				});
				// Starting playback also disables and cancels the carousel rotation so the pager
				// does not slide away from the playing video.
				viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						itemClick(rootPosition, position, module, viewHolder);

						if (changePagerHanlder != null) {
							changePagerHanlder.setEnable(false);
							changePagerHanlder.removeMessages(0);
						}

					}
				});

				// A long press opens the full-screen player instead; returning true consumes the
				// press so the short-click handler does not also run.
				viewHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (TextUtils.isEmpty(module.url)) {
							AppUtils.showMsgCenter(mActivity, "无效的视频");
						} else {
							Intent intent = new Intent(mActivity, VideoPlayerActivity.class);
							intent.putExtra("playUrl", module.url);
							mActivity.startActivity(intent);
						}
						return true;
					}
				});

				// Each video page starts showing its image, with the video view hidden until
				// setPlaying(true).
				viewHolder.imageLayout.setVisibility(View.VISIBLE);
				viewHolder.videoView.setVisibility(View.INVISIBLE);
			} else if (module.type == 3) {
				// Youji pages need their entry in youjiMap, looked up by type_id; without one, no
				// view is built.
				Youji youji = null;
				if (youjiMap != null) {
					youji = youjiMap.get(module.type_id);
				}
				if (youji == null) {
					convertView = null;
				} else {
					final VideoViewHolder viewHolder = new VideoViewHolder();
					// layout_type picks the layout: 2 is video style, 3 is an image strip, and 4
					// falls through to the single-image default together with any other value.
					switch (youji.layout_type) {
						case 2:
							convertView = inflater.inflate(R.layout.item_home_onepager_youji_video, null);
							viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
							break;
						case 3:
							convertView = inflater.inflate(R.layout.item_home_onepager_youji_images, null);
							viewHolder.imagesLayout = (LinearLayout) convertView.findViewById(R.id.home_youji_images_layout);
							break;
						case 4:

						default:
							convertView = inflater.inflate(R.layout.item_home_onepager_youji, null);
							viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
							break;
					}

					// These views are looked up after inflating because the three layouts share
					// these ids.
					viewHolder.itemLayout = convertView.findViewById(R.id.item_layout);
					viewHolder.typeLayout = convertView.findViewById(R.id.home_youji_type_layout);
					viewHolder.titleText = (TextView) convertView.findViewById(R.id.title_text);
					viewHolder.timeText = (TextView) convertView.findViewById(R.id.time_text);
					viewHolder.youjiTypeNameImage = (ImageView) convertView.findViewById(R.id.home_youji_type_image);
					viewHolder.youjiTypeNameText = (TextView) convertView.findViewById(R.id.home_youji_type_text);
					switch (youji.layout_type) {
						case 2:
							// Video youji content is JSON for YoujiVideoInfo. A parse failure
							// leaves it null, and the time then shows a zeroed placeholder.
							YoujiVideoInfo youjiVideoInfo = null;
							try {
								youjiVideoInfo = new Gson().fromJson(youji.content, YoujiVideoInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The youji's own cover image takes priority over the module image.
							if (!TextUtils.isEmpty(youji.cover_image)) {
								ImageCacheUtil.bindImage(mActivity, viewHolder.itemImage, youji.cover_image);
							} else {
								ImageCacheUtil.bindImage(mActivity, viewHolder.itemImage, module.iu);
							}
							if (youjiVideoInfo != null) {
								viewHolder.timeText.setText(TimeUtil.getYoujiVideoShowTime(youjiVideoInfo.getVideo_time()));
							} else {
								viewHolder.timeText.setText("00 : 00 : 00");
							}
							break;
						case 3:
							// This hand-built type describes ArrayList<YoujiImageInfo>, so Gson
							// builds YoujiImageInfo elements rather than generic maps.
							ParameterizedType type = new ParameterizedType() {
								@Override
								public Type getRawType() {
									return ArrayList.class;
								}

								@Override
								public Type getOwnerType() {
									return null;
								}

								@Override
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
							// A parse failure or JSON null becomes an empty list, which hides
							// every image slot below.
							if (youjiImageInfos == null) {
								youjiImageInfos = new ArrayList<>();
							}
							// The slots are the children of imagesLayout, cast to ImageView. With
							// two images and three slots, the first two are filled and the third
							// is hidden.
							for (int i = 0; i < viewHolder.imagesLayout.getChildCount(); i++) {
								ImageView imageView = (ImageView) viewHolder.imagesLayout.getChildAt(i);
								if (i >= youjiImageInfos.size()) {
									imageView.setVisibility(View.GONE);
								} else {
									imageView.setVisibility(View.VISIBLE);
									ImageCacheUtil.bindImage(mActivity, imageView, youjiImageInfos.get(i).getImage_url(), "small");
								}

							}
							// An empty time falls back to 0, the epoch, instead of failing in
							// parseLong.
							Long time = TextUtils.isEmpty(module.time) ? 0 : Long.parseLong(module.time);
							viewHolder.timeText.setText(sdf.format(new Date(time)));
							break;
						case 4:

						default:
							if (!TextUtils.isEmpty(youji.cover_image)) {
								ImageCacheUtil.bindImage(mActivity, viewHolder.itemImage, youji.cover_image);
							} else {
								ImageCacheUtil.bindImage(mActivity, viewHolder.itemImage, module.iu);
							}
							// time was declared in case 3 but shares the switch block's scope, so
							// assigning it here is legal even when case 3 did not run.
							time = TextUtils.isEmpty(module.time) ? 0 : Long.parseLong(module.time);
							viewHolder.timeText.setText(sdf.format(new Date(time)));
							break;
					}
					viewHolder.titleText.setText(module.ti);
					viewHolder.youjiTypeNameText.setText(youji.category);
					// category_image is a comma-separated list. The second entry is used only for
					// image-strip youji when present, otherwise the first; an empty value clears
					// the image with resource 0.
					if (TextUtils.isEmpty(youji.category_image)) {
						viewHolder.youjiTypeNameImage.setImageResource(0);
					} else {
						String images[] = youji.category_image.split(",");
						if (images.length > 1&&youji.layout_type==3) {
							ImageCacheUtil.bindImage(mActivity, viewHolder.youjiTypeNameImage, images[1]);
						} else {
							ImageCacheUtil.bindImage(mActivity, viewHolder.youjiTypeNameImage, images[0]);
						}
					}

					final Youji youjiItem = youji;
					// Tapping the category area opens YoujiListActivity filtered by the youji's
					// category id and name.
					viewHolder.typeLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mActivity, YoujiListActivity.class);
							intent.putExtra("category_id", youjiItem.category_id);
							intent.putExtra("category_name", youjiItem.category);
							mActivity.startActivity(intent);
						}
					});
					viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The youji is read from the map again at tap time and the module's
							// fields are written onto that object. Because the map holds that
							// object, the change is visible to every later lookup.
							Youji youji = null;
							if (youjiMap != null) {
								youji = youjiMap.get(module.type_id);
							}
							if (youji != null) {
								youji.id = module.type_id;
								youji.title = module.ti;
								youji.time = TextUtils.isEmpty(module.time) ? 0 : Long.parseLong(module.time);
								youji.youji_url = module.url;
								youji.cover_image = module.iu;
								Fragment fragment = new YoujiInfoFragment();
								Bundle bundle = new Bundle();
								bundle.putParcelable("youji", youji);
								// Layouts with an item image, except layout 4, pass its on-screen
								// Y position and height so the fragment can place itself relative
								// to the image.
								if (viewHolder.itemImage != null && youji.layout_type != 4) {
									int[] location = new int[2];
									viewHolder.itemImage.getLocationOnScreen(location);
									bundle.putInt("locationY", location[1]);
									bundle.putInt("height", viewHolder.itemImage.getHeight());
								}
								fragment.setArguments(bundle);

								// The activity must be a FragmentActivity with a
								// youjiinfo_content_frame container. commitAllowingStateLoss
								// avoids an exception when the tap arrives after the activity has
								// saved its state.
								FragmentTransaction ft = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();
								ft.add(R.id.youjiinfo_content_frame, fragment);
								ft.addToBackStack(fragment.getClass().getName());
								ft.commitAllowingStateLoss();
							}

						}
					});
				}
			} else if (module.type == 4) {
				final WebViewHolder viewHolder = new WebViewHolder();
				convertView = inflater.inflate(R.layout.item_home_onepager_web, null);
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.title_text);
				viewHolder.subTitleText = (TextView) convertView.findViewById(R.id.subtitle_text);
				viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
				viewHolder.itemLayout = convertView.findViewById(R.id.item_layout);
				ImageCacheUtil.bindImage(mActivity, viewHolder.itemImage, module.iu, "auto");
				viewHolder.titleText.setText(module.ti);
				viewHolder.subTitleText.setText(module.sti);

				if (!TextUtils.isEmpty(module.url)) {
					viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
							intent.putExtra("url", module.url);
							mActivity.startActivity(intent);
						}
					});
				} else {
					// Without a url, any earlier listener is removed so the page does nothing on
					// tap.
					viewHolder.itemLayout.setOnClickListener(null);
				}
			} else if (module.type == 5) {
				final SeckillGoodsViewHolder viewHolder = new SeckillGoodsViewHolder();
				convertView = inflater.inflate(R.layout.item_home_onepager_seckill, null);
				viewHolder.countDownView = convertView.findViewById(R.id.item_seckill_head_count_down_view);
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.item_seckill_head_count_down_title_text);
				viewHolder.hourText = (TextView) convertView.findViewById(R.id.item_seckill_head_count_down_hour_text);
				viewHolder.minuteText = (TextView) convertView.findViewById(R.id.item_seckill_head_count_down_minute_text);
				viewHolder.secondText = (TextView) convertView.findViewById(R.id.item_seckill_head_count_down_second_text);
				viewHolder.goodsRecyclerView = (RecyclerView) convertView.findViewById(R.id.item_seckill_goods_rv);
				// Every sale page shares this one handler. The queued tick is cancelled before the
				// handler is pointed at the new holder, so only one countdown runs and it updates
				// the newest views.
				if (seckillHandler == null) {
					seckillHandler = new SeckillHandler();
				}
				seckillHandler.removeMessages(0);
				if (seckillContentBeanList == null || seckillContentBeanList.isEmpty()) {
					// With no sale data the countdown is made INVISIBLE, so it keeps its space in
					// the layout.
					viewHolder.countDownView.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.countDownView.setVisibility(View.VISIBLE);
					seckillHandler.setSeckillGoodsViewHolder(viewHolder);
					viewHolder.initData(mActivity, seckillContentBeanList, seckillHandler);
				}
			} else {
				WebViewHolder viewHolder = new WebViewHolder();
				convertView = inflater.inflate(R.layout.item_home_onepager_web, null);
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.title_text);
				viewHolder.subTitleText = (TextView) convertView.findViewById(R.id.subtitle_text);
				viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
				viewHolder.itemLayout = convertView.findViewById(R.id.item_layout);
				ImageCacheUtil.bindImage(mActivity, viewHolder.itemImage, module.iu, "auto");
				viewHolder.titleText.setText(module.ti);
				viewHolder.subTitleText.setText(module.sti);

				if (!TextUtils.isEmpty(module.url)) {
					viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
							intent.putExtra("url", module.url);
							mActivity.startActivity(intent);
						}
					});
				} else {
					viewHolder.itemLayout.setOnClickListener(null);
				}
			}
			return convertView;
		}

	}

	/**
	 * Message 0 advances the pager. enable and size gate each advance, and lastTime records the
	 * last manual page change.
	 */
	class ChangePagerHanlder extends Handler {
		private ViewPager viewPager;
		private int size;
		private boolean enable = true;

		public void setLastTime(long lastTime) {
			this.lastTime = lastTime;
		}

		private long lastTime;

		public boolean isEnable() {
			return enable;
		}

		public ChangePagerHanlder(ViewPager viewPager, int size) {
			this.viewPager = viewPager;
			this.size = size;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public void setSize(int size) {
			this.size = size;
		}

		@Override
		public void handleMessage(Message msg) {
			// Auto-advance the pager, postponing if the user changed page less than 3s ago
			if (enable == true && size > 1) {
				// For example, a page chosen 1200 ms ago gives distance 1200, which is under 3000,
				// so the retry comes 3800 ms later, 5000 ms after the manual change.
				long distance = System.currentTimeMillis() - lastTime;
				if (distance < 3000) {
					sendEmptyMessageDelayed(0, 5000 - distance);
				} else {
					int changePosition = viewPager.getCurrentItem() + 1;
					viewPager.setCurrentItem(changePosition);
					sendEmptyMessageDelayed(0, 5000);
				}
			}

		}
	}

	/**
	 * Handles messages for one video page: what 1 logs the progress value, and what 2 carries the
	 * path to play and decides which holder plays.
	 */
	class DownLoadHandler extends Handler {
		int rootPosition;
		int position;
		VideoViewHolder holder;

		public DownLoadHandler(int rootPosition, int position, VideoViewHolder holder) {
			this.rootPosition = rootPosition;
			this.position = position;
			this.holder = holder;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					float progress = msg.getData().getFloat("progress");
					AppUtils.log("progress" + progress);
					break;
				case 2:
					String filePath = msg.getData().getString("filePath");
					// Three cases. Nothing playing starts this page. A different row or page stops
					// the old video and starts this one. The same row and page toggles play. For
					// example, with row 2 page 0 playing, a tap on row 2 page 1 takes the second
					// branch.
					if (playingHolder == null) {
						holder.setPlaying(true, filePath);
						playingRootPosition = rootPosition;
						playingPosition = position;
						playingHolder = holder;
					} else if (playingHolder != null
							&& (playingRootPosition != rootPosition || (playingRootPosition == rootPosition
							&& playingPosition != position))) {
						playingHolder.setPlaying(false, null);
						holder.setPlaying(true, filePath);
						playingRootPosition = rootPosition;
						playingPosition = position;
						playingHolder = holder;
					} else if (playingHolder != null
							&& playingPosition == position) {
						playingRootPosition = rootPosition;
						playingPosition = position;
						playingHolder = holder;
						holder.setPlaying(holder.isPlaying() ? false : true, filePath);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The bounds are inclusive and are ListView positions, so a row counts as visible while any
	 * part of it is on screen.
	 */
	private boolean isCurrentListViewItemVisible(int position) {
		int first = mListView.getFirstVisiblePosition();
		int last = mListView.getLastVisiblePosition();
		return (first <= position && position <= last);
	}

	/**
	 * An empty url only shows a message. Off wifi, a dialog asks first, and only the positive
	 * button sends the url as "filePath" in a what=2 message; other buttons do nothing.
	 */
	private void itemClick(final int rootPosition, final int position, final MainBoardModule mb, final VideoViewHolder holder) {
		if (TextUtils.isEmpty(mb.url)) {
			AppUtils.showMsgCenter(mActivity, "无效的视频");
		} else {
			final DownLoadHandler handler = new DownLoadHandler(rootPosition, position, holder);
			if (!AppUtils.checkWifiConnection(mActivity)) {
				DialogImpl.getInstance().showDialog(mActivity, null, "没有连接wifi,确定使用移动网络？", new DialogCallBack() {
					@Override
					public void onClick(int what) {
						switch (what) {
							case Dialog.BUTTON_POSITIVE:
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("filePath", mb.url);
								msg.setData(data);
								msg.what = 2;
								handler.sendMessage(msg);
								break;
							default:
								break;
						}
					}
				});

			} else {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("filePath", mb.url);
				msg.setData(data);
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * collected 0 selects the collect endpoint, and anything else selects uncollect. The token
	 * comes from loginUser, so a logged-in user is required.
	 */
	private void doCollect(final Youji youji, final CheckedTextView collectText) {
		final String s;
		if (youji.collected == 0) {
			s = "/youji/collect";
		} else {
			s = "/youji/uncollect";
		}
		Request request = Request.getRequset(s);
		HttpHelper httpHelper = new HttpHelper(mActivity);
		httpHelper.post(request, "正在提交...", new AbstractHttpListener() {

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("token", loginUser.tk);
				params.put("youji_id", youji.id);
				return params;
			}

			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				if (status == Constants.STATUS_SUCCESS) {
					// On success the local flag, the count shown and the checked state flip
					// together. On failure the server's message is shown and nothing changes.
					if (s.equals("/youji/collect")) {
						AppUtils.showMsgCenter(mActivity, "收藏成功");
						youji.collected = 1;
						youji.collect_num = youji.collect_num + 1;
						collectText.setText("" + youji.collect_num);
						collectText.setChecked(true);
					} else {
						AppUtils.showMsgCenter(mActivity, "取消成功");
						youji.collected = 0;
						youji.collect_num = youji.collect_num - 1;
						collectText.setText("" + youji.collect_num);
						collectText.setChecked(false);
					}
				} else {
					AppUtils.showMsgCenter(mActivity, response.getMsg());
				}
			}
		});
	}

	/**
	 * Static, so it holds no reference to the adapter. Message 0 calls refreshTime on the holder
	 * most recently set, which newView sets before the first tick is sent.
	 */
	public static class SeckillHandler extends Handler {

		private SeckillGoodsViewHolder seckillGoodsViewHolder;

		public void setSeckillGoodsViewHolder(SeckillGoodsViewHolder seckillGoodsViewHolder) {
			this.seckillGoodsViewHolder = seckillGoodsViewHolder;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					seckillGoodsViewHolder.refreshTime();
					break;
			}
		}
	}
}
