/*
 * Shows one feed post in full: a header built from the post's type (text, single image, video,
 * travel section preview or picture grid) sits above a paged comment list, with like, comment,
 * reply, delete and follow actions. onCreate takes the feed from the intent or fetches it by id;
 * initTopView then inflates the header and initData fills the author, counters, liker avatars and
 * type-specific content. Likes change the UI at once and are then sent over HTTP, with isLiking
 * and overLike keeping one request in flight and letting the last toggle win. New comments are
 * shown at once, posted, then reloaded, and changes reach other screens through EventBus events
 * that carry the list position.
 */
package com.lordara.lordara.ui.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.bean.WordErrorData;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.helper.WordCheckHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.LeaderCheckInfosGetListener;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Comment;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.LabelInfo;
import com.lordara.lordara.model.LikeUser;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.model.Travel;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.FeedCommentAdapter;
import com.lordara.lordara.ui.adapter.MyCenterImageGridAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;
import com.lordara.lordara.ui.msg.FriendApplyActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.ui.user.UserListActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.AttProgressView;
import com.lordara.lordara.view.CircularImage;
import com.lordara.lordara.view.list.ClickLoadMoreListView;
import com.lordara.lordara.view.windows.PopupAnimWindow;
import com.lordara.lordara.view.windows.PopupCopyWindow;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class FeedInfoActivity extends BaseBackTextActivity {
    private ClickLoadMoreListView commentList;
    private FeedCommentAdapter commentAdapter;
    private View bottomMenuView;
    /**
     * Id of the shown feed; the delete, comment add, comment list and feed get requests send it as
     * the fi parameter.
     */
    private int fi;
    private ModelGetHelper modelGetHelper;

    private CheckedTextView likeButton;
    private int lightgreyColor;
    private int resendColor;
    private int spanDefaultColor;
    private Drawable tagLocationDrawable;
    private Drawable tagEquipDrawable;
    private Drawable tagOtherDrawable;
    private ColorStateList tagTextColor;

    public TextView delButton;
    public TextView shareButton;

    private int headWidth;
    private CircularImage headImage;
    private TextView timeText;
    private ImageView headImageIco;
    private TextView usernameText;
    private TextView catText;

    private TextView likeText;
    private LinearLayout likeLayout;
    private GridView gridView;

    private TextView commentNumTv;
    private TextView contentText;

    private ImageView singleImage;
    private TextView travelText;
    private ImageView travelImage;
    private ImageView videoImage;


    /**
     * Null until the intent parcel or the /feed/get response supplies it; like and comment
     * handlers change its li, lcs, la and cs fields in place.
     */
    private Feed feed;
    /**
     * Author of the feed, taken from the model cache, the /users/batch/ response or a UserEvent.
     */
    private User user;
    /**
     * Index of this feed in the list that opened the screen, or -1; the like and delete events are
     * posted only when it is 0 or more.
     */
    private int position = -1;
    private AttProgressView attView;

    /**
     * Comment being replied to, or null for a plain comment on the feed; EditPopupWindows reads it
     * for the hint and reply fields, and addComment clears it after sending cai.
     */
    private Comment temComment;

    /**
     * Result of getItemViewType; it picks both the header stub in initTopView and the branch in
     * initFeedType.
     */
    private int viewType;
    /**
     * Stays null until initTopView runs, so initLikeLayout can tell whether the header exists yet.
     */
    private View likeParent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request is sent so the onEventMainThread handlers get bus events;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_feedinfo);
        Intent intent = getIntent();
        position = intent.getIntExtra("position", -1);
        // An fi extra of 0 means the caller passed the whole Feed parcel, and the id is read from
        // it; with a nonzero fi the feed stays null and is loaded below.
        fi = intent.getIntExtra("fi", 0);
        if (fi == 0) {
            feed = intent.getParcelableExtra("feed");
            fi = feed.fi;
        }
        initView();
        // The header needs the feed, so when only an id was given it is built later from a
        // /feed/get response fetched with no cache.
        if (feed != null) {
            initTopView();
        } else {
            getFeedInfo(CachePolicy.POLICY_NOCACHE);
        }
        // Comments load alongside the feed. The first page passes d 0 and ci 0, so getParams sends
        // no paging fields and the result replaces the adapter list; a cached copy is used on
        // network error.
        commentList.doMoreUI();
        getFeedComment(0, 0, CachePolicy.POLICY_ON_NET_ERROR);

    }

    /**
     * Maps the feed type to the header index that initTopView's stubs use: 0 text, 1 single image,
     * 2 video, 3 travel, 5 grid. Picture feeds with no pictures give 0, and with two or more give
     * 5; a picture feed with exactly one picture falls through to fty - 1, as does any type other
     * than welcome and friend, which give 0. For example a picture feed holding three pictures
     * returns 5, while one holding a single picture returns the picture type value minus one.
     */
    public int getItemViewType() {
        int i = 0;
        if (feed.fty == Feed.Type.PICTURE.value()) {
            if (feed.psa == null || feed.psa.isEmpty()) {
                return i;
            } else if (feed.psa != null && feed.psa.size() > 1) {
                return 5;
            }
        } else if (feed.fty == Feed.Type.WELCOME.value()
                || feed.fty == Feed.Type.FRIEND.value()) {
            return i;
        }
        i = feed.fty - 1;
        return i;
    }

    /**
     * Sets up only the views that exist before the feed is known: the bar title, the hidden right
     * button, the comment list with its load-more footer and adapter, and clicks on the bottom
     * like and comment bars.
     */
    public void initView() {
        initBackView();
        titleText.setText("动态");
        // Stays hidden until initTopView knows whether the feed belongs to the logged-in user.
        rightButton.setVisibility(View.GONE);
        commentList = (ClickLoadMoreListView) findViewById(R.id.comment_list);
        likeButton = (CheckedTextView) findViewById(R.id.youji_good_button);
        findViewById(R.id.youji_collect_view).setVisibility(View.GONE);
        bottomMenuView = findViewById(R.id.youji_bottom_menuview);
        commentList.setDoMoreEnable(true);
        commentList.getMoreView().setNorString("点击加载更多评论");
        // getLeaderCheckBeans uses this helper to fetch extra data about comment authors.
        modelGetHelper = new ModelGetHelper(this, new Handler());
        commentAdapter = new FeedCommentAdapter(this, new ArrayList<Comment>());
        commentList.setAdapter(commentAdapter);
        // Load more asks for comments after the adapter's last comment id with d 1, so the page is
        // appended instead of replacing the list.
        commentList.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getFeedComment(1, commentAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
            }
        });
        leftButton.setOnClickListener(myOnClickListener);
        likeButton.setOnClickListener(myOnClickListener);
        findViewById(R.id.youji_good_view).setOnClickListener(myOnClickListener);
        findViewById(R.id.youji_comment_view).setOnClickListener(myOnClickListener);
    }

    /**
     * Tolerates null because the content, image, video and travel views exist only for some header
     * types.
     */
    private void setOnClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(myOnClickListener);
        }
    }

    /**
     * Builds the list header once the feed is known. It shows delete to the owner and inflates
     * only the ViewStub matching viewType, so just that variant's fields are assigned and the
     * others stay null. It then adds the header to the list, binds the shared views and click
     * targets, and fills them through initData.
     */
    private void initTopView() {
        if (loginUser.ui == feed.ui) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText("删除");
            rightButton.setOnClickListener(myOnClickListener);
        } else {
            rightButton.setVisibility(View.GONE);
        }
        viewType = getItemViewType();
        View listTopView = LayoutInflater.from(this).inflate(
                R.layout.feed_info_header, null);
        ViewStub stub;
        // A viewType with no case, such as 4, inflates no stub and leaves contentText unassigned.
        switch (viewType) {
            case 0:
                stub = (ViewStub) listTopView.findViewById(R.id.viewstub_text);
                stub.inflate();
                contentText = (TextView) listTopView.findViewById(R.id.content_text);
                break;
            case 1:
                stub = (ViewStub) listTopView.findViewById(R.id.viewstub_image);
                stub.inflate();
                singleImage = (ImageView) listTopView.findViewById(R.id.single_item_image);
                contentText = (TextView) listTopView.findViewById(R.id.content_text);
                break;
            case 2:
                stub = (ViewStub) listTopView.findViewById(R.id.viewstub_video);
                stub.inflate();
                videoImage = (ImageView) listTopView.findViewById(R.id.video_image);
                contentText = (TextView) listTopView.findViewById(R.id.content_text);
                break;
            case 3:
                stub = (ViewStub) listTopView.findViewById(R.id.viewstub_travel);
                stub.inflate();
                travelImage = (ImageView) listTopView.findViewById(R.id.travel_image);
                travelText = (TextView) listTopView.findViewById(R.id.travel_text);
                break;
            case 5:
                stub = (ViewStub) listTopView.findViewById(R.id.viewstub_grid);
                stub.inflate();
                gridView = (GridView) listTopView.findViewById(R.id.gridview);
                contentText = (TextView) listTopView.findViewById(R.id.content_text);
                break;
            default:
                break;
        }
        commentList.addHeaderView(listTopView);
        headImage = (CircularImage) listTopView.findViewById(R.id.head_image);
        headImageIco = (ImageView) listTopView.findViewById(R.id.head_image_small_iv);
        // The small badge icon next to the avatar is forced to 10 dp square whatever the layout
        // says.
        headImageIco.getLayoutParams().height = AppUtils.dpToPx(10);
        headImageIco.getLayoutParams().width = AppUtils.dpToPx(10);
        // titleText is reassigned here from the bar title to the header's title view, so later
        // setText calls such as the travel title go to the header.
        titleText = (TextView) listTopView.findViewById(R.id.title_text);
        usernameText = (TextView) listTopView.findViewById(R.id.username_text);
        catText = (TextView) listTopView.findViewById(R.id.cat_text);
        timeText = (TextView) listTopView.findViewById(R.id.time_text);

        likeText = (TextView) listTopView.findViewById(R.id.youji_like_num_tv);
        likeLayout = (LinearLayout) listTopView.findViewById(R.id.youji_like_layout);
        likeParent = listTopView.findViewById(R.id.youji_like_parent_layout);

        commentNumTv = (TextView) listTopView.findViewById(R.id.youji_comment_num_tv);
        attView = (AttProgressView) listTopView.findViewById(R.id.att_view);

        headImage.setOnClickListener(myOnClickListener);
        likeText.setOnClickListener(myOnClickListener);
        attView.setClickListener(myOnClickListener);
        likeParent.setOnClickListener(myOnClickListener);

        // travel_layout exists only inside the travel stub, hence the null-tolerant helper.
        setOnClickListener(listTopView.findViewById(R.id.travel_layout));

        setOnClickListener(contentText);
        setOnClickListener(singleImage);
        setOnClickListener(videoImage);


        initData();
    }

    /**
     * Takes the author from the model cache, or else requests it with no cache. headWidth must be
     * set before initLikeLayout sizes the avatars: one sixteenth of the screen width, e.g. 67 px
     * on a 1080 px screen.
     */
    private void initData() {
        user = ModelCacheUtil.getInstance().getUser(feed.ui + "");
        if (user == null) {
            getUserInfo(CachePolicy.POLICY_NET_ONLY);
        } else {
            initUserData();
        }
        headWidth = AppUtils.getScreenWidth() / 16;
        initCommView();
        initLikeLayout();
        initFeedType();
    }

    /**
     * The follow control shows only for another user whose isf equals 2; the user's own feed and
     * every other isf value hide it. UserViewHelper then fills the avatar, badge and name
     * according to the user's role.
     */
    private void initUserData() {
        if (user.ui == loginUser.ui) {
            attView.setVisibility(View.GONE);
        } else {
            if (user.isf == 2) {
                attView.setVisibility(View.VISIBLE);
            } else {
                attView.setVisibility(View.GONE);
            }
        }
        int userRole = UserUtil.getUserRole(user);
        new UserViewHelper(headImage, headImageIco, usernameText).initData(this, userRole, user);

    }

    private void getUserInfo(CachePolicy cachePolicy) {
        // Requests the author through /users/batch/ with uis set to the single author id of this
        // feed.
        new HttpHelper(this).post(Request.getRequset("/users/batch/"), cachePolicy, new AbstractHttpListener() {

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    List<User> list = response.listFrom(User.class, "results");
                    if (list != null && list.size() > 0) {
                        User user = list.get(0);
                        // A fresh result is cached and broadcast as UserEvent type 3, which
                        // onEventMainThread(UserEvent) receives to set user and redraw, so this
                        // screen and others update the same way; a cached result is applied here
                        // directly without a broadcast.
                        if (!response.isCache()) {
                            ModelCacheUtil.getInstance().saveUser(user);
                            AppBusEvent.UserEvent userEvent = new AppBusEvent.UserEvent(3);
                            userEvent.user = user;
                            EventBus.getDefault().post(userEvent);
                        } else {
                            FeedInfoActivity.this.user = user;
                            initUserData();
                        }
                    }
                } else {
                    AppUtils.showMsgCenter(FeedInfoActivity.this, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("token", loginUser.tk);
                params.put("uis", "" + feed.ui);
                return params;
            }


        });
    }


    /**
     * Fills the time, like count, comment count and like button; li 0 means the login user has not
     * liked the feed and any other value means liked.
     */
    private void initCommView() {
        timeText.setText(TimeUtil.getShowFeedTime(new Date(feed.fct)));
        likeText.setText(feed.lcs + "");
        refreshCommentNumView();
        if (feed.li == 0) {
            likeButton.setChecked(false);
            likeButton.setText(" 赞");
        } else {
            likeButton.setChecked(true);
            likeButton.setText(" 已赞");
        }
    }

    /**
     * Fills the variant-specific header content for the viewType chosen in initTopView; each
     * branch relies on the views that its stub assigned.
     */
    public void initFeedType() {
        if (viewType == 5) {
            MyCenterImageGridAdapter gridAdapter = new MyCenterImageGridAdapter(this, feed,
                    true);
            int size = feed.psa.size();
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
            int marginSmall = AppUtils.getSmallHeight();
            // Two to four pictures use two columns at half the screen width plus one small margin;
            // five or more use three columns at three fifths plus two margins. For example, with a
            // 1080 px screen and a 20 px margin, four pictures give a 560 px wide grid and six
            // give 688 px.
            if (size > 1 && size < 5) {
                int grid2And4Width = AppUtils.getScreenWidth() / 2 + marginSmall;
                gridView.setNumColumns(2);
                ll.width = grid2And4Width;
            } else {
                gridView.setNumColumns(3);
                ll.width = AppUtils.getScreenWidth() * 3 / 5 + marginSmall * 2;
            }
            gridView.setAdapter(gridAdapter);
            setContent();
        } else if (viewType == 1) {
            if (feed.psa == null || feed.psa.size() == 0) {
                singleImage.setVisibility(View.GONE);
            } else {
                singleImage.setVisibility(View.VISIBLE);
                PicLabel picLabel = feed.psa.get(0);
                // The single image is a square capped at half the screen width: 150 dp is used
                // unless it is wider than that cap. For example, if 150 dp is 450 px on a 720 px
                // screen, the cap is 360, so the image is 360 x 360.
                int maxHeight = AppUtils.getScreenWidth() / 2;
                int maxWidth = maxHeight;
                int picHeight;
                int picWidth;
                if (AppUtils.dpToPx(150) > maxWidth) {
                    picHeight = maxHeight;
                    picWidth = maxWidth;
                } else {
                    picHeight = AppUtils.dpToPx(150);
                    picWidth = picHeight;
                }

                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) singleImage.getLayoutParams();
                imageParams.width = picWidth;
                imageParams.height = picHeight;
                ImageCacheUtil.bindImage(FeedInfoActivity.this, singleImage,
                        picLabel.pu, "media");
            }
            setContent();
        } else if (viewType == 2) {
            // The video thumbnail is a square at two fifths of the screen width plus a small
            // margin; new layout params replace any from XML.
            int videoWidth = (AppUtils.getScreenWidth() * 2 / 5) + AppUtils.getSmallHeight();
            videoImage.setLayoutParams(new RelativeLayout.LayoutParams(videoWidth, videoWidth));
            ImageCacheUtil.bindImage(FeedInfoActivity.this, videoImage, feed.vtu,
                    "media");
            setContent();
        } else if (viewType == 3) {
            // Builds a preview from the travel sections. Text is concatenated with an ellipsis
            // while it is under 80 characters, and a section's url becomes the cover only when its
            // text is skipped and no cover is set yet. The text view is updated on every pass.
            titleText.setText(feed.ft);
            boolean haveImage = false;
            String text = "";
            if (feed.fs != null) {
                for (int i = 0; i < feed.fs.size(); i++) {
                    Travel travel = feed.fs.get(i);
                    // Stops once a cover is set and the text exceeds 80 characters; e.g. sections
                    // of 50 and 40 characters give 53 and then 96 characters with the ellipses, so
                    // the next section after a cover ends the loop.
                    if (haveImage && text.length() > 80) {
                        return;
                    }
                    if (!TextUtils.isEmpty(travel.text) && text.length() < 80) {
                        text = text + travel.text + "...";
                    } else if (!haveImage && travel.url != null && travel.url.length() > 0) {
                        ImageCacheUtil.bindImage(this, travelImage, travel.url, "media");
                        haveImage = true;
                    }
                    if (!haveImage) {
                        travelImage.setImageBitmap(null);
                    }
                    travelText.setText(text);
                }
            }
        } else if (viewType == 0) {
            setContent();
        }
    }

    /**
     * Shows the trimmed fn text, or hides the view when fn is empty; contentText must have been
     * assigned by a stub that contains it.
     */
    private void setContent() {
        if (TextUtils.isEmpty(feed.fn)) {
            contentText.setVisibility(View.GONE);
        } else {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(feed.fn.trim());
            // A long press opens a small popup whose single label copies the pressed TextView's
            // full text to the clipboard and closes the popup. It uses the content
            // ClipboardManager from Honeycomb on and the older text one before it.
            contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    TextView textView = new TextView(FeedInfoActivity.this);
                    textView.setText("复制");
                    textView.setTextColor(getResources().getColorStateList(R.color.white_color));
                    textView.setGravity(Gravity.CENTER);
                    final PopupCopyWindow popupLocation = new PopupCopyWindow(FeedInfoActivity.this);
                    popupLocation.setContentView(textView);
                    popupLocation.show(view);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("NewApi")
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(View v) {
                            TextView textView = (TextView) view;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(textView.getText().toString());
                                popupLocation.dismiss();
                            } else {
                                android.text.ClipboardManager cm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(textView.getText().toString());
                                popupLocation.dismiss();
                            }
                        }
                    });
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        }
    }


    /**
     * A single listener serves every clickable view on the screen and dispatches by view id.
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.video_image:
                    if (feed.vu != null) {
                        Intent intent = new Intent(FeedInfoActivity.this, VideoPlayerActivity.class);
                        intent.putExtra("playUrl", feed.vu);
                        startActivity(intent);
                    }
                    break;
                // Clearing temComment makes the next comment top-level. The bottom bar is hidden
                // while the editor is open and restored when it is dismissed.
                case R.id.youji_comment_view:
                    temComment = null;
                    new EditPopupWindows(FeedInfoActivity.this)
                            .setOnDismissListener(new PopupWindow.OnDismissListener() {

                                @Override
                                public void onDismiss() {
                                    bottomMenuView.setVisibility(View.VISIBLE);
                                }
                            });
                    bottomMenuView.setVisibility(View.INVISIBLE);
                    return;
                case R.id.youji_good_view:
                case R.id.youji_good_button:
                    // Both like views are disabled around dolikeClick and enabled again right
                    // after; the call returns before the HTTP reply, which doLikeHttp's callbacks
                    // handle.
                    v.setEnabled(false);
                    likeButton.setEnabled(false);
                    dolikeClick(likeButton);
                    v.setEnabled(true);
                    likeButton.setEnabled(true);
                    return;
                case R.id.right_button:
                    showDelDialog();
                    break;
                case R.id.head_image:
                    Intent intent = new Intent(FeedInfoActivity.this, UserInfoActivity.class);
                    intent.putExtra("ui", feed.ui);
                    startActivity(intent);
                    break;
                case R.id.att_progress_button:
                    Intent addIntent = new Intent(FeedInfoActivity.this, FriendApplyActivity.class);
                    addIntent.putExtra("ui", feed.ui);
                    addIntent.putExtra("name", feed.un);
                    startActivity(addIntent);
                    break;
                // Opens the list of users who liked this feed, passing its id and type 0.
                case R.id.youji_like_parent_layout:
                    Intent iin = new Intent(FeedInfoActivity.this, UserListActivity.class);
                    iin.putExtra("fi", feed.fi);
                    iin.putExtra("type", 0);
                    startActivity(iin);
                    break;
                // The image can be tapped only while visible, and initFeedType shows it only when
                // psa holds a picture, so get(0) has an element.
                case R.id.single_item_image:
                    Intent image = new Intent(FeedInfoActivity.this, ImageActivity.class);
                    image.putExtra("picLabel", feed.psa.get(0));
                    startActivity(image);
                    overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                    break;
                case R.id.travel_layout:
                    Intent indent = new Intent(FeedInfoActivity.this, TravelActivity.class);
                    indent.putExtra("feed", feed);
                    startActivity(indent);
                    break;
                case R.id.left_button:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Called with a tapped comment. Comments with ui 0 are rejected with a message, and tapping
     * the login user's own comment does nothing; otherwise the editor opens as a reply, with
     * temComment supplying the hint and the cai parameter.
     */
    public void itemClick(Comment comment) {
        if (comment == null || comment.ui == 0) {
            AppUtils.showMsgCenter(this, "评论对象状态异常");
            return;
        }
        if (comment.ui != loginUser.ui) {
            temComment = comment;
            new EditPopupWindows(this).setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    bottomMenuView.setVisibility(View.VISIBLE);
                }
            });
            bottomMenuView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * isLiking: a like request is in flight; overLike: the like button was
     * toggled again while that request was running.
     */
    boolean isLiking, overLike;

    /**
     * Runs after a like request succeeds while another toggle is pending, with isLiked as the
     * server state just set. A request goes out only when the button now disagrees with it: e.g.
     * /like/add succeeded but the button is unchecked again, so /like/del is sent. When they
     * agree, both flags are cleared and nothing is sent.
     */
    private void overLike(boolean isLiked) {
        String task = null;
        if (likeButton.isChecked() && !isLiked) {
            task = "/like/add";
        } else if (!likeButton.isChecked() && isLiked) {
            task = "/like/del";
        }
        if (task == null) {
            isLiking = false;
            overLike = false;
            return;
        }
        isLiking = true;
        overLike = false;
        doLikeHttp(task, feed, position);
    }

    /**
     * Builds a LikeUser from the login user and puts it at the front of la, creating la if needed,
     * and increments lcs; nothing changes when la.contains reports an equal entry.
     */
    private void addLikeUser() {
        LikeUser likeUser = new LikeUser();
        likeUser.iu = loginUser.iu;
        likeUser.ui = loginUser.ui;
        likeUser.ug = loginUser.ug;
        likeUser.un = loginUser.un;
        if (feed.la == null) {
            feed.la = new ArrayList<>();
        }
        if (!feed.la.contains(likeUser)) {
            feed.lcs++;
            feed.la.add(0, likeUser);
        }
    }

    /**
     * Removes the first entry whose ui matches the login user and decrements lcs, and does nothing
     * when none matches; la must not be null here.
     */
    private void delLikeUser() {
        for (int i = 0; i < feed.la.size(); i++) {
            LikeUser lUser = feed.la.get(i);
            if (lUser.ui == loginUser.ui) {
                feed.la.remove(i);
                feed.lcs--;
                break;
            }
        }

    }

    /**
     * Flips the button and the local liker list at once so the UI changes before the server
     * answers. If no request is running, one is sent for the new state; if one is running,
     * overLike is set so the success handler can settle it through overLike(boolean). Example: tap
     * like, then tap again before the reply; the second tap only sets overLike, and when /like/add
     * succeeds, overLike sees an unchecked button and sends /like/del.
     */
    private void dolikeClick(CheckedTextView cv) {
        String task = null;
        if (!cv.isChecked()) {
            cv.setChecked(true);
            addLikeUser();
            cv.setText(" 已赞");
            task = "/like/add";
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.active_collec_anim);
            cv.startAnimation(animation);
        } else if (cv.isChecked()) {
            cv.setChecked(false);
            delLikeUser();
            cv.setText(" 赞");
            task = "/like/del";
        }
        // Count and avatars are redrawn from the feed as just changed by addLikeUser or
        // delLikeUser.
        likeText.setText("" + feed.lcs);
        initLikeLayout();

        if (!isLiking) {
            doLikeHttp(task, feed, position);
            isLiking = true;
            overLike = false;
        } else if (task != null) {
            overLike = true;
        }
    }

    /**
     * Sends /like/add or /like/del. The request's requestId equals the task path, and each
     * callback compares it with "/like/del" to tell which was sent. On success, doInBackground
     * settles the flags, sets li and posts FeedFragmentEvent type 4; on failure, it reverses the
     * local liker list while doInUI restores the button and redraws.
     */
    private void doLikeHttp(String task, final Feed feed, final int position) {
        new HttpHelper(this).post(Request.getRequset(task),
                new AbstractHttpListener() {

                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status == Constants.STATUS_SUCCESS) {
                            likeButton.setEnabled(true);
                        } else {
                            likeButton.setEnabled(true);
                            // On failure the button goes back to its state before the request:
                            // checked after a failed delete, unchecked after a failed add.
                            if (request.requestId.equals("/like/del")) {
                                likeButton.setChecked(true);
                                likeButton.setText(" 已赞");
                            } else {
                                likeButton.setChecked(false);
                                likeButton.setText(" 赞");
                            }
                            likeText.setText("" + feed.lcs);
                            initLikeLayout();
                        }
                    }

                    @Override
                    public void doInBackground(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status == Constants.STATUS_SUCCESS) {
                            if (overLike) {
                                // The argument is the like state the server now holds: true after
                                // an add, false after a delete.
                                overLike(!request.requestId.equals("/like/del"));
                            } else {
                                isLiking = false;
                            }
                            if (request.requestId.equals("/like/del")) {
                                feed.li = 0;
                            } else {
                                feed.li = 1;
                            }
                            // Other screens are told only when this screen was opened from a list
                            // position.
                            if (position >= 0) {
                                AppBusEvent.FeedFragmentEvent event = new AppBusEvent.FeedFragmentEvent(4, position);
                                event.li = feed.li;
                                event.feed = feed;
                                EventBus.getDefault().post(event);
                            }
                        } else {
                            isLiking = false;
                            if (request.requestId.equals("/like/del")) {
                                addLikeUser();
                            } else {
                                delLikeUser();
                            }
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("fi", feed.fi);
                        if (request.requestId.equals("/like/del")) {
                            // A delete also sends the current li value.
                            params.put("li", feed.li);
                        }
                        return params;
                    }
                });
    }

    /**
     * Draws up to seven liker avatars, each headWidth square with a third of that as right margin
     * (e.g. 67 px with a 22 px margin), and hides the row when nobody has liked. The row fades in
     * only when it was not already shown. It returns early while the header has not been built.
     */
    public void initLikeLayout() {
        if (likeParent == null) {
            return;
        }
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(headWidth, headWidth);
        ll.rightMargin = headWidth / 3;
        if (feed.la == null || feed.la.size() == 0) {
            likeParent.setVisibility(View.GONE);
            return;
        }
        if (!likeParent.isShown()) {
            likeParent.startAnimation(AnimationUtils.loadAnimation(FeedInfoActivity.this, android.R.anim.fade_in));
        }
        likeParent.setVisibility(View.VISIBLE);

        likeLayout.removeAllViews();
        for (int i = 0; i < feed.la.size(); i++) {
            if (i == 7) {
                break;
            }
            LikeUser la = feed.la.get(i);
            ImageView imageView = new CircularImage(this);
            imageView.setBackgroundResource(R.drawable.user_head_default);
            imageView.setLayoutParams(ll);
            likeLayout.addView(imageView);
            ImageCacheUtil.bindImage(this, imageView, la.iu);
        }
    }

    /**
     * Maps a label type to its tag icon; unknown types fall back to the other-type icon.
     */
    private Drawable getTagIcon(int lty) {
        Drawable drawable;
        switch (lty) {
            case LabelInfo.TYPE_OTHER:
                drawable = tagOtherDrawable;
                break;
            case LabelInfo.TYPE_EQUIP:
                drawable = tagEquipDrawable;
                break;
            case LabelInfo.TYPE_LOCATION:
                drawable = tagLocationDrawable;
                break;
            default:
                drawable = tagOtherDrawable;
                break;
        }
        return drawable;
    }

    /**
     * Asks for confirmation, and only the positive button goes on to delete the feed.
     */
    private void showDelDialog() {
        DialogImpl.getInstance().showDialog(this, null, "确定删除",
                new DialogCallBack() {

                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case Dialog.BUTTON_POSITIVE:
                                delFeed();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Deletes the feed by fi and shows a progress message meanwhile. On success it posts
     * FeedFragmentEvent type 6 with the feed, only when opened from a list position, and closes
     * the screen; on failure it shows the server message.
     */
    private void delFeed() {
        new HttpHelper(this).post(Request.getRequset("/feed/del"), "正在删除...",
                new AbstractHttpListener() {

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            AppUtils.showMsgCenter(FeedInfoActivity.this, "删除成功");
                            if (position >= 0) {
                                AppBusEvent.FeedFragmentEvent feedFragmentEvent = new AppBusEvent.FeedFragmentEvent(6, position);
                                feedFragmentEvent.feed = feed;
                                EventBus.getDefault().post(feedFragmentEvent);
                            }
                            finish();
                        } else {
                            AppUtils.showMsgCenter(FeedInfoActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("fi", fi);
                        return params;
                    }
                });
    }

    /**
     * The count in brackets is shown only when cs is positive; a null feed or zero count shows the
     * plain label.
     */
    private void refreshCommentNumView() {
        if (feed != null && feed.cs > 0) {
            commentNumTv.setText("全部评论(" + feed.cs + ")");
        } else {
            commentNumTv.setText("全部评论");
        }
    }

    /**
     * Posts a comment that is already shown in the list. On success it increments cs, copies the
     * server's ci onto the comment, drops the local copy, requests the page after the adapter's
     * last id with d 1 so the result is appended, and broadcasts FeedFragmentEvent type 2 with the
     * new count. On failure the local copy is removed and the list redrawn.
     */
    private void addComment(final Comment comment) {
        new HttpHelper(this).post(Request.getRequset("/comment/add"),
                new AbstractHttpListener() {

                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status == Constants.STATUS_SUCCESS) {
                            feed.cs++;
                            refreshCommentNumView();

                            comment.ci = JSONUtil.getInt(response.jSON(), "ci");
                            commentAdapter.list.remove(comment);
                            getFeedComment(1, commentAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);

                            AppBusEvent.FeedFragmentEvent feedFragmentEvent = new AppBusEvent.FeedFragmentEvent(2, position, feed.cs, comment);
                            feedFragmentEvent.feed = feed;
                            EventBus.getDefault().post(feedFragmentEvent);
                        } else {
                            commentAdapter.list.remove(comment);
                            commentAdapter.notifyDataSetChanged();
                        }

                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("fi", fi);
                        params.put("tk", loginUser.tk);
                        params.put("ctx", comment.ctx);
                        // A reply sends the target author's ui as cai and clears temComment, so
                        // the next comment is top-level unless a reply is opened again.
                        if (temComment != null) {
                            params.put("cai", temComment.ui);
                            temComment = null;
                        }
                        return params;
                    }
                });
    }


    /**
     * Loads the feed by fi from the response's fo field and builds the header from it; a null
     * model leaves the screen without a header.
     */
    private void getFeedInfo(CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/feed/get"), cachePolicy,
                new AbstractHttpListener() {

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            feed = response
                                    .modelFrom(Feed.class, "fo");
                            if (feed != null) {
                                initTopView();
                            }
                        } else {
                            AppUtils.showMsgCenter(FeedInfoActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("fi", fi);
                        return params;
                    }
                });
    }

    /**
     * A d of 0 replaces the adapter list and any other d appends to it. A ci of 0 sends neither d
     * nor ci, which requests the first page; any other ci sends both for paging.
     */
    private void getFeedComment(final int d, final int ci, CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/comment/list"), cachePolicy,
                new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        // Statuses at or above STATUS_SUCCESS take the data path, where
                        // STATUS_NO_DATA or an empty page marks the list finished. Other statuses
                        // show the server message and a retry footer that asks for the page after
                        // the last id.
                        if (status >= Constants.STATUS_SUCCESS) {
                            List<Comment> list = response.listFrom(Comment.class, "ca");
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            if (d == 0) {
                                commentAdapter.list = list;
                            } else {
                                commentAdapter.addList(list);
                            }
                            commentAdapter.notifyDataSetChanged();
                            // Fetches extra author data only for the authors in this page that the
                            // adapter does not already have.
                            getLeaderCheckBeans(list);
                            if (status == Constants.STATUS_NO_DATA || list.size() == 0) {
                                commentList.doneNoData();
                            } else {
                                commentList.doneMore();
                            }
                        } else {
                            AppUtils.showMsgCenter(FeedInfoActivity.this, response.getMsg());
                            commentList.doneError(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getFeedComment(1, commentAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
                                }
                            });
                        }
                    }


                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("fi", fi);
                        if (ci != 0) {
                            params.put("d", d);
                            params.put("ci", ci);
                        }
                        return params;
                    }
                });
    }

    /**
     * Merges the fetched author data into the adapter and redraws the list.
     */
    private LeaderCheckInfosGetListener leaderCheckInfosGetListener = new LeaderCheckInfosGetListener() {

        @Override
        public void onGetleaderCheckInfos(List<LeaderCheckBean> leaderCheckBeans) {
            commentAdapter.addLeaderCheckInfos(leaderCheckBeans);
            commentAdapter.notifyDataSetChanged();
        }

    };

    /**
     * Collects the ui of each comment author missing from the adapter's data list and fetches them
     * in one call; nothing is requested when every author is already known.
     */
    private void getLeaderCheckBeans(List<Comment> list) {
        ArrayList<String> waitGetUserIds = new ArrayList<>();
        for (Comment comment : list) {
            if (UserUtil.getLeaderCheckBean(commentAdapter.getLeaderCheckBeanArrayList(), comment.ui + "") == null) {
                waitGetUserIds.add(comment.ui + "");
            }
        }
        if (!waitGetUserIds.isEmpty()) {
            modelGetHelper.getLeaderCheckBeans(waitGetUserIds, loginUser.tk, leaderCheckInfosGetListener);
        }
    }

    /**
     * FriendEvent type 5 for this author sets isf to 3, which hides the follow control in
     * initUserData.
     */
    public void onEventMainThread(AppBusEvent.FriendEvent event) {
        if (event.type == 5
                && user != null && event.user != null && event.user.ui == user.ui) {
            user.isf = 3;
            initUserData();
        }
    }

    /**
     * UserEvent type 3 for the feed's author replaces user and redraws the author views; type 6
     * reloads the login user and closes the screen when there is none or its token is empty.
     */
    public void onEventMainThread(AppBusEvent.UserEvent event) {
        if (event.type == 3 && event.user != null
                && feed.ui == event.user.ui) {
            user = event.user;
            initUserData();
        } else if (event.type == 6) {
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    private void refreshLoginView() {
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the destroyed activity stops receiving
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Full-screen comment editor that shows itself over the activity as soon as it is built. It
     * opens the keyboard and enables send only while text is present. Sent text is checked by
     * WordCheckHelper, then a local comment is added to the list and posted through addComment. A
     * tap outside the input area closes the keyboard and the popup.
     */
    public class EditPopupWindows extends PopupAnimWindow {
        /**
         * Set once the keyboard height has been measured or is already known, so the layout
         * listener stops measuring.
         */
        private boolean fireScroll = false;

        public EditPopupWindows(Activity mContext) {
            super(mContext, R.layout.popupwindows_feedcomment);
            this.setContentView(popView);
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Setting a background drawable lets touches outside and the back key dismiss the
            // popup.
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            this.showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            this.update();
            final EditText editText = (EditText) popView.findViewById(R.id.comment_edit);
            final TextView sendButton = (TextView) popView.findViewById(R.id.send_button);
            // The hint names the reply target by user name, or by ui when the name is empty.
            if (temComment != null) {
                editText.setHint("回复：" + (!TextUtils.isEmpty(temComment.un) ? temComment.un : temComment.ui + ""));
            }
            // Focus and the keyboard are requested in a posted task so they run after the popup
            // has been attached and laid out.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                    openInput(editText);
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        sendButton.setEnabled(true);
                    } else {
                        sendButton.setEnabled(false);
                    }
                }
            });
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is trimmed here, so whitespace alone still counts as empty even
                    // though send was enabled.
                    final String content = editText.getText().toString().trim();
                    if (content.length() <= 0) {
                        AppUtils.showMsgCenter(FeedInfoActivity.this, "评论内容不能为空");
                        return;
                    } else {
                        WordCheckHelper.checkText(FeedInfoActivity.this, content, new WordCheckHelper.WordCheckCallBack() {
                            @Override
                            public void checkPass() {
                                editText.setText("");
                                Comment comment = new Comment();
                                comment.ct = System.currentTimeMillis();
                                comment.ctx = content;
                                comment.un = loginUser.un;
                                comment.ui = loginUser.ui;
                                comment.iu = loginUser.iu;
                                // Reply fields are copied from temComment so the local copy shows
                                // whom it answers before the server replies.
                                if (temComment != null) {
                                    comment.cai = temComment.ui;
                                    comment.can = temComment.un;
                                }
                                // Local comment shown at the end of the list before the server
                                // replies; addComment removes it on both success and failure.
                                commentAdapter.list.add(comment);
                                commentAdapter.notifyDataSetChanged();
                                commentList.setSelection(commentAdapter.getCount() - 1);
                                addComment(comment);
                                closeInput(editText);
                                animDismiss();
                            }

                            @Override
                            public void checkError(WordErrorData wordErrorData) {

                            }
                        });
                    }
                }
            });

            popView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeInput(editText);
                    animDismiss();
                }
            });
        }

        /**
         * Uses the application's input method service to hide the keyboard bound to the edit
         * text's window.
         */
        public void closeInput(EditText editText) {
            InputMethodManager imm = (InputMethodManager) OutingApplication.getInstance().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        /**
         * When no keyboard height over 100 px is stored, a global layout listener measures it as
         * screen height minus status bar minus the visible frame height, and stores it once that
         * exceeds 100 px. Example: a 1920 px screen, 60 px status bar and 1100 px visible frame
         * give 760, which is stored. The listener removes itself after a measurement or once the
         * popup is no longer showing.
         */
        public void openInput(EditText editText) {
            fireScroll = false;
            if (OutingApplication.getInstance().keyboardHeight < 100) {
                getWindow()
                        .getDecorView()
                        .getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (!fireScroll) {
                                    Rect r = new Rect();
                                    getWindow()
                                            .getDecorView()
                                            .getWindowVisibleDisplayFrame(r);

                                    int height = AppUtils.getScreenHeight()
                                            - AppUtils.getStatusHeight(FeedInfoActivity.this)
                                            - (r.bottom - r.top);
                                    if (height > 100) {
                                        OutingApplication.getInstance().keyboardHeight = height;

                                        fireScroll = true;
                                    }

                                }
                                if (fireScroll || !EditPopupWindows.this.isShowing()) {
                                    getWindow()
                                            .getDecorView()
                                            .getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                }
                            }
                        });

            } else {
                fireScroll = true;
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard even though the request does not come from an
            // explicit user action.
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

        }

    }

}
