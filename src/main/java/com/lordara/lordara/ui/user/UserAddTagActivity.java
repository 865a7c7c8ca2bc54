/*
 * Lets the user edit their profile tags on a screen with a blurred cover image behind it. The
 * user's current tags are shown in a KeywordsFlow, server suggestions in a TagFlowLayout, and a
 * popup editor creates new text tags. onCreate loads the cover, the user's tags and the first
 * batch of suggestions. Adding and deleting change tagInfoArrayList and the views at once, then
 * call the server, and undo the local change if the response reports failure. The change flag, set
 * by a successful add or delete, makes onStop broadcast the new tag list over EventBus.
 */
package com.lordara.lordara.ui.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.bean.TagInfo;
import com.lordara.lordara.bean.WordErrorData;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.WordCheckHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.FastBlurUtil;
import com.lordara.lordara.utils.StatusBarUtil;
import com.lordara.lordara.view.KeywordsFlow;
import com.lordara.lordara.view.flowlayout.FlowLayout;
import com.lordara.lordara.view.flowlayout.TagAdapter;
import com.lordara.lordara.view.flowlayout.TagFlowLayout;
import com.lordara.lordara.view.windows.PopupAnimWindow;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Extends BaseBackImageActivity, from which leftButton, loginUser, showProgressDialog and
 * dismissProgressDialog are inherited.
 */
public class UserAddTagActivity extends BaseBackImageActivity {

    private RelativeLayout titleView;// 标题
    private ImageView bgImageView;// 背景图片
    private ImageView titleImage;// 标题

    /**
     * Shows only the user's tags of type 1, so its item positions count those tags alone and are
     * not indexes into tagInfoArrayList.
     */
    private KeywordsFlow keywordsFlow;// 标签
    private TagFlowLayout mFlowLayout;

    private TagAdapter labeAdapter;
    /**
     * labeAdapter is built on this very list, so every change to it must be followed by
     * labeAdapter.notifyDataChanged for the TagFlowLayout to redraw.
     */
    private List<TagInfo> suggestTagList;

    /**
     * Stays null until /label/user_labels succeeds, and the click handlers and the popup check for
     * null before using it. New tags are inserted at index 0.
     */
    private List<TagInfo> tagInfoArrayList;// 所有标签
    /**
     * Upper limit on the user's tag count. It is 20 until getTagList replaces it with the server's
     * max_count, and an add is refused when the list size is already at or above it.
     */
    private int max_count = 20;
    /**
     * Image address taken from the launching Intent under "cover_url" and used for the blurred
     * background.
     */
    private String cover_url;

    /**
     * Set to true by a successful add or delete and never cleared here; onStop reads it.
     */
    private boolean change = false; // 是否更改了标签

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cover_url = getIntent().getStringExtra("cover_url");
        setContentView(R.layout.activity_addtag_layout);
        titleView = (RelativeLayout) findViewById(R.id.title_layout);
        // titleView must already be assigned, because setSystemBarStyle resizes it.
        setSystemBarStyle();

        initView();
        initListener();

        // onCreate already runs on the UI thread, so runOnUiThread runs this block right away,
        // after the views and listeners exist.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                initCoverImage();
                getTagList();
                // With 0, the request is sent without a label_id parameter.
                getSuggestTagList(0);
            }
        });
    }

    /**
     * Wires the back button, the KeywordsFlow and the suggestion adapter. The adapter keeps
     * suggestTagList itself, and later code only changes that list in place.
     */
    private void initView() {


        leftButton = (ImageButton) findViewById(R.id.left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bgImageView = (ImageView) findViewById(R.id.item_usertag_imageview);

        keywordsFlow = (KeywordsFlow) findViewById(R.id.item_usertag_flow);
        keywordsFlow.setDuration(800l);

        mFlowLayout = (TagFlowLayout) findViewById(R.id.addtag_flowlayout);
        suggestTagList = new ArrayList<>();
        // Each suggestion is inflated from item_addtag_layout and shows the tag's text. The
        // TextView found inside it is what is returned as the item view.
        labeAdapter = new TagAdapter<TagInfo>(suggestTagList) {
            @Override
            public View getView(FlowLayout parent, int position, TagInfo tagInfo) {
                View view = LayoutInflater.from(UserAddTagActivity.this).inflate(
                        R.layout.item_addtag_layout, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.item_text_view);
                tv.setText(tagInfo.getText());
                return tv;
            }
        };
        mFlowLayout.setAdapter(labeAdapter);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The updated list is posted only when a change succeeded and the list was loaded, so
        // other screens can refresh their tags. The event is built with code 5 on
        // AppBusEvent.UserEvent.
        if (change && tagInfoArrayList != null) {
            //如果标签更改了，所有页面标签也改变
            AppBusEvent.UserEvent busEvent = new AppBusEvent.UserEvent(5);
            busEvent.tagInfoList = tagInfoArrayList;
            EventBus.getDefault().post(busEvent);
        }
    }

    /**
     * 添加用户标签
     *
     * @param tagInfo
     */
    private void postAddTag(final TagInfo tagInfo) {
        // Optimistic update: the tag appears first in the KeywordsFlow before the request is sent.
        tagInfoArrayList.add(0, tagInfo);
        initTagList();
        new HttpHelper(this)
                .post(Request.getRequset("/label/add"), "请求中...", new AbstractHttpListener() {
                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        // A tag typed by the user has id 0 and is sent as type plus text. A
                        // suggestion already has an id and is sent as label_id only.
                        if (tagInfo.getId() == 0) {
                            params.put("type", tagInfo.getType());//数据类型
                            params.put("text", tagInfo.getText());//标签内容
                        } else {
                            params.put("label_id", tagInfo.getId());//标签id
                        }
                        return params;
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            // On success a new tag takes the label_id returned by the server, so a
                            // later delete can send it. An added suggestion is instead removed
                            // from the suggestion list.
                            change = true;
                            int label_id = response.modelFrom(Integer.class, "label_id");
                            if (tagInfo.getId() == 0) {
                                tagInfo.setId(label_id);
                                int index = tagInfoArrayList.indexOf(tagInfo);
                                tagInfoArrayList.set(index, tagInfo);
                            } else {
                                suggestTagList.remove(tagInfo);
                                labeAdapter.notifyDataChanged();
                            }
                        } else {
                            // On failure the optimistic insert is undone: the tag is found again
                            // with indexOf, removed, and the flow is redrawn.
                            AppUtils.showMsgCenter(UserAddTagActivity.this, response.getMsg());
                            int index = tagInfoArrayList.indexOf(tagInfo);
                            tagInfoArrayList.remove(index);
                            initTagList();
                        }
                    }
                });
    }

    /**
     * 删除标签
     *
     * @param tagInfo
     */
    private void postDeleteTag(final TagInfo tagInfo) {
        // The index is kept in a final variable so a failed request can put the tag back at the
        // same position.
        final int index = tagInfoArrayList.indexOf(tagInfo);
        tagInfoArrayList.remove(index);
        initTagList();
        new HttpHelper(this)
                .post(Request.getRequset("/label/del"), "请求中...", new AbstractHttpListener() {
                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("label_id", tagInfo.getId());//标签id
                        return params;
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            // Returns the deleted tag to the front of the suggestions unless an
                            // equal entry is already there.
                            if (!suggestTagList.contains(tagInfo)) {
                                suggestTagList.add(0, tagInfo);
                                labeAdapter.notifyDataChanged();
                            }
                            change = true;
                        } else {
                            AppUtils.showMsgCenter(UserAddTagActivity.this, response.getMsg());
                            // Failure restores the tag where it was. For example, deleting the
                            // third of five tags (index 2) and then failing puts it back at index
                            // 2.
                            tagInfoArrayList.add(index, tagInfo);
                            initTagList();
                        }
                    }
                });
    }


    private void initCoverImage() {
        // Picks the image size variant: "media" on screens wider than 1024 pixels, otherwise
        // "small". For example, a 1080-wide screen gets "media".
        String ImageCover = "small";
        if (AppUtils.getScreenWidth() > 1024) {
            ImageCover = "media";
        }
        ImageCacheUtil.bindImage(this, cover_url, ImageCover, R.drawable.userinfo_head_img_bg, new SimpleTarget<GlideBitmapDrawable>() {
            @Override
            public void onResourceReady(GlideBitmapDrawable resource, GlideAnimation<? super GlideBitmapDrawable> glideAnimation) {
                final Bitmap bitmap = resource.getBitmap();
                if (bitmap != null) {
                    // Second argument to FastBlurUtil.doBlur: 20 when the small variant was loaded
                    // and 10 for the media variant, since both tests use the same 1024 width.
                    int scale = 20;
                    if (AppUtils.getScreenWidth() > 1024) {
                        scale = 10;
                    }
                    bgImageView.setImageBitmap(FastBlurUtil.doBlur(bitmap, scale, true));
                }
            }
        });
    }

    private void getTagList() {
        // Loads the user's current tags and limit with CachePolicy.POLICY_ON_NET_ERROR. The
        // suggestion request passes no cache policy.
        new HttpHelper(this).post(Request.getRequset("/label/user_labels"),
                CachePolicy.POLICY_ON_NET_ERROR, new AbstractHttpListener() {

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        return params;
                    }

                    @Override
                    public void doInBackground(Request request, Response response) {
                        // Parsing happens here and drawing happens in doInUI. Both check the same
                        // success status, so tagInfoArrayList and max_count are replaced only when
                        // a redraw follows.
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            max_count = response.modelFrom(Integer.class, "max_count");
                            tagInfoArrayList = response.listFrom(TagInfo.class, "label_list");
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            initTagList();
                        } else {
                            // On failure tagInfoArrayList keeps its old value, possibly null, and
                            // the click handlers then report a tag loading error.
                            AppUtils.showMsgCenter(UserAddTagActivity.this, response.getMsg());
                        }
                    }
                });
    }

    /**
     * lastId pages through suggestions. With 0 the request carries no label_id; otherwise the id
     * of the last suggestion shown is sent. Each reply replaces the whole list rather than
     * appending to it.
     */
    private void getSuggestTagList(final int lastId) {
        new HttpHelper(this).post(Request.getRequset("/label/suggest"), new AbstractHttpListener() {

            // Filled in doInBackground and read in doInUI. It is read only on success, when it has
            // been assigned.
            List tagList;

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("token", loginUser.tk);
                if (lastId > 0) {
                    params.put("label_id", lastId);
                }
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    tagList = response.listFrom(TagInfo.class, "label_list");
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // Clearing and refilling keeps the same list object that labeAdapter was built
                    // on.
                    suggestTagList.clear();
                    suggestTagList.addAll(tagList);
                    initSuggestTagList();
                } else {
                    AppUtils.showMsgCenter(UserAddTagActivity.this, response.getMsg());
                }
            }

        });
    }


    /**
     * Read by EditPopupWindows so the popup applies the same limit as the suggestion click
     * handler.
     */
    public int getMax_count() {
        return max_count;
    }

    public List<TagInfo> getTagInfoArrayList() {
        return tagInfoArrayList;
    }

    private void initListener() {
        keywordsFlow.setOnItemClickListener(new KeywordsFlow.KeywordsFlowItemClickListener() {
            @Override
            public void onItemView(int position, View view) {
                // Clicks are ignored while keywordsFlow.canChange is false.
                if (keywordsFlow.canChange()) {
                    // Maps the clicked position back to the list by counting only non-null type-1
                    // tags, the same ones initTagList feeds. Example: for the list [type 2, A type
                    // 1, B type 1] and position 1, A makes shown 0 and B makes it 1, so B is
                    // deleted.
                    int shown = -1;
                    for (TagInfo tagInfo : tagInfoArrayList) {
                        if (tagInfo != null && tagInfo.getType() == 1 && ++shown == position) {
                            postDeleteTag(tagInfo);
                            break;
                        }
                    }
                }
            }
        });
        //标签点击事件
        mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                if (keywordsFlow.canChange()) {
                    if (tagInfoArrayList != null) {
                        // Example: with max_count 20 and 20 tags loaded, the click shows the limit
                        // message and nothing is sent.
                        if (max_count <= tagInfoArrayList.size()) {
                            AppUtils.showMsg(UserAddTagActivity.this, "最多只能有添加" + max_count + "个标签哦");
                        } else {
                            postAddTag(suggestTagList.get(position));
                        }
                    } else {
                        AppUtils.showMsg(UserAddTagActivity.this, "获取用户标签异常");
                    }
                }
                return true;
            }
        });
        findViewById(R.id.addtag_next_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (suggestTagList == null || suggestTagList.isEmpty()) {
                    getSuggestTagList(0);
                } else {
                    // Passes the id of the last suggestion as the paging key for the next batch.
                    getSuggestTagList(suggestTagList.get(suggestTagList.size() - 1).getId());
                }
            }
        });

        // Opens the tag editor popup, whose constructor shows it immediately.
        findViewById(R.id.addtag_send_et).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EditPopupWindows(UserAddTagActivity.this).setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                });
            }
        });

        findViewById(R.id.addtag_send_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Rebuilds the KeywordsFlow from scratch: rubKeywords clears it, every non-null type-1 tag is
     * fed in list order, and go2Show(1) displays them. Does nothing while the list is still null.
     */
    private void initTagList() {
        if (tagInfoArrayList != null) {
            keywordsFlow.rubKeywords();
            for (int i = 0; i < tagInfoArrayList.size(); i++) {
                TagInfo tagInfo = tagInfoArrayList.get(i);
                if (tagInfo == null || tagInfo.getType() != 1) continue;
                String key = tagInfo.getText();
                keywordsFlow.feedKeyword(key);
            }
            keywordsFlow.go2Show(1);
        }
    }

    private void initSuggestTagList() {
        labeAdapter.notifyDataChanged();
    }

    /**
     * set status bar translucence
     */
    @Override
    protected void setSystemBarStyle() {
        // When a positive height comes back, the title bar grows by that height and its top
        // padding grows by the same amount. For example, a height of 150 with a 63 bar becomes
        // 213, with 63 more top padding.
        int systemBarHeight = StatusBarUtil.setColorTranslucentBlackStatusBar(this, 0);
        if (systemBarHeight > 0) {
            titleView.getLayoutParams().height = titleView.getLayoutParams().height + systemBarHeight;
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop() + systemBarHeight, titleView
                    .getPaddingRight(), titleView.getPaddingBottom());
        }
    }

    /**
     * Full-screen popup with one text field for a new tag. It shows itself from the constructor,
     * checks the text, and on approval hands a new TagInfo to the activity's postAddTag.
     */
    static class EditPopupWindows extends PopupAnimWindow {

        /**
         * Whether the keyboard height is known for this opening. Once it is true, the layout
         * listener removes itself.
         */
        private boolean fireScroll = false;
        UserAddTagActivity userAddTagActivity = null;

        public EditPopupWindows(final UserAddTagActivity mContext) {
            super(mContext, R.layout.popupwindows_addtag_layout);
            userAddTagActivity = mContext;
            setContentView(popView);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new BitmapDrawable());
            // Focusable lets the EditText receive keyboard input, and SOFT_INPUT_ADJUST_RESIZE
            // resizes the popup when the keyboard opens.
            setFocusable(true);
            setOutsideTouchable(true);
            setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Shown centered over the activity's decor view as soon as it is constructed; update
            // applies the settings made above.
            showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            update();

            final EditText editText = (EditText) popView.findViewById(R.id.comment_edit);

            final ImageView sendButton = (ImageView) popView.findViewById(R.id.send_button);
            editText.setHint("添加标签（最多五个字哦）");
            // Posted so that focus and the keyboard request happen after the popup's views are
            // attached.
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
                    if (s.toString().length() > 0) {
                        sendButton.setEnabled(true);
                        // Caps the tag at five characters, so "abcdef" is cut to "abcde". The
                        // setText call fires afterTextChanged again, but at length 5 the cut is
                        // not repeated.
                        if (editText.getText().toString().length() > 5) {
                            userAddTagActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showMsg(userAddTagActivity, "标签最多五个字哦");
                                    editText.setText(editText.getText().toString().substring(0, 5));
                                }
                            });
                        }
                    } else {
                        sendButton.setEnabled(false);
                    }
                }
            });
            //发送
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Content is trimmed before checking, so text made only of spaces counts as
                    // empty.
                    final String content = editText.getText().toString().trim();
                    if (content.length() <= 0) {
                        AppUtils.showMsgCenter(userAddTagActivity, "标签内容不能为空");
                        return;
                    }
                    if (userAddTagActivity.getTagInfoArrayList() != null) {
                        if (userAddTagActivity.getMax_count() <= userAddTagActivity.getTagInfoArrayList().size()) {
                            AppUtils.showMsg(userAddTagActivity, "最多只能有添加" + userAddTagActivity.getMax_count() + "个标签哦");
                        } else {
                            userAddTagActivity.showProgressDialog("加载中...");
                            // Disabling the button until the word check answers stops a second
                            // send of the same text. Both callbacks enable it again.
                            v.setEnabled(false);
                            WordCheckHelper.checkText(userAddTagActivity, content,
                                    new WordCheckHelper.WordCheckCallBack() {
                                        @Override
                                        public void checkPass() {
                                            userAddTagActivity.dismissProgressDialog();
                                            closeInput(editText);
                                            animDismiss();
                                            v.setEnabled(true);
                                            // New tags are type 1, the only type shown in the
                                            // KeywordsFlow. postAddTag branches on the id of this
                                            // fresh object.
                                            TagInfo tagInfo = new TagInfo();
                                            tagInfo.setType(1);
                                            tagInfo.setText(content);
                                            // The field is cleared only after a pass; on
                                            // checkError the typed text stays so it can be edited.
                                            editText.setText("");
                                            userAddTagActivity.postAddTag(tagInfo);
                                        }

                                        @Override
                                        public void checkError(WordErrorData wordErrorData) {
                                            userAddTagActivity.dismissProgressDialog();
                                            v.setEnabled(true);
                                        }
                                    });
                        }
                    } else {
                        AppUtils.showMsg(userAddTagActivity, "获取用户标签异常");
                    }
                }
            });
            popView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeInput(editText);
                    animDismiss();
                }
            });

        }

        /**
         * Uses the application's InputMethodManager and the field's window token to hide the
         * keyboard.
         */
        public void closeInput(EditText editText) {
            InputMethodManager imm = (InputMethodManager) OutingApplication.getInstance().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        //弹起输入法
        public void openInput(final EditText editText) {
            // 添加监视器来监听
            fireScroll = false;
            // The measured keyboard height is stored on the application object, so later openings
            // skip measuring. Values under 100 mean it is not yet known.
            if (OutingApplication.getInstance().keyboardHeight < 100) {
                userAddTagActivity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new
                        ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (!fireScroll) {
                                    Rect r = new Rect();
                                    userAddTagActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                                    int screenHeight = AppUtils.getScreenHeight() - AppUtils.getStatusHeight
                                            (userAddTagActivity);
                                    // Keyboard height is the usable screen height minus the
                                    // visible frame height. For example, 1920 minus a 60 status
                                    // bar gives 1860, and a 1100-pixel frame gives 760, which is
                                    // stored. A difference of 100 or less is taken as no keyboard
                                    // yet.
                                    int heightDifference = screenHeight - (r.bottom - r.top);
                                    if (heightDifference > 100) {
                                        OutingApplication.getInstance().keyboardHeight = heightDifference;
                                        fireScroll = true;
                                    }
                                }
                                // The listener removes itself once the height is measured or once
                                // the popup is no longer showing, so it stops running on every
                                // layout of the activity.
                                if (fireScroll || !EditPopupWindows.this.isShowing()) {
                                    userAddTagActivity.getWindow().getDecorView().getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                }
                            }
                        });
            } else {
                fireScroll = true;
            }
            InputMethodManager inputManager = (InputMethodManager) userAddTagActivity.getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard open until it is closed explicitly, as closeInput
            // does.
            inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }

    }

}
