/*
 * Shows and edits one chat group's settings: the title, avatar, background, name, description,
 * notification switch and member grid. onCreate takes the group and its members from the launching
 * Intent. If the Intent has no group, it looks the group up in the model cache by the "gi" extra
 * and otherwise fetches it over HTTP; initData and initListener run only once a group exists.
 * Edits arrive as a crop result or as a type 8 GroupEvent; either one changes the shared in-memory
 * group and sends it with updateGroup. The activity stays registered on the default EventBus from
 * onCreate until onDestroy.
 */
package com.lordara.lordara.ui.group;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.lordara.libs.crop.Crop;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.view.switchbutton.CheckSwitchButton;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.GroupUsersGridAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.msg.ChatActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.lordara.lordara.view.windows.PopupGroupAddWindow;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Extends BaseActionBarActivity, which supplies loginUser and the progress dialog helpers used
 * here, since neither is declared in this class.
 */
public class GroupSettingActivity extends BaseActionBarActivity {
    protected ImageButton leftButton;
    protected ImageButton rightButton;
    protected TextView titleText;

    /**
     * Request parameter for the members, info, exit and notice calls; its string form is the chat
     * id passed to ChatActivity and used when the conversation is deleted. It is set from the "gi"
     * extra or from group.gi.
     */
    private long gi;
    private ImageView groupImage;
    private ImageView groupBackgroundImage;
    private TextView groupDesText;
    private TextView groupNameText;
    private View groupDesLayout;
    private View groupImageLayout;
    private View groupNameLayout;
    private View groupClientLayout;
    private GridView gridView;
    private CheckSwitchButton clientToggle;
    private GroupUsersGridAdapter mAdapter;
    private TextView sendButton;
    /**
     * Shared by every callback here. It stays null until the Intent, the cache or the /group/get
     * reply supplies it, and it is changed in place before each update request.
     */
    private Group group;
    /**
     * Backs the member grid; it stays null until the Intent, the members request or a type 5 event
     * supplies it.
     */
    private List<User> users;

    /**
     * Registers on the bus before anything else so that the event handlers below receive events
     * for as long as the screen is open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_groupsetting);
        group = (Group) getIntent().getSerializableExtra("group");
        users = getIntent().getParcelableArrayListExtra("users");
        initView();
        // gi is parsed before the cache lookup so that getGroupInfo has an id to send if the cache
        // misses too.
        if (group == null) {
            String giStr = getIntent().getStringExtra("gi");
            gi = Long.parseLong(giStr);
            group = ModelCacheUtil.getInstance().getGroup(giStr);
        }
        // Click listeners are attached only once a group exists; until the net-only fetch
        // succeeds, taps on the header, rows and switch do nothing.
        if (group != null) {
            gi = group.gi;
            initData();
            initListener();
        } else {
            getGroupInfo(CachePolicy.POLICY_NET_ONLY);
        }
        // Members are requested only when the Intent carries none. The isCache check in
        // getGroupMembers shows that a reply under this policy can come from the cache.
        if (users == null) {
            getGroupMembers(CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
        } else {
            initGroupUsers();
        }
    }

    private void initView() {
        leftButton = (ImageButton) findViewById(R.id.left_button);
        rightButton = (ImageButton) findViewById(R.id.right_button);
        titleText = (TextView) findViewById(R.id.title_text);
        rightButton.setImageResource(R.drawable.top_more_ic);
        groupImage = (ImageView) findViewById(R.id.group_image);
        groupBackgroundImage = (ImageView) findViewById(R.id.group_background_image);
        groupDesText = (TextView) findViewById(R.id.groupdes_text);
        groupNameText = (TextView) findViewById(R.id.groupname_text);
        groupDesLayout = findViewById(R.id.groupdes_layout);
        groupImageLayout = findViewById(R.id.groupimage_layout);
        groupNameLayout = findViewById(R.id.groupname_layout);
        groupClientLayout = findViewById(R.id.groupclient_layout);
        gridView = (GridView) findViewById(R.id.gridview);
        clientToggle = (CheckSwitchButton) findViewById(R.id.groupclient_toggle);
        sendButton = (TextView) findViewById(R.id.send_button);
    }

    /**
     * The adapter needs both the members and the group, so this does nothing until both exist.
     * Whichever of initData, the members reply or a type 5 event completes the pair triggers it,
     * and each call builds a new adapter.
     */
    private void initGroupUsers() {
        if (users != null && group != null) {
            mAdapter = new GroupUsersGridAdapter(this, users, group);
            gridView.setAdapter(mAdapter);
        }
    }

    private void initData() {
        titleText.setText(group.gn);
        // The switch is checked only when gnt is 2. In onCreate this runs before initListener
        // attaches the change listener, so the initial state sends no request.
        if (group.gnt == 2) {
            clientToggle.setChecked(true);
        } else {
            clientToggle.setChecked(false);
        }
        ImageCacheUtil.bindImage(this, groupImage, group.iu, "auto");
        groupDesText.setText(group.de);
        groupNameText.setText(group.gn);
        // Keeps the background at 16:9 of the screen width; on a screen 1080 px wide the height is
        // 1080 * 9 / 16 = 607 after integer division.
        groupBackgroundImage.setLayoutParams(new LinearLayout.LayoutParams(
                AppUtils.getScreenWidth(), AppUtils.getScreenWidth() * 9 / 16));
        ImageCacheUtil.bindImage(this, groupBackgroundImage, group.gbu, "auto", R.drawable.userinfo_head_img_bg);
        // Covers the case where members arrived before the group, for example users from the
        // Intent and the group from /group/get.
        if (mAdapter == null) {
            initGroupUsers();
        }
    }

    private void initListener() {
        groupClientLayout.setOnClickListener(buttonOnClickListener);
        rightButton.setOnClickListener(buttonOnClickListener);
        leftButton.setOnClickListener(buttonOnClickListener);
        sendButton.setOnClickListener(buttonOnClickListener);
        // The edit rows and the background image respond only for the user whose ui equals the
        // group's goi; other users can still chat, leave and use the switch.
        if (loginUser.ui == group.goi) {
            groupDesLayout.setOnClickListener(buttonOnClickListener);
            groupBackgroundImage.setOnClickListener(buttonOnClickListener);
            groupNameLayout.setOnClickListener(buttonOnClickListener);
            groupImageLayout.setOnClickListener(buttonOnClickListener);
        }
        // Either state writes gnt into the shared group (2 when checked, 1 otherwise), posts a
        // type 3 GroupEvent carrying it, and sends the new value to /group/notice.
        clientToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    group.gnt = 2;
                    EventBus.getDefault().post(new AppBusEvent.GroupEvent(3, group));
                    changeGroupNotice();
                } else {
                    group.gnt = 1;
                    EventBus.getDefault().post(new AppBusEvent.GroupEvent(3, group));
                    changeGroupNotice();
                }
            }
        });
    }

    /**
     * One listener serves every tap and dispatches on the view id. The edit cases can only be
     * reached by the owner, because initListener attaches the listener to those views only in that
     * case.
     */
    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.send_button:
                    Intent intent = new Intent(GroupSettingActivity.this, ChatActivity.class);
                    intent.putExtra("name", group.gn);
                    intent.putExtra("type", 1);
                    intent.putExtra("to", group.gi + "");
                    startActivity(intent);
                    break;
                case R.id.left_button:
                    finish();
                    break;
                case R.id.right_button:
                    // The popup reuses the user-card layout and relabels its delete button as the
                    // exit-group action. Tapping that button opens the confirmation dialog and
                    // dismisses the popup.
                    final PopupGroupAddWindow popupLocation = new PopupGroupAddWindow(GroupSettingActivity.this,
                            180, 120);
                    View popupView = View.inflate(GroupSettingActivity.this, R.layout.popupwindows_usercard, null);
                    TextView delButton = (TextView) popupView.findViewById(R.id.del_button);
                    delButton.setText("退出群组");
                    View.OnClickListener addListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.del_button:
                                    showDialog();
                                    popupLocation.dismiss();
                                    break;

                                default:
                                    break;
                            }
                        }
                    };
                    delButton.setOnClickListener(addListener);
                    popupLocation.setContentView(popupView);
                    popupLocation.show(rightButton);
                    break;
                // The field keys "gn" and "gd" sent to GroupEditActivity match those handled by
                // the type 8 branch of the GroupEvent handler below.
                case R.id.groupname_layout:
                    Intent groupname = new Intent(GroupSettingActivity.this, GroupEditActivity.class);
                    groupname.putExtra("field", "gn");
                    groupname.putExtra("value", groupNameText.getText().toString());
                    startActivity(groupname);
                    break;
                case R.id.groupimage_layout:
                    // Allows a single photo and offers the camera. The result comes back through
                    // onActivityResult under CODE_ALBUM and goes on to cropping.
                    PhotoPickerIntent intent2 = new PhotoPickerIntent(GroupSettingActivity.this);
                    intent2.setPhotoCount(1);
                    intent2.setShowCamera(true);
                    startActivityForResult(intent2, Constants.CODE_ALBUM);
                    break;
                case R.id.groupdes_layout:
                    Intent groupdes = new Intent(GroupSettingActivity.this, GroupEditActivity.class);
                    groupdes.putExtra("field", "gd");
                    groupdes.putExtra("value", groupDesText.getText().toString());
                    startActivity(groupdes);
                    break;
                case R.id.group_background_image:
                    Intent backgroundImage = new Intent(GroupSettingActivity.this, GroupBackgroundActivity.class);
                    startActivity(backgroundImage);
                    break;
                // performClick flips the switch, so tapping the row behaves like tapping the
                // switch and fires its change listener.
                case R.id.groupclient_layout:
                    clientToggle.performClick();
                    break;
            }
        }
    };

    /**
     * Only the positive button leads to exitGroup; this callback does nothing for any other
     * button.
     */
    private void showDialog() {
        DialogImpl.getInstance().showDialog(this, null, "退出群组" + group.gn + "，将不再接收此群组聊天信息，同时删除该群组的聊天记录",
                new DialogCallBack() {

                    @Override
                    public void onClick(int parm) {
                        switch (parm) {
                            case Dialog.BUTTON_POSITIVE:
                                exitGroup();
                                break;
                        }
                    }
                });
    }

    /**
     * Avatar flow in two steps: the picker result starts a square crop, and the crop result is
     * previewed and then uploaded with the field "groupImageUrl". Results other than RESULT_OK are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_ALBUM:
                    List<String> photos = null;
                    Uri uri = null;
                    if (data != null) {
                        photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    }
                    // Only the first selected path is used, which matches the photo count of 1 set
                    // on the picker.
                    if (photos != null && photos.size() > 0) {
                        File uploadFile = new File(photos.get(0));
                        uri = Uri.fromFile(uploadFile);
                    }
                    // The crop target is always the same file name in the cache dir, so each crop
                    // overwrites the previous one.
                    Uri destination = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
                    Crop.of(uri, destination).asSquare().start(this);
                    break;
                case Crop.REQUEST_CROP:
                    uri = Crop.getOutput(data);
                    // The preview is shown at once from the cropped file while the upload runs.
                    // The progress dialog opened here is dismissed by updateGroup's reply or by a
                    // failed upload.
                    Bitmap bitmap = BitmapUtil.ResizeBitmapAsScreenFromPath(uri.getPath());
                    groupImage.setImageBitmap(bitmap);
                    this.showProgressDialog("提交中...");
                    File uploadFile = new File(uri.getPath());
                    uploadImage(uploadFile, "groupImageUrl");
                    break;
            }
        }
    }

    /**
     * doInBackground caches users only from successful replies that did not come from the cache,
     * so a cached reply is never written back. Its local users shadows the field, which is set
     * only in doInUI; there, any success rebuilds the grid.
     */
    private void getGroupMembers(CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/group/members"), cachePolicy,
                new AbstractHttpListener() {
                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS && !response.isCache()) {
                            List<User> users = response.listFrom(User.class, "gma");
                            for (int i = 0; i < users.size(); i++) {
                                ModelCacheUtil.getInstance().saveUser(users.get(i));
                            }
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            users = response.listFrom(User.class, "gma");
                            initGroupUsers();
                        } else {
                            AppUtils.showMsgCenter(GroupSettingActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("gi", gi);
                        return params;
                    }
                });
    }

    /**
     * On success the first group in "gsa" replaces the shared group and is cached in the
     * background; the UI side then runs initData and initListener. A success with an empty list
     * leaves group null, so nothing is shown and no message appears.
     */
    private void getGroupInfo(CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/group/get"), cachePolicy,
                new AbstractHttpListener() {
                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            List<Group> gs = response.listFrom(Group.class, "gsa");
                            if (gs.size() > 0) {
                                group = gs.get(0);
                                ModelCacheUtil.getInstance().saveGroup(group);
                            }
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            if (group != null) {
                                initData();
                                initListener();
                            }
                        } else {
                            AppUtils.showMsgCenter(GroupSettingActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        // The single id is sent as a JSON array; gi 42 becomes the string "[42]".
                        List<Long> gs = new ArrayList<Long>();
                        gs.add(gi);
                        params.put("gis", new Gson().toJson(gs));
                        return params;
                    }
                });
    }

    /**
     * On success the background side deletes the chat conversation keyed by the gi string. The UI
     * side then posts Finish, a conversation event and a type 2 GroupEvent, and closes this
     * screen.
     */
    private void exitGroup() {
        new HttpHelper(this).post(Request.getRequset("/group/exit"),
                "正在退出群组...", new AbstractHttpListener() {
                    @Override
                    public void doInBackground(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status >= Constants.STATUS_SUCCESS) {
                            EMClient.getInstance().chatManager().deleteConversation(gi + "", true);
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            // Finish and the conversation event are for other subscribers; this
                            // activity subscribes to neither and closes itself with finish() just
                            // below.
                            EventBus.getDefault().post(AppBusEvent.Finish.instance());
                            EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
                            EventBus.getDefault().post(new AppBusEvent.GroupEvent(2, group));
                            GroupSettingActivity.this.finish();
                            AppUtils.showMsgCenter(GroupSettingActivity.this, "退出群组成功");
                        } else {
                            AppUtils.showMsgCenter(GroupSettingActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("gi", gi);
                        return params;
                    }
                });
    }

    /**
     * Sends the current gnt together with gi. The reply changes nothing in either outcome, so the
     * switch and the local gnt keep the new value even when the request fails.
     */
    private void changeGroupNotice() {
        new HttpHelper(this).post(Request.getRequset("/group/notice"),
                new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {

                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("gnt", group.gnt);
                        params.put("gi", gi);
                        return params;
                    }
                });
    }

    /**
     * Sends gi, gn, de (under the key "gd"), iu and gbu from the in-memory group in one request,
     * so every update resends all of them as they currently stand. Callers open the progress
     * dialog and both branches of doInUI dismiss it. On success the group is cached, initData
     * refreshes the screen and a type 3 GroupEvent is posted.
     */
    private void updateGroup() {
        new HttpHelper(this).post(
                Request.getRequset("/group/update"),
                new AbstractHttpListener() {
                    @Override
                    public void doInBackground(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            ModelCacheUtil.getInstance().saveGroup(group);
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            dismissProgressDialog();
                            AppUtils.showMsgCenter(GroupSettingActivity.this, "群组信息更新成功");
                            initData();
                            EventBus.getDefault().post(new AppBusEvent.GroupEvent(3, group));
                        } else {
                            dismissProgressDialog();
                            AppUtils.showMsgCenter(GroupSettingActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("gi", group.gi);
                        params.put("gn", group.gn);
                        params.put("gd", group.de);
                        params.put("iu", group.iu);
                        params.put("gbu", group.gbu);
                        return params;
                    }
                });
    }

    // Read by the upload's cancellation signal; set when no token is returned or an upload fails.
    boolean isCancelled;

    /**
     * Gets an upload token for the file. When n is 1 the returned url is used as it is; otherwise
     * the file is uploaded to Qiniu under the key fn, and url is used after a 200 status.
     * isCancelled is reset first so that a failure from an earlier upload does not cancel this
     * one.
     */
    private void uploadImage(final File uploadFile, final String field) {
        isCancelled = false;
        final UploadTokenGetHelper utgh = new UploadTokenGetHelper(this);
        utgh.getUploadToken(uploadFile, loginUser.tk, new UploadTokenGetListener() {
            @Override
            public void onGetToken(final String token, String fn, final String url, int n) {
                // A null token sets the flag, and the cancellation signal passed in the upload
                // options then reports it.
                if (token == null)
                    isCancelled = true;
                if (n == 1) {
                    doSuccess(url);
                } else {
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(uploadFile, fn, token,
                            new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info,
                                                     JSONObject res) {
                                    // Only status 200 counts as success. Any other status
                                    // dismisses the progress dialog and shows the failure message
                                    // without calling updateGroup.
                                    if (info.statusCode == 200) {
                                        doSuccess(url);
                                    } else {
                                        dismissProgressDialog();
                                        AppUtils.showMsgCenter(GroupSettingActivity.this, "图片上传失败");
                                        // Setting the flag after a failure makes the cancellation
                                        // signal report cancelled until the next upload starts.
                                        isCancelled = true;
                                    }
                                }
                            }, new UploadOptions(null, null, false, null,
                            new UpCancellationSignal() {
                                @Override
                                public boolean isCancelled() {
                                    return GroupSettingActivity.this.isCancelled;
                                }
                            }));
                }
            }

            private void doSuccess(String url) {
                // "groupImageUrl" is matched with endsWith and "backgroundImageUrl" with equals.
                // Any other field value changes no url, but updateGroup is still sent.
                if (field.endsWith("groupImageUrl")) {
                    group.iu = url;
                } else if (field.equals("backgroundImageUrl")) {
                    group.gbu = url;
                }
                updateGroup();
            }
        });
    }

    /**
     * Type 5 appends the event's users to the adapter's own list when an adapter exists, without
     * checking for duplicates, and then rebuilds the adapter. Type 8 applies one edited field.
     * Events of other types, and type 8 events with an empty field, are ignored.
     */
    public void onEventMainThread(AppBusEvent.GroupEvent chatEvent) {
        if (chatEvent.type == 5) {
            List<User> list;
            if (mAdapter != null) {
                list = mAdapter.list;
            } else {
                list = new ArrayList<User>();
            }
            list.addAll(chatEvent.users);
            users = list;
            initGroupUsers();
        } else if (chatEvent.type == 8 && !TextUtils.isEmpty(chatEvent.field)) {
            // A gbu value that starts with "http" is stored and sent directly. Any other value is
            // treated as a local file path, shown at once, and uploaded before the update.
            if (chatEvent.field.equals("gbu")) {
                if (chatEvent.value.startsWith("http")) {
                    group.gbu = chatEvent.value;
                    ImageCacheUtil.bindImage(this, groupBackgroundImage, group.gbu);
                    updateGroup();
                } else {
                    ImageCacheUtil.bindImage(this, groupBackgroundImage, chatEvent.value);
                    this.showProgressDialog("提交中...");
                    uploadImage(new File(chatEvent.value), "backgroundImageUrl");
                }
            } else if (chatEvent.field.equals("gn")) {
                group.gn = chatEvent.value;
                this.showProgressDialog("提交中...");
                updateGroup();
            } else if (chatEvent.field.equals("gd")) {
                // The "gd" key maps onto the group's de field, the same field that updateGroup
                // sends back as "gd".
                group.de = chatEvent.value;
                this.showProgressDialog("提交中...");
                updateGroup();
            }
        }
    }

    /**
     * Closes this screen when an InviteFinish event is posted.
     */
    public void onEventMainThread(AppBusEvent.InviteFinish evenbus) {
        finish();
    }

    /**
     * Pairs with the register call in onCreate; without it the bus would keep a reference to the
     * destroyed activity and keep delivering events to it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
