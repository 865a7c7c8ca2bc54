/*
 * Collects the fields for a new group and submits them. Name, description, background and chosen
 * friends arrive through onEventMainThread as GroupEvent types 8 and 7, because the screens opened
 * here are started without a result request; the avatar comes from a photo picker followed by a
 * square crop in onActivityResult. The right button validates name and description, then runs a
 * chain: upload the cropped avatar if there is one, then upload the background if gbu is a local
 * path, and finally post /group/create. On success a type 1 GroupEvent is posted, this screen
 * finishes, and GroupSettingActivity opens with the new group.
 */
package com.lordara.lordara.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.crop.Crop;
import com.lordara.libs.net.Response;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.FriendInviteChooseActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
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

public class GroupAddActivity extends BaseBackTextActivity {

    private View groupNameLayout;
    private View groupUsersLayout;
    private View groupDesLayout;
    private View groupImageLayout;
    private View groupBackgroundLayout;
    private TextView groupNameText;
    private TextView groupDesText;

    //选择好友views
    private LinearLayout groupUsersView;
    private ImageView groupImage;
    private ImageView backgroundImage;

    private final int CHOOSE_NAME = 1;
    private final int CHOOSE_DES = 2;

    /**
     * The default background is a remote URL; createGroup treats any non-empty gbu that does not
     * start with "http" as a local file path that must be uploaded first.
     */
    private String gbu = "http://cdn.example/static/group/background/1.png";
    /**
     * Stays null until a type 7 event arrives; it is passed as is to the friend chooser and later
     * flattened into the member id list at creation.
     */
    private ArrayList<User> chooseUsers;
    private String gn;
    private String gd;
    /**
     * Avatar URL, set only after the avatar upload succeeds and sent only when non-empty.
     */
    private String iu;
    /**
     * The cropped avatar file set in onActivityResult; when it is non-null, createGroup uploads it
     * before anything else.
     */
    private File uploadFile;
    /**
     * Shared with the Qiniu cancellation signal, which polls it during an upload; createGroup
     * resets it to false, and a null token or a failed upload sets it to true.
     */
    boolean isCancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupadd);
        // Registered here and unregistered in onDestroy, so events reach onEventMainThread only
        // while this activity exists.
        EventBus.getDefault().register(this);
        initView();
    }

    private void initView() {
        initBackView();
        rightButton.setText("完成");
        titleText.setText("创建群组");
        groupImage = (ImageView) findViewById(R.id.group_image);
        backgroundImage = (ImageView) findViewById(R.id.group_background);
        groupUsersView = (LinearLayout) findViewById(R.id.groupusers_view);
        groupDesText = (TextView) findViewById(R.id.groupdes_text);
        groupNameText = (TextView) findViewById(R.id.groupname_text);
        groupNameLayout = findViewById(R.id.groupname_layout);
        groupUsersLayout = findViewById(R.id.groupusers_layout);
        groupDesLayout = findViewById(R.id.groupdes_layout);
        groupImageLayout = findViewById(R.id.groupimage_layout);
        groupBackgroundLayout = findViewById(R.id.groupbackground_layout);


        groupUsersLayout.setOnClickListener(buttonOnClickListener);
        groupNameLayout.setOnClickListener(buttonOnClickListener);
        groupDesLayout.setOnClickListener(buttonOnClickListener);
        groupImageLayout.setOnClickListener(buttonOnClickListener);
        groupBackgroundLayout.setOnClickListener(buttonOnClickListener);
        rightButton.setOnClickListener(buttonOnClickListener);
        // Shows the default background before the user picks one.
        ImageCacheUtil.bindImage(this, backgroundImage, gbu, "media");
    }

    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.right_button:
                    createGroup();
                    break;
                case R.id.groupname_layout:
                    // The edit screen is started without a result request; its value comes back as
                    // a type 8 event with field gn, or gd for the description.
                    Intent nameIntent = new Intent(GroupAddActivity.this, GroupEditActivity.class);
                    nameIntent.putExtra("field", "gn");
                    nameIntent.putExtra("value", groupNameText.getText().toString());
                    startActivity(nameIntent);
                    break;
                case R.id.groupusers_layout:
                    Intent userIntent = new Intent(GroupAddActivity.this, FriendInviteChooseActivity.class);
                    userIntent.putParcelableArrayListExtra("users", chooseUsers);
                    startActivity(userIntent);
                    break;
                case R.id.groupimage_layout:
                    PhotoPickerIntent imageIntent = new PhotoPickerIntent(GroupAddActivity.this);
                    // Allows one photo with a camera option; the pick comes back in
                    // onActivityResult under CODE_ALBUM.
                    imageIntent.setPhotoCount(1);
                    imageIntent.setShowCamera(true);
                    startActivityForResult(imageIntent, Constants.CODE_ALBUM);
                    break;
                case R.id.groupdes_layout:
                    Intent desIntent = new Intent(GroupAddActivity.this, GroupEditActivity.class);
                    desIntent.putExtra("field", "gd");
                    desIntent.putExtra("value", groupDesText.getText().toString());
                    startActivity(desIntent);
                    break;
                case R.id.groupbackground_layout:
                    Intent backgroundIntent = new Intent(GroupAddActivity.this, GroupBackgroundActivity.class);
                    startActivity(backgroundIntent);
                    break;
            }
        }
    };

    private void createGroup() {
        if (TextUtils.isEmpty(gn)) {
            AppUtils.showMsgCenter(this, "群组名称不能为空");
        } else if (TextUtils.isEmpty(gd)) {
            AppUtils.showMsgCenter(this, "群组介绍不能为空");
        } else {
            // The progress dialog stays up across the whole upload chain and is dismissed only in
            // createGroupHttp's response or on a failed upload.
            showProgressDialog( "创建中...");
            isCancelled = false;
            // The avatar goes first, and its doSuccess moves on to the background upload or to
            // creation, so the background check here covers only the case with no avatar.
            if (uploadFile == null) {
                if (!TextUtils.isEmpty(gbu) && !gbu.startsWith("http")) {
                    uploadImage(new File(gbu), "backgroundImageUrl");
                } else {
                    createGroupHttp();
                }
            } else {
                uploadImage(uploadFile, "groupImageUrl");
            }
        }
    }

    private void uploadImage(final File uploadFile, final String field) {
        // Gets an upload token and key for the file; the callback either uses a URL that is
        // already returned or uploads through Qiniu, and field tells doSuccess which step comes
        // next.
        new UploadTokenGetHelper(this).getUploadToken(uploadFile, loginUser.tk,new UploadTokenGetListener() {
            @Override
            public void onGetToken(String upToken, String key, final String url, int type) {
                // A null token only sets isCancelled; the code below still runs, and the upload's
                // cancellation signal then reads true.
                if (upToken == null) {
                    isCancelled = true;
                }
                // Type 1 skips the Qiniu upload and passes the returned url straight to doSuccess.
                if (type == 1) {
                    doSuccess(url);
                } else {
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(uploadFile, key, upToken,
                            new UpCompletionHandler() {

                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                    // Only status 200 counts as success. Anything else ends the
                                    // chain here by closing the dialog, showing a failure message
                                    // and setting isCancelled, so createGroupHttp is never
                                    // reached.
                                    if (info.statusCode == 200) {
                                        doSuccess(url);
                                    } else {
                                        dismissProgressDialog();

                                        AppUtils.showMsgCenter(GroupAddActivity.this, "图片上传失败");
                                        isCancelled = true;
                                    }
                                }

                            }, new UploadOptions(null, null, false, null,
                                    new UpCancellationSignal() {
                                        public boolean isCancelled() {
                                            return GroupAddActivity.this.isCancelled;
                                        }
                                    }));
                }
            }

            // Moves the chain forward. An avatar result stores iu and then uploads the background
            // when gbu is local, or else goes straight to creation; a background result swaps gbu
            // for its remote URL and creates the group. With both an avatar and a local
            // background, the order is avatar upload, background upload, then /group/create.
            private void doSuccess(final String url) {
                if (field.endsWith("groupImageUrl")) {
                    iu = url;
                    if (!TextUtils.isEmpty(gbu) && !gbu.startsWith("http")) {
                        uploadImage(new File(gbu), "backgroundImageUrl");
                    } else {
                        createGroupHttp();
                    }
                } else if (field.equals("backgroundImageUrl")) {
                    // From here on gbu starts with "http", so a later createGroup call sends it as
                    // is instead of uploading it again.
                    gbu = url;
                    createGroupHttp();
                }
            }
        });

    }


    private void createGroupHttp() {
        new HttpHelper(GroupAddActivity.this).post(Request.getRequset("/group/create"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS) {
                    // Parses the created group from the response's "g" entry.
                    Group group = response.modelFrom(Group.class, "g");
                    EventBus.getDefault().post(new AppBusEvent.GroupEvent(1, group));//通知群组界面刷新数据
                    dismissProgressDialog();
                    finish();
                    Intent intent = new Intent(GroupAddActivity.this, GroupSettingActivity.class);//跳转到详情页面
                    intent.putExtra("group", group);
                    startActivity(intent);
                    AppUtils.showMsgCenter(GroupAddActivity.this, "群组创建成功");
                } else {
                    dismissProgressDialog();
                    AppUtils.showMsgCenter(GroupAddActivity.this, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // TreeMap keeps the keys in sorted order. gma is the member id list as a JSON
                // array with the creator first; a creator 10 who chose users 21 and 35 sends
                // "[10,21,35]".
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("tk", loginUser.tk);
                params.put("gn", gn);
                params.put("gd", gd);
                if (!TextUtils.isEmpty(iu)) {
                    params.put("iu", iu);
                }
                params.put("gbu", gbu);
                List<Integer> idList = new ArrayList<>();
                idList.add(loginUser.ui);
                if (chooseUsers != null) {
                    for (int i = 0; i < chooseUsers.size(); i++) {
                        User user = chooseUsers.get(i);
                        idList.add(user.ui);
                    }
                }
                params.put("gma", new Gson().toJson(idList));
                return params;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled pick or crop leaves the previous avatar and
        // uploadFile untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.CODE_ALBUM) {//群组头像
                Uri inputUri = null;
                List<String> photos = null;
                if (data != null) {
                    // Takes the first selected path, since the picker was limited to one photo.
                    photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                }
                if (photos != null && photos.size() > 0) {
                    File uploadFile = new File(photos.get(0));
                    inputUri = Uri.fromFile(uploadFile);
                }
                // The crop always writes to the same cache file named "cropped", replacing any
                // earlier crop, and it reports back with Crop.REQUEST_CROP.
                Uri output = Uri.fromFile(new File(getCacheDir(), "cropped"));
                Crop.of(inputUri, output).asSquare().start(this);
            } else if (requestCode == Crop.REQUEST_CROP) {//裁剪完成
                Uri outputUri = Crop.getOutput(data);
                // uploadFile now points at the cropped image for createGroup, and the preview uses
                // a screen-scaled bitmap from the same path.
                uploadFile = new File(outputUri.getPath());
                Bitmap bitmap =BitmapUtil.ResizeBitmapAsScreenFromPath(outputUri.getPath());
                groupImage.setImageBitmap(bitmap);
            }
        }
    }

    public void onEventMainThread(AppBusEvent.GroupEvent event) {
        // Types 7 (friends chosen) and 8 are handled; other GroupEvent types, including the type 1
        // sent after creation, are ignored.
        if (event.type == 7) {//选择好友后返回,createGroup读取chooseUsers
            // Copies the event's users into a new list owned by this screen.
            chooseUsers = new ArrayList<User>(event.users);
        } else if (event.type == 8) {//点击选择条目后,如选择背景、群组名或介绍返回的值填充群组昵称、介绍、背景
            // An empty field, or any field other than gbu, gn or gd, is ignored.
            if (!TextUtils.isEmpty(event.field)) {
                if (event.field.equals("gbu")) {
                    // The value that arrives here decides at createGroup time whether the
                    // background is uploaded (a non-http path) or sent as is.
                    gbu = event.value;
                    ImageCacheUtil.bindImage(this, backgroundImage, gbu, "media");
                } else if (event.field.equals("gn")) {
                    gn = event.value;
                    groupNameText.setText(event.value);
                } else if (event.field.equals("gd")) {
                    gd = event.value;
                    groupDesText.setText(event.value);
                }
            }
        }
    }

  @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
