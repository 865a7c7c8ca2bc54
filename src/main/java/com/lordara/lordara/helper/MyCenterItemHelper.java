/*
 * Builds and binds one row view of a personal feed list. The constructor inflates a layout chosen
 * by view type and caches its child views; initData then fills them from a Feed, wires each
 * clickable child to one shared click listener, and applies send status, like state, tags and body
 * content. The shared listener dispatches on view id to other screens, a delete dialog, a resend
 * through the adapter, or a share popup whose buttons build payloads from the feed's pictures,
 * thumbnail or travel segments. A like tap changes the feed's like list and count at once and then
 * posts to the server. A busy flag and a pending flag, guarded by the helper's own monitor, hold
 * at most one follow-up request while one is in flight.
 */
package com.lordara.lordara.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.flowlayout.FlowLayout;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.link.FeedLink;
import com.lordara.lordara.helper.link.Link;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Comment;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.LabelInfo;
import com.lordara.lordara.model.LikeUser;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.model.Travel;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.MyCenterImageGridAdapter;
import com.lordara.lordara.ui.adapter.MyCenterListAdapter;
import com.lordara.lordara.ui.discovery.IqiyiWebViewActivity;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;
import com.lordara.lordara.ui.feed.FeedInfoActivity;
import com.lordara.lordara.ui.feed.FeedTagGridActivity;
import com.lordara.lordara.ui.feed.TravelActivity;
import com.lordara.lordara.ui.msg.FriendApplyActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.ui.user.UserListActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.AttProgressView;
import com.lordara.lordara.view.CircularImage;
import com.lordara.lordara.view.CollapsibleTextView;
import com.lordara.lordara.view.FeedRecUserView;
import com.lordara.lordara.view.windows.PopupAnimWindow;
import com.lordara.lordara.view.windows.PopupCopyWindow;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * One instance owns one inflated row. The fields hold that row's views and the Feed from the
 * latest initData, so every click and network callback acts on whichever feed was bound last.
 */
public class MyCenterItemHelper {

	private Activity mActivity;
	private ImageView videoImage, videoPlayButton, headImageIco, travelImage,
			singleImage;
	private GridView gridView;
	private CollapsibleTextView contentText;
	private CircularImage headImage;
	private TextView recMoreButton;

	/* 推荐LAYOUT */
	private FeedRecUserView recContentLayout1, recContentLayout2,
			recContentLayout3;

	/**
	 * These are left null for view type 4, because that layout skips the shared view lookup in
	 * initView.
	 */
	public TextView commentButton, delButton, shareButton;
	private TextView usernameText, titleText, timeText;
	private TextView travelText, catText;
	// 刷新关注状态进度条
	AttProgressView attView;
	/**
	 * Null when the Activity constructor is used. The comment, delete, resend and row clicks and
	 * the like callbacks test it to tell list use from standalone use.
	 */
	private MyCenterListAdapter mAdapter;
	private FlowLayout tagLayout;
	/**
	 * Colour state list applied to every tag text view that initTagLayout creates.
	 */
	private ColorStateList tagTextColor;

	/**
	 * Loaded and given square bounds in initView for every type except 4; getTagIcon picks one of
	 * them per label.
	 */
	private Drawable tagOtherDrawable, tagEquipDrawable, tagLocationDrawable;

	/**
	 * Resolved once per helper. spanDefaultColor tints name links in comments, and lightgreyColor
	 * and resendColor colour the status text in initFeedStatus.
	 */
	private int spanDefaultColor, lightgreyColor, resendColor;
	private View convertView;

	private User loginUser, user;
	/**
	 * position is -1 when the one-argument initData is used. It travels in intents and decides
	 * whether like results are posted on the event bus.
	 */
	private int viewType, position;// 视图类型,index
	private Feed feed;

	/**
	 * Takes the activity from the adapter, which enables every click path that requires mAdapter.
	 */
	public MyCenterItemHelper(MyCenterListAdapter mAdapter, int viewType,
			User loginUser) {
		this.mAdapter = mAdapter;
		this.loginUser = loginUser;
		mActivity = mAdapter.getContext();
		initView(viewType);
	}

	/**
	 * Standalone variant, so mAdapter stays null. Comment, delete and row clicks are then never
	 * wired, and showDelDialog cannot be reached.
	 */
	public MyCenterItemHelper(Activity activity, int viewType, User loginUser) {
		this.loginUser = loginUser;
		mActivity = activity;
		initView(viewType);
	}

	/**
	 * Inflates one layout with no parent, then caches the views of that layout. Types 0, 1, 2 and
	 * 5 carry a collapsible text view. Type 1 adds a single image, 2 a video thumbnail and play
	 * button, 3 a travel image and text, 4 three recommended-user slots and a more button, and 5 a
	 * grid. Any other value inflates the text layout but caches no body view.
	 */
	private void initView(int viewType) {
		this.viewType = viewType;
		switch (viewType) {
		case 0:// 文字型
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.item_mycenter_text, null);
			contentText = (CollapsibleTextView) convertView
					.findViewById(R.id.content_text);
			break;
		case 1:
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.item_mycenter_image, null);
			singleImage = (ImageView) convertView
					.findViewById(R.id.single_item_image);
			contentText = (CollapsibleTextView) convertView
					.findViewById(R.id.content_text);
			break;
		case 2:
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.item_mycenter_video, null);
			videoImage = (ImageView) convertView.findViewById(R.id.video_image);
			videoPlayButton = (ImageView) convertView
					.findViewById(R.id.video_play_button);
			contentText = (CollapsibleTextView) convertView
					.findViewById(R.id.content_text);
			break;
		case 3:
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.item_mycenter_travel, null);
			travelImage = (ImageView) convertView
					.findViewById(R.id.travel_image);
			travelText = (TextView) convertView.findViewById(R.id.travel_text);
			break;
		case 4:
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.item_mycenter_recommend, null);
			recContentLayout1 = (FeedRecUserView) convertView
					.findViewById(R.id.rec_content_layout1);
			recContentLayout2 = (FeedRecUserView) convertView
					.findViewById(R.id.rec_content_layout2);
			recContentLayout3 = (FeedRecUserView) convertView
					.findViewById(R.id.rec_content_layout3);
			recMoreButton = (TextView) convertView
					.findViewById(R.id.rec_more_button);
			break;
		case 5:
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.item_mycenter_grid, null);
			gridView = (GridView) convertView.findViewById(R.id.gridview);
			contentText = (CollapsibleTextView) convertView
					.findViewById(R.id.content_text);
			break;
		default:
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.item_mycenter_text, null);
			break;
		}
		// The recommend layout has none of the common header, footer or tag views. Those views and
		// their resources are looked up only for other types and stay null for type 4.
		if (viewType != 4) {
			Resources resources = mActivity.getResources();
			spanDefaultColor = resources.getColor(R.color.feed_comment_name_color);
			lightgreyColor = resources.getColor(R.color.greylight);
			resendColor = resources.getColor(R.color.resend_text_color);
			int tagIconWidth = (int) resources.getDimension(R.dimen.feed_item_tag_ic_width);
			tagOtherDrawable = resources.getDrawable(R.drawable.tag_other_icon);
			tagEquipDrawable = resources.getDrawable(R.drawable.tag_equip_icon);
			tagLocationDrawable = resources.getDrawable(R.drawable.tag_location_icon);
			// setCompoundDrawables draws a drawable at its own bounds, so each icon is made a
			// square whose side is the tag icon dimension.
			tagOtherDrawable.setBounds(0, 0, tagIconWidth, tagIconWidth);
			tagEquipDrawable.setBounds(0, 0, tagIconWidth, tagIconWidth);
			tagLocationDrawable.setBounds(0, 0, tagIconWidth, tagIconWidth);
			tagTextColor = mActivity.getResources().getColorStateList(
					R.color.grey_greylight_color);

			headImageIco = (ImageView) convertView
					.findViewById(R.id.head_image_small_iv);
			// Forces the small badge beside the avatar to a 10dp square, whatever size the layout
			// file gives it.
			headImageIco.getLayoutParams().height = AppUtils.dpToPx(10);
			headImageIco.getLayoutParams().width = AppUtils.dpToPx(10);

			headImage = (CircularImage) convertView
					.findViewById(R.id.head_image);
			titleText = (TextView) convertView.findViewById(R.id.title_text);
			usernameText = (TextView) convertView
					.findViewById(R.id.username_text);
			catText = (TextView) convertView.findViewById(R.id.cat_text);
			timeText = (TextView) convertView.findViewById(R.id.time_text);

			delButton = (TextView) convertView.findViewById(R.id.del_button);

			commentButton = (TextView) convertView
					.findViewById(R.id.comment_btn);
			shareButton = (TextView) convertView.findViewById(R.id.share_btn);
			attView = (AttProgressView) convertView.findViewById(R.id.att_view);
			likeButton = (CheckedTextView) convertView
					.findViewById(R.id.like_btn);

			tagLayout = (FlowLayout) convertView.findViewById(R.id.tag_layout);
		}

	}

	/**
	 * Returns the row inflated in initView; the same view is rebound on each initData call.
	 */
	public View getView() {
		return convertView;
	}

	/**
	 * Binds with no list position and no author. Position -1 keeps like results off the event bus,
	 * and the null user hides the follow view and is handed to UserUtil.getUserRole.
	 */
	public void initData(Feed feed) {
		initData(feed, -1, null);
	}

	/**
	 * Null-safe because several optional views exist only in some layouts and are null in the
	 * others.
	 */
	private void setOnClickListener(View view) {
		if (view != null) {
			view.setOnClickListener(buttonOnClickListener);
		}
	}

	/**
	 * Recommendation feeds skip all common wiring and status setup and go straight to
	 * initFeedType. For other feeds, listeners are attached first, and initFeedStatus may then
	 * disable some of those views so their clicks do nothing.
	 */
	public void initData(Feed feed, final int position, User user) {
		this.position = position;
		this.feed = feed;
		this.user = user;
		if (feed.fty != Feed.Type.RECOMMAND.value()) {
			if (mAdapter != null) {
				commentButton.setOnClickListener(buttonOnClickListener);
				delButton.setOnClickListener(buttonOnClickListener);
				convertView.setOnClickListener(buttonOnClickListener);
			}
			attView.setClickListener(buttonOnClickListener);
			catText.setOnClickListener(buttonOnClickListener);
			shareButton.setOnClickListener(buttonOnClickListener);
			likeButton.setOnClickListener(buttonOnClickListener);
			headImage.setOnClickListener(buttonOnClickListener);

			// These go through the null-safe helper because each one exists only in some layouts.
			// The travel and like-text views are found by id on every bind.
			setOnClickListener(videoPlayButton);
			setOnClickListener(contentText);
			setOnClickListener(singleImage);
			setOnClickListener(convertView.findViewById(R.id.travel_layout));
			setOnClickListener(convertView.findViewById(R.id.like_text));

			initFeedStatus();
			initCommView();
		}
		initFeedType();
	}

	/**
	 * Fills the footer and header from the bound feed. Counts fall back to fixed labels when zero
	 * or below: cs 0 shows the comment label, while cs 12 shows "12".
	 */
	private void initCommView() {
		commentButton.setText(feed.cs > 0 ? "" + feed.cs
				: "评论");
		timeText.setText(TimeUtil.getShowFeedTime(new Date(feed.fct)));
		// Only the login user's own feeds show the delete button, and on those feeds the follow
		// view is always hidden.
		if (feed.ui == loginUser.ui) {
			delButton.setVisibility(View.VISIBLE);
		} else {
			delButton.setVisibility(View.GONE);
		}
		if (feed.li == 0) {
			likeButton.setChecked(false);
		} else {
			likeButton.setChecked(true);
		}
		if (feed.ui == loginUser.ui) {
			attView.setVisibility(View.GONE);
		} else {
			// For other authors the follow view shows only when the passed user has isf 2, which
			// is the same value that opens the friend apply screen on click.
			if (user != null && user.isf == 2) {
				attView.setVisibility(View.VISIBLE);
			} else {
				attView.setVisibility(View.GONE);
			}
		}
		likeButton.setText(feed.lcs > 0 ? "" + feed.lcs : "赞");
		// UserViewHelper gets the avatar, badge and name views and draws them from the role and
		// the feed's un and iu.
		int userRole = UserUtil.getUserRole(user);
		new UserViewHelper(headImage, headImageIco, usernameText)
				.initData(mActivity, userRole, feed.un, feed.iu);
	}

	/**
	 * A negative status marks a feed that has not been sent. Status -2 keeps delete and the
	 * category text enabled, so that text acts as a resend button. Status -1 disables both and
	 * shows the sending text. Any other negative value disables the actions but leaves delete and
	 * the category text as they were.
	 */
	public void initFeedStatus() {
		if (feed.status < 0) {// 待发送或发送失败
			commentButton.setEnabled(false);
			shareButton.setEnabled(false);
			attView.setEnabled(false);
			likeButton.setEnabled(false);
			convertView.setEnabled(false);

			catText.setTextColor(resendColor);
			if (feed.status == -2) {
				delButton.setEnabled(true);
				catText.setEnabled(true);
				catText.setText("重新发送");
			} else if (feed.status == -1) {
				delButton.setEnabled(false);
				catText.setEnabled(false);
				catText.setText("发送中...");
			}
		} else {// 精选
			// Any status of zero or above turns the category text into a passive label. It shows
			// fr in a coloured font tag followed by a fixed suffix, or empty text when fr is null,
			// and all actions are re-enabled.
			catText.setTextColor(lightgreyColor);
			catText.setText(feed.fr == null ? "" : Html
					.fromHtml("<font color='#0398da'>" + feed.fr
							+ "</font>精选"));
			commentButton.setEnabled(true);
			catText.setEnabled(false);
			shareButton.setEnabled(true);
			attView.setEnabled(true);
			likeButton.setEnabled(true);
			delButton.setEnabled(true);
			convertView.setEnabled(true);
		}
	}

	/**
	 * Binds the body for the current view type. Only type 4 reads sua and wires the more button.
	 */
	public void initFeedType() {

		if (viewType == 5) {// 图片
			tagLayout.setVisibility(View.GONE);
			MyCenterImageGridAdapter gridAdapter = new MyCenterImageGridAdapter(
					mActivity, feed, true);
			// Two to four pictures use two columns at half the screen width plus the small margin.
			// One picture, or five and more, use three columns at three fifths plus twice the
			// margin. Example: a 1080px screen with a 10px margin gives 550px for three pictures
			// and 668px for six.
			int size = feed.psa.size();
			RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) gridView
					.getLayoutParams();
			int marginSmall = AppUtils.getSmallHeight();
			if (size > 1 && size < 5) {
				int grid2And4Width = AppUtils.getScreenWidth() / 2
						+ marginSmall;
				gridView.setNumColumns(2);
				ll.width = grid2And4Width;
			} else {
				gridView.setNumColumns(3);
				ll.width = AppUtils.getScreenWidth() * 3 / 5 + marginSmall * 2;
			}
			gridView.setAdapter(gridAdapter);
			setContent();
		} else if (viewType == 1) {// 图文
			tagLayout.setVisibility(View.GONE);
			if (feed.psa == null || feed.psa.size() == 0) {
				singleImage.setVisibility(View.GONE);
			} else {
				singleImage.setVisibility(View.VISIBLE);
				PicLabel picLabel = feed.psa.get(0);
				int picWidth;
				int picHeight;
				// The single picture is square, 150dp capped at half the screen width. With a
				// 720px screen and dpToPx(150) returning 450, the cap of 360 wins and the image is
				// 360 by 360.
				int maxHeight = AppUtils.getScreenWidth() / 2;
				int maxWidth = maxHeight;

				if (AppUtils.dpToPx(150) > maxWidth) {
					picHeight = maxHeight;
					picWidth = maxWidth;
				} else {
					picHeight = AppUtils.dpToPx(150);
					picWidth = picHeight;
				}
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) singleImage
						.getLayoutParams();
				imageParams.width = picWidth;
				imageParams.height = picHeight;

				ImageCacheUtil
						.bindImage(mActivity, singleImage, picLabel.pu,"media");
			}
			setContent();
		} else if (viewType == 2) {// 视频
			// The thumbnail side is two fifths of the screen plus the small margin; for example,
			// 1080 and 10 give 442. New params replace whatever layout rules the thumbnail had.
			int videoWidth = AppUtils.getScreenWidth() * 2 / 5
					+ AppUtils.getSmallHeight();
			videoImage.setLayoutParams(new RelativeLayout.LayoutParams(
					videoWidth, videoWidth));
			ImageCacheUtil.bindImage(mActivity, videoImage, feed.vtu,"media");
			initTagLayout();
			setContent();
		} else if (viewType == 3) {
			// Builds a preview by walking fs. Text segments are appended with an ellipsis while
			// the collected text is under 80 characters, and the first non-empty URL is bound
			// once. The walk stops once there is an image and more than 80 characters. Example:
			// texts of 50 and 50 characters, then a URL, give 106 characters plus the image.
			titleText.setText(feed.ft);
			Travel travel;
			boolean haveImage = false;
			String text = "";
			// Cleared first so a reused row never keeps the previous feed's travel text or image,
			// even when fs is null and the method returns early.
			travelText.setText(text);
			travelImage.setImageBitmap(null);
			if (feed.fs == null) {
				initTagLayout();
				return;
			}
			for (int i = 0; i < feed.fs.size(); i++) {
				travel = feed.fs.get(i);
				if (haveImage && text.length() > 80) {
					break;
				}
				if (!TextUtils.isEmpty(travel.text) && text.length() < 80) {
					text += travel.text + "...";
				} else if (!haveImage && travel.url != null
						&& travel.url.length() > 0) {
					ImageCacheUtil.bindImage(mActivity, travelImage, travel.url,"media");
					haveImage = true;
				}
				// Keeps the image empty until some segment has bound one, so an older bitmap does
				// not linger.
				if (!haveImage) {
					travelImage.setImageBitmap(null);
				}
				travelText.setText(text);
			}
			initTagLayout();
		} else if (viewType == 0) {// 文字

			initTagLayout();
			setContent();
		} else if (viewType == 4) {
			// The more button is wired before the empty check, so it works even when sua is empty.
			// In that case the three slots keep the visibility they had before.
			setOnClickListener(recMoreButton);
			if (feed.sua == null || feed.sua.size() <= 0) {
				return;
			}
			// All slots are hidden first and then one is shown per user. Fewer than three users
			// leave the remaining slots hidden, and users after the third are ignored.
			recContentLayout1.setVisibility(View.GONE);
			recContentLayout2.setVisibility(View.GONE);
			recContentLayout3.setVisibility(View.GONE);

			for (int i = 0; i < feed.sua.size(); i++) {
				User user = feed.sua.get(i);
				FeedRecUserView recUserView = null;
				switch (i) {
				case 0:
					recUserView = recContentLayout1;
					break;
				case 1:
					recUserView = recContentLayout2;
					break;
				case 2:
					recUserView = recContentLayout3;
					break;
				default:
					break;
				}
				// only three slots are available
				if (recUserView == null) {
					break;
				}
				recUserView.setVisibility(View.VISIBLE);
				recUserView.initData(user);
				// Both the slot and its inner click target go to the shared listener, which
				// expects the clicked view's tag to hold a User.
				recUserView.setOnClickListener(buttonOnClickListener);
				recUserView.setClickListener(buttonOnClickListener);
			}

		}
	}

	/**
	 * Hides the text when fn is empty. Otherwise it shows the trimmed fn at the feed's saved
	 * collapse state, and the listener writes every state change back to feed.state so the state
	 * survives a later rebind.
	 */
	private void setContent() {
		if (TextUtils.isEmpty(feed.fn)) {
			contentText.setVisibility(View.GONE);
			contentText.setStateChangeListenner(null);
		} else {
			contentText
					.setStateChangeListenner(new CollapsibleTextView.StateChangeListenner() {

						@Override
						public void stateChange(int state) {
							feed.state = state;
						}
					});
			contentText.setVisibility(View.VISIBLE);

			contentText.setDesc(feed.fn.trim(), feed.state);

			// A long press opens a copy popup. Tapping the popup copies the pressed view's current
			// text, using the framework clipboard on API 11 and up and the older text clipboard
			// below that. Returning false leaves the long press unconsumed.
			contentText.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					TextView textView = new TextView(mActivity);
					textView.setText("复制");
					textView.setTextColor(mActivity.getResources()
							.getColorStateList(R.color.white_color));
					textView.setGravity(Gravity.CENTER);
					final PopupCopyWindow popupLocation = new PopupCopyWindow(
							mActivity);
					popupLocation.setContentView(textView);
					popupLocation.show(view);
					textView.setOnClickListener(new View.OnClickListener() {

						@SuppressLint("NewApi")
						@Override
						public void onClick(View v) {
							// The text is read from the long-pressed view, not from the popup's
							// own text view that shares the same local name.
							TextView textView = (TextView) view;
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								android.content.ClipboardManager cm = (android.content.ClipboardManager) mActivity
										.getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(textView.getText().toString());
								popupLocation.dismiss();
							} else {
								android.text.ClipboardManager cm = (android.text.ClipboardManager) mActivity
										.getSystemService(Context.CLIPBOARD_SERVICE);
								cm.setText(textView.getText().toString());
								popupLocation.dismiss();
							}
						}
					});
					return false;
				}
			});
		}
	}

	/**
	 * 获取评论列表可点击的links
	 */
	private List<Link> getCommentClickableLinks(TextView commentText,
			final Comment comment) {
		// Sets the comment line on the given view and returns its name links. For a reply, the
		// text is un, the reply word, can, a colon and ctx, and the target link spans can.
		// Example: un "Ann" and can "Bo" give start 5 and end 7.
		List<Link> links = new ArrayList<Link>();
		if (comment.can != null) {// 回复别人的评论
			String text = comment.un + "回复" + comment.can + "：" + comment.ctx;
			commentText.setText(text);
			int s = (comment.un + "回复").length();
			int e = s + comment.can.length();
			Link link = new FeedLink(comment.can);
			link.setStart(s).setEnd(e).setTextColor(spanDefaultColor)
					.setHighlightAlpha(.4f);
			link.setOnClickListener(new Link.OnClickListener() {
				@Override
				public void onClick(String clickedText) {
					Intent intent = new Intent(mActivity,
							UserInfoActivity.class);
					intent.putExtra("ui", comment.cai);
					mActivity.startActivity(intent);
				}
			});
			links.add(link);
		} else {// 直接评论feed

			String text = comment.un + "：" + comment.ctx;
			commentText.setText(text);
		}
		// The author link always covers the first un.length() characters, since both text forms
		// start with un. It is added after any reply link.
		int start = 0, end = comment.un.length();
		Link link = new FeedLink(comment.un);
		link.setStart(start).setEnd(end).setTextColor(spanDefaultColor)
				.setHighlightAlpha(.4f);
		link.setOnClickListener(new Link.OnClickListener() {
			@Override
			public void onClick(String clickedText) {
				Intent intent = new Intent(mActivity, UserInfoActivity.class);
				intent.putExtra("ui", comment.ui);
				mActivity.startActivity(intent);
			}
		});
		links.add(link);
		return links;
	}

	/**
	 * Rebuilds the tag row from lsa on each bind. Old children are removed first, so rebinding
	 * never adds to the tags of an earlier feed.
	 */
	public void initTagLayout() {

		if (feed.lsa != null && feed.lsa.size() > 0) {
			tagLayout.setVisibility(View.VISIBLE);
			tagLayout.removeAllViews();
			for (int i = 0; i < feed.lsa.size(); i++) {
				final LabelInfo labelInfo = feed.lsa.get(i);
				TextView textView = new TextView(mActivity);
				textView.setSingleLine();
				textView.setTextSize(12);
				int media = AppUtils.getMediaHeight();
				textView.setPadding(media, 0, media, 0);
				textView.setCompoundDrawablePadding(media);
				textView.setTextColor(tagTextColor);
				// The label text prefers lbs, then lbt, and is otherwise empty, cut to 8
				// characters plus an ellipsis. A 10-character lbs shows its first 8 characters
				// followed by the ellipsis.
				String lbs = "";
				if (labelInfo.lbs != null) {
					lbs = labelInfo.lbs;
				} else if (labelInfo.lbt != null) {
					lbs = labelInfo.lbt;
				}
				if (lbs.length() > 8) {
					lbs = lbs.substring(0, 8) + "...";
				}
				textView.setText(lbs);
				textView.setCompoundDrawables(
						getTagIcon(labelInfo.lty), null, null, null);
				tagLayout.addView(textView);
				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A tap opens the tag grid only when lbi is above zero. The title prefers
						// lbt and then lbs, the reverse of the order used for the shown text.
						if (labelInfo.lbi > 0) {
							Intent intent = new Intent(mActivity,
									FeedTagGridActivity.class);
							intent.putExtra("lbi", labelInfo.lbi);
							intent.putExtra("title",
									labelInfo.lbt != null ? labelInfo.lbt
											: labelInfo.lbs != null ? labelInfo.lbs
													: "");
							mActivity.startActivity(intent);
						}
					}
				});
			}
		} else {
			tagLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * lty 1 and 2 pick the tag_equip_icon and tag_location_icon drawables; 0 and every other value
	 * get tag_other_icon. The same Drawable instances are shared by all tags in this row.
	 */
	private Drawable getTagIcon(int lty) {
		Drawable drawable;
		switch (lty) {
		case 1:
			drawable = tagEquipDrawable;
			break;
		case 2:
			drawable = tagLocationDrawable;
			break;
		case 0:
		default:
			drawable = tagOtherDrawable;
			break;
		}
		return drawable;
	}

	/**
	 * One listener serves every clickable child and dispatches on view id. Ids that match no case,
	 * such as the row itself or the content text, open the feed detail screen, but only when an
	 * adapter is present.
	 */
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.del_button:
				showDelDialog();
				break;
			case R.id.share_btn:
				new PopupShareWindows(mActivity, shareButton);
				break;
			case R.id.video_play_button:
				// For vt 1, a fixed player URL prefix is removed from vu, and the text before the
				// next slash becomes the id passed to the web view screen. Every other vt hands
				// the whole vu to the native player.
				if (feed.vu != null) {
					if (feed.vt == 1) {
						Intent intent = new Intent(mActivity,
								IqiyiWebViewActivity.class);
						
						String temp = feed.vu.replaceAll("http://player.youku.com/player.php/sid/", "");
						String vid = temp.substring(0, temp.indexOf("/"));
						intent.putExtra("vid", vid);
						mActivity.startActivity(intent);
					} else {
						Intent intent = new Intent(mActivity,
								VideoPlayerActivity.class);
						intent.putExtra("playUrl", feed.vu);
						mActivity.startActivity(intent);
					}
				}
				break;
			case R.id.like_text:
				Intent intent = new Intent(mActivity, UserListActivity.class);
				intent.putExtra("fi", feed.fi);
				intent.putExtra("type", 0);
				mActivity.startActivity(intent);
				break;
			case R.id.like_btn:
				// dolikeClick is synchronized on the helper, the same monitor that the network
				// background callback takes.
				v.setEnabled(false);
				CheckedTextView cv = ((CheckedTextView) v);
				dolikeClick(cv);
				v.setEnabled(true);
				break;
			case R.id.comment_btn:
				if (mAdapter != null) {
					Intent intentFeed = new Intent(mActivity,
							FeedInfoActivity.class);
					intentFeed.putExtra("feed", feed);
					intentFeed.putExtra("position", position);
					intentFeed.putExtra("fragmentEnter", true);
					mActivity.startActivity(intentFeed);
				}
				break;
			case R.id.travel_layout:
				Intent intent1 = new Intent(mActivity, TravelActivity.class);
				intent1.putExtra("feed", feed);
				mActivity.startActivity(intent1);
				break;
			case R.id.single_item_image:
				Intent intent2 = new Intent(mActivity, ImageActivity.class);
				// Opens the first picture full screen with a zoom transition. This id is found
				// only in the single-image layout.
				intent2.putExtra("picLabel", feed.psa.get(0));
				mActivity.startActivity(intent2);
				mActivity.overridePendingTransition(R.anim.zoom_in_enter,
						R.anim.zoom_out_exit);
				break;
			case R.id.cat_text:
				// Resend path, reachable only while status -2 left this text enabled. It shows the
				// sending text, disables delete and the text itself as status -1 would, and lets
				// the adapter publish the feed.
				if (mAdapter != null) {
					((TextView) v).setText("发送中...");
					mAdapter.publish(feed);
					delButton.setEnabled(false);
					v.setEnabled(false);
				}
				break;
			case R.id.head_image:
				Intent intent3 = new Intent(mActivity, UserInfoActivity.class);
				intent3.putExtra("ui", feed.ui);
				intent3.putExtra("position", position);
				mActivity.startActivity(intent3);
				break;
			case R.id.att_progress_button:
				// The follow button's tag holds its AttProgressView. For recommendation feeds,
				// that view's tag holds the User to act on; otherwise the helper's user decides.
				// Both branches act only when isf is 2.
				AttProgressView attView = (AttProgressView) v.getTag();
				if (feed.fty == Feed.Type.RECOMMAND.value()) {
					User follow = (User) attView.getTag();
					if (follow.isf == 2) {
						Intent intent4 = new Intent(mActivity,
								FriendApplyActivity.class);
						intent4.putExtra("ui", follow.ui);
						intent4.putExtra("name", follow.un);
						mActivity.startActivity(intent4);
					}
				} else {
					if (user.isf == 2) {
						Intent intent5 = new Intent(mActivity,
								FriendApplyActivity.class);
						intent5.putExtra("ui", feed.ui);
						intent5.putExtra("name", feed.un);
						mActivity.startActivity(intent5);
					}
				}
				break;
			case R.id.rec_more_button:
				Intent intent6 = new Intent(mActivity, UserListActivity.class);
				// Opens the user list for the login user with type 3.
				intent6.putExtra("ui", loginUser.ui);
				intent6.putExtra("type", 3);
				mActivity.startActivity(intent6);
				break;
			case R.id.rec_content_layout1:
			case R.id.rec_content_layout2:
			case R.id.rec_content_layout3:
			case R.id.rec_user_image:
				// All four ids rely on the clicked view's tag holding the User whose profile
				// opens.
				User user = (User) v.getTag();
				Intent intent7 = new Intent(mActivity, UserInfoActivity.class);
				intent7.putExtra("ui", user.ui);
				mActivity.startActivity(intent7);
				break;
			default:
				if (mAdapter == null) {
					return;
				}
				Intent intentFeed = new Intent(mActivity, FeedInfoActivity.class);
				intentFeed.putExtra("feed", feed);
				intentFeed.putExtra("position", position);
				intentFeed.putExtra("fragmentEnter", true);
				mActivity.startActivity(intentFeed);
			}
		}

	};

	/**
	 * True while a like request is in flight. A tap during that time sends nothing and only sets
	 * overLike.
	 */
	boolean isLiking;
	boolean overLike;// 当点击过多时,上次请求已经完成
	CheckedTextView likeButton;
	boolean fireScroll = false;

	/**
	 * Runs after a request succeeds while overLike is set, with isLiked being the server state
	 * just confirmed. If the button now differs from that state, it sends the matching request and
	 * stays busy. If they agree, the taps cancelled out and the busy flag clears. Example: a like
	 * is sent, then two taps uncheck and recheck; on success the button is checked and isLiked is
	 * true, so nothing is sent.
	 */
	private void overLike(boolean isLiked) {
		String task = null;
		if (likeButton.isChecked() && !isLiked) {// 喜欢
			task = "/like/add";
		} else if (!likeButton.isChecked() && isLiked) {// 不喜欢
			task = "/like/del";
		}
		overLike = false;
		if (task == null) {
			isLiking = false;
			return;
		}
		isLiking = true;
		doLikeHttp(task, feed, position);
	}

	/**
	 * 从前列表点击事件区分
	 */
	private synchronized void dolikeClick(CheckedTextView cv) {
		String task = null;
		if (!cv.isChecked()) {// 喜欢
			cv.setChecked(true);
			addLikeUser();
			task = "/like/add";
			Animation animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.active_collec_anim);
			cv.startAnimation(animation);
		} else if (cv.isChecked()) {// 不喜欢
			cv.setChecked(false);
			delLikeUser();
			task = "/like/del";
		}
		// Uses the lcs that addLikeUser or delLikeUser has just changed.
		likeButton.setText(feed.lcs > 0 ? "" + feed.lcs : "赞");
		if (!isLiking) {
			doLikeHttp(task, feed, position);
			isLiking = true;
			overLike = false;
		} else if (task != null) {
			overLike = true;
		}
	}

	/**
	 * Posts a like add or delete. request.requestId carries the task path, and every callback
	 * compares it with the delete path to tell which action this request was.
	 */
	private void doLikeHttp(String task, final Feed feed, final int position) {
		new HttpHelper(mActivity).post(Request.getRequset(task),
				new AbstractHttpListener() {

					@Override
					public void doInUI(Request request, Response response) {// 主线程
						// On success the button is only re-enabled. On failure it is also reset to
						// the opposite of the failed action and relabelled. Both happen only when
						// there is no adapter or the adapter reports the position as visible.
						int status = response.getSuccess();
						if (status == Constants.STATUS_SUCCESS) {
							if (mAdapter == null
									|| mAdapter
											.isCurrentListViewItemVisible(position)) {
								likeButton.setEnabled(true);
							}
						} else {
							if (mAdapter == null
									|| mAdapter
											.isCurrentListViewItemVisible(position)) {
								likeButton.setEnabled(true);
								if (request.requestId.equals("/like/del")) {
									likeButton.setChecked(true);
								} else {
									likeButton.setChecked(false);
								}
								likeButton
										.setText(feed.lcs > 0 ? ""
												+ feed.lcs : "赞");
							}
						}
					}

					@Override
					public void doInBackground(Request request, Response response) {// 后台线程
						// Holds the same monitor as dolikeClick, so a tap cannot change overLike
						// or isLiking between this check and the follow-up send.
						synchronized (MyCenterItemHelper.this) {

						int status = response.getSuccess();
						if (status == Constants.STATUS_SUCCESS) {
							// With a pending tap, overLike receives the server state this request
							// produced: true unless it was a delete.
							if (overLike) {
								overLike(!request.requestId.equals("/like/del"));
							} else {
								isLiking = false;
							}
							// li mirrors the confirmed result, and getParams sends it with the
							// next delete.
							if (request.requestId.equals("/like/del")) {
								feed.li = 0;
							} else {
								feed.li = 1;
							}
							// Standalone use with a real position tells other screens through the
							// event bus, using event code 4 and the updated feed.
							if (mAdapter == null && position >= 0) {
								AppBusEvent.FeedFragmentEvent fragmentEvent = new AppBusEvent.FeedFragmentEvent(
										4, position);
								fragmentEvent.li = feed.li;
								fragmentEvent.feed = feed;
								EventBus.getDefault().post(fragmentEvent);
							}
						} else {
							// On failure the optimistic list change is undone by applying the
							// reverse of the failed request, again only for a visible row or when
							// there is no adapter.
							isLiking = false;
							if (mAdapter == null
									|| mAdapter
											.isCurrentListViewItemVisible(position)) {
								if (request.requestId.equals("/like/del")) {
									addLikeUser();
								} else {
									delLikeUser();
								}
							}
						}
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						// Every request sends tk and fi, and deletes also send the current li.
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("fi", feed.fi);
						if (request.requestId.equals("/like/del")) {
							params.put("li", feed.li);
						}
						return params;
					}
				});
	}

	/**
	 * Copies the login user's iu, ui, ug and un into a new LikeUser. It prepends that entry and
	 * adds one to lcs unless la already contains an equal entry, a test decided by LikeUser's
	 * equals. A null la is created first.
	 */
	private void addLikeUser() {
		LikeUser likeUser = new LikeUser();
		likeUser.iu = loginUser.iu;
		likeUser.ui = loginUser.ui;
		likeUser.ug = loginUser.ug;
		likeUser.un = loginUser.un;
		if (feed.la == null) {
			feed.la = new ArrayList<LikeUser>();
		}

		if (!feed.la.contains(likeUser)) {
			feed.lcs += 1;
			feed.la.add(0, likeUser);
		}
	}

	/**
	 * Removes the first entry whose ui equals the login user's and subtracts one from lcs. A null
	 * list or no match changes nothing.
	 */
	private void delLikeUser() {
		if (feed.la == null) {
			return;
		}
		LikeUser lUser;
		for (int i = 0; i < feed.la.size(); i++) {
			lUser = feed.la.get(i);
			if (lUser.ui == loginUser.ui) {
				feed.la.remove(i);
				feed.lcs -= 1;
				break;
			}
		}
	}

	/**
	 * Only the positive button asks the adapter to delete the feed. Since the delete button is
	 * wired only when an adapter exists, mAdapter is set whenever this runs.
	 */
	private void showDelDialog() {
		DialogImpl.getInstance().showDialog(mActivity, null, "确定删除",
				new DialogCallBack() {
					public void onClick(int what) {
						switch (what) {
						case DialogInterface.BUTTON_POSITIVE:
							mAdapter.delRequset(feed);
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Shows itself from the constructor, full width and anchored to the bottom of the parent's
	 * window. The background drawable, focus and outside-touch settings let a touch outside the
	 * popup dismiss it.
	 */
	public class PopupShareWindows extends PopupAnimWindow {

		public PopupShareWindows(Context mContext, View parent) {
			super(mContext, R.layout.popupwindows_sharenew);

			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);

			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);

			setContentView(popView);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			// Each of the five buttons shares the bound feed and then dismisses with animation.
			// bt3 calls shareToQQ with 1, and bt4 calls it with 2.
			TextView bt1 = (TextView) popView
					.findViewById(R.id.item_popupwindows_weixincycle);
			TextView bt2 = (TextView) popView
					.findViewById(R.id.item_popupwindows_weixinfriend);
			TextView bt3 = (TextView) popView.findViewById(R.id.item_popupwindows_qq);
			TextView bt4 = (TextView) popView
					.findViewById(R.id.item_popupwindows_qzone);
			TextView bt5 = (TextView) popView
					.findViewById(R.id.item_popupwindows_weibo);

			bt1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareToWeiXin(true);
					animDismiss();
				}
			});
			bt2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareToWeiXin(false);
					animDismiss();
				}
			});
			bt3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareToQQ(1);
					animDismiss();
				}
			});
			bt4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareToQQ(2);
					animDismiss();
				}
			});
			bt5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					shareToWeibo();
					animDismiss();
				}
			});

		}
	}

	/**
	 * Picks the thumbnail by feed type. A picture feed snapshots the single image when psa has one
	 * entry, and the grid otherwise, through the drawing cache. Video uses the thumbnail's current
	 * bitmap, or the vtu URL when that bitmap is null. Travel uses its first text and first http
	 * image. Any other type uses the app logo with fn.
	 */
	private void shareToWeiXin(boolean isTimeline) {
		if (feed.fty == Feed.Type.PICTURE.value()) {
			View view;
			if (feed.psa.size() == 1) {
				view = singleImage;
			} else {
				view = gridView;
			}
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			Bitmap bitmap = view.getDrawingCache();
			view.setDrawingCacheEnabled(false);
			WXShareHelper.getInstance().shareWeb(feed.fu, bitmap,
					mActivity.getResources().getString(R.string.app_name),
					feed.fn, isTimeline, null);
		} else if (feed.fty == Feed.Type.VIDEO.value()) {
			Bitmap bitmap = ((BitmapDrawable) videoImage.getDrawable())
					.getBitmap();
			String title = mActivity.getResources().getString(R.string.app_name);
			if (bitmap == null) {
				WXShareHelper.getInstance().shareWeb(mActivity, feed.fu,
						feed.vtu, title, feed.fn, isTimeline, null);
			} else {
				WXShareHelper.getInstance().shareWeb(feed.fu, bitmap,
						title, feed.fn, isTimeline, null);
			}
		} else if (feed.fty == Feed.Type.TRAVEL.value()) {
			Travel travel;
			boolean haveImage = false, haveText = false;
			String des = "", imageUrl = null;
			// Scans fs once for the first non-empty text and the first non-empty URL. A URL not
			// starting with http still counts as found, so later http URLs are skipped and the
			// logo is used. Example: a local path, then an http URL, then a text give des as that
			// text and no imageUrl.
			for (int i = 0; feed.fs != null && i < feed.fs.size(); i++) {
				travel = feed.fs.get(i);
				if (haveImage && haveText) {
					break;
				}
				if (!haveText && travel.text != null && travel.text.length() > 0) {
					des = travel.text;
					haveText = true;
				} else if (!haveImage && travel.url != null
						&& travel.url.length() > 0) {
					if (travel.url.startsWith("http")) {
						imageUrl = travel.url;
					}
					haveImage = true;
				}
			}
			if (!TextUtils.isEmpty(imageUrl)) {
				WXShareHelper.getInstance().shareWeb(mActivity, feed.fu,
						imageUrl, feed.ft, des, isTimeline, null);
			} else {
				Bitmap bitmap = BitmapUtil.drawableToBitmap(mActivity
						.getResources().getDrawable(R.drawable.logo_ic));
				WXShareHelper.getInstance().shareWeb(feed.fu, bitmap,
						feed.ft, des, isTimeline, null);
			}
		} else {
			Bitmap bitmap = BitmapUtil.drawableToBitmap(mActivity
					.getResources().getDrawable(R.drawable.logo_ic));
			WXShareHelper.getInstance().shareWeb(feed.fu, bitmap,
					mActivity.getResources().getString(R.string.app_name),
					feed.fn, isTimeline, null);
		}
	}

	/**
	 * type 1 goes to shareToQQ and any other value to shareToQzone. Local bitmaps are written with
	 * BitmapUtil.saveBitmap and passed as a file path. The picture branch for type 2 sends every
	 * psa URL instead of a snapshot.
	 */
	private void shareToQQ(int type) {
		if (feed.fty == Feed.Type.PICTURE.value()) {
			View view;
			if (feed.psa.size() == 1) {
				view = singleImage;
			} else {
				view = gridView;
			}
			if (type == 1) {
				view.setDrawingCacheEnabled(true);
				view.buildDrawingCache();
				Bitmap bitmap = view.getDrawingCache();
				view.setDrawingCacheEnabled(false);
				File file = BitmapUtil.saveBitmap(bitmap);
				QQShareHelper.getInstance().shareToQQ(
						mActivity,
						mActivity.getResources().getString(R.string.app_name),
						feed.fn, feed.fu, file.getAbsolutePath());
			} else {
				ArrayList<String> imageUrls = new ArrayList<String>();
				for (int i = 0; i < feed.psa.size(); i++) {
					imageUrls.add(feed.psa.get(i).pu);
				}
				QQShareHelper.getInstance().shareToQzone(
						mActivity,
						mActivity.getResources().getString(R.string.app_name),
						feed.fn, feed.fu, imageUrls);
			}

		} else if (feed.fty == Feed.Type.VIDEO.value()) {
			if (type == 1) {
				QQShareHelper.getInstance().shareToQQ(
						mActivity,
						mActivity.getResources().getString(R.string.app_name),
						feed.fn, feed.fu, feed.vtu);
			} else {
				QQShareHelper.getInstance().shareToQzone(
						mActivity,
						mActivity.getResources().getString(R.string.app_name),
						feed.fn, feed.fu, feed.vtu);
			}
		} else if (feed.fty == Feed.Type.TRAVEL.value()) {
			Travel travel;
			boolean haveImage = false, haveText = false;
			String des = null, imageUrl = null;
			// Same scan as in shareToWeiXin, except that des stays null when fs holds no text.
			for (int i = 0; feed.fs != null && i < feed.fs.size(); i++) {
				travel = feed.fs.get(i);
				if (haveImage && haveText) {
					break;
				}
				if (!haveText && travel.text != null && travel.text.length() > 0) {
					des = travel.text;
					haveText = true;
				} else if (!haveImage && travel.url != null
						&& travel.url.length() > 0) {
					if (travel.url.startsWith("http")) {
						imageUrl = travel.url;
					}
					haveImage = true;
				}
			}
			// Without an http image, the logo is saved to a file and its path takes the URL's
			// place.
			if (TextUtils.isEmpty(imageUrl)) {
				Bitmap bitmap = BitmapUtil.drawableToBitmap(mActivity
						.getResources().getDrawable(R.drawable.logo_ic));
				File file = BitmapUtil.saveBitmap(bitmap);
				imageUrl = file.getAbsolutePath();
			}
			if (type == 1) {
				QQShareHelper.getInstance().shareToQQ(mActivity, feed.ft,
						des, feed.fu, imageUrl);
			} else {
				QQShareHelper.getInstance().shareToQzone(mActivity,
						feed.ft, des, feed.fu, imageUrl);
			}
		} else {
			Bitmap bitmap = BitmapUtil.drawableToBitmap(mActivity
					.getResources().getDrawable(R.drawable.logo_ic));
			File file = BitmapUtil.saveBitmap(bitmap);
			if (type == 1) {
				QQShareHelper.getInstance().shareToQQ(
						mActivity,
						mActivity.getResources().getString(R.string.app_name),
						feed.fn, feed.fu, file.getAbsolutePath());
			} else {
				QQShareHelper.getInstance().shareToQzone(
						mActivity,
						mActivity.getResources().getString(R.string.app_name),
						feed.fn, feed.fu, file.getAbsolutePath());
			}
		}
	}

	/**
	 * Snapshots and the logo are scaled by ResizeBitmapAsWidth to width 100 before sharing. Video
	 * thumbnails and http travel images are passed as URLs instead.
	 */
	private void shareToWeibo() {
		if (feed.fty == Feed.Type.PICTURE.value()) {
			View view;
			if (feed.psa.size() == 1) {
				view = singleImage;
			} else {
				view = gridView;
			}
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			Bitmap bitmap = view.getDrawingCache();
			view.setDrawingCacheEnabled(false);
			Bitmap thumbBmp = BitmapUtil.ResizeBitmapAsWidth(bitmap, 100);
			WeiboShareHelper.getInstance(mActivity).shareWeb(
					mActivity.getResources().getString(R.string.app_name),
					feed.fn, feed.fu, thumbBmp, null);
		} else if (feed.fty == Feed.Type.VIDEO.value()) {
			WeiboShareHelper.getInstance(mActivity).shareWeb(
					mActivity.getResources().getString(R.string.app_name),
					feed.fn, feed.fu, feed.vtu, null);
		} else if (feed.fty == Feed.Type.TRAVEL.value()) {
			Travel travel;
			boolean haveImage = false, haveText = false;
			String des = null, imageUrl = null;
			// Same first-text and first-URL scan as the other share methods; a non-http URL still
			// ends the image search.
			for (int i = 0; feed.fs != null && i < feed.fs.size(); i++) {
				travel = feed.fs.get(i);
				if (haveImage && haveText) {
					break;
				}
				if (!haveText && travel.text != null && travel.text.length() > 0) {
					des = travel.text;
					haveText = true;
				} else if (!haveImage && travel.url != null
						&& travel.url.length() > 0) {
					if (travel.url.startsWith("http")) {
						imageUrl = travel.url;
					}
					haveImage = true;
				}
			}
			if (TextUtils.isEmpty(imageUrl)) {
				Bitmap bitmap = BitmapUtil.drawableToBitmap(mActivity
						.getResources().getDrawable(R.drawable.logo_ic));
				Bitmap thumbBmp = BitmapUtil.ResizeBitmapAsWidth(bitmap, 100);
				WeiboShareHelper.getInstance(mActivity).shareWeb(feed.ft,
						des, feed.fu, thumbBmp, null);
			} else {
				WeiboShareHelper.getInstance(mActivity).shareWeb(feed.ft,
						des, feed.fu, imageUrl, null);
			}
		} else {
			Bitmap bitmap = BitmapUtil.drawableToBitmap(mActivity
					.getResources().getDrawable(R.drawable.logo_ic));
			Bitmap thumbBmp = BitmapUtil.ResizeBitmapAsWidth(bitmap, 100);
			WeiboShareHelper.getInstance(mActivity).shareWeb(
					mActivity.getResources().getString(R.string.app_name),
					feed.fn, feed.fu, thumbBmp, null);
		}
	}
}
