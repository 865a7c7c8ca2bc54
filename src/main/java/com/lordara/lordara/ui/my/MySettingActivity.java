/*
 * Shows the logged-in user's profile (avatar, nickname, sex, city, birthday, description, labels)
 * and lets each row be edited. Taps either open an editor screen through startActivityForResult or
 * open a dialog. onActivityResult and the dialog callbacks pass the chosen value to
 * changeUserInfo, which posts it to the edit endpoint. On success it writes the value into the
 * shared loginUser, refreshes the row and saves the user to preferences. A new avatar goes picker,
 * then square crop, then upload, then changeUserInfo("iu", url), and onDestroy broadcasts the user
 * if resultCode was set by a successful edit.
 */
package com.lordara.lordara.ui.my;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.crop.Crop;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.CityDataUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.DateChooseHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.DateChooseListener;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.base.UserEditActivity;
import com.lordara.lordara.ui.feed.AddMyLabelActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.setting.CityListActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MySettingActivity extends BaseBackTextActivity {

    private ImageView headImage;
    private TextView sexText, areaText, desText, birthText, usernameText;
    private View birthLayout, labelLayout, userLayout, usernameLayout, sexLayout, areaLayout,
            desLayout;
    /**
     * Set to RESULT_OK by successful edits of avatar, sex, description, nickname or label, and
     * read only in onDestroy; inside onActivityResult the parameter of the same name shadows it
     * and refers to the returned screen's result instead.
     */
    private int resultCode;
    /**
     * Polled by the upload's cancellation signal; raised when the token comes back null or the
     * upload fails.
     */
    boolean isCancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEventMainThread receives user events
        // only while this screen exists.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_mysetting);
        initView();
    }

    /**
     * EventBus delivers this on the main thread; only type 6 is handled, reloading the stored user
     * and closing the screen if it no longer has a token.
     */
    public void onEventMainThread(AppBusEvent.UserEvent event) {
        if (event.type == 6) {
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    private void refreshLoginView() {
        // A null user and an empty token both count as logged out, and either one finishes the
        // screen.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Posts the edited user as a type 3 UserEvent only if some edit set resultCode; a visit
        // that changed only city or birthday posts nothing.
        if (RESULT_OK == resultCode) {
            AppBusEvent.UserEvent event = new AppBusEvent.UserEvent(3);
            event.user = loginUser;
            EventBus.getDefault().post(event);
        }
    }

    private void initView() {
        initBackView();
        rightButton.setVisibility(View.GONE);
        titleText.setText("个人资料");
        headImage = (ImageView) findViewById(R.id.head_image);
        sexText = (TextView) findViewById(R.id.sex_text);
        areaText = (TextView) findViewById(R.id.area_text);
        desText = (TextView) findViewById(R.id.des_text);
        birthText = (TextView) findViewById(R.id.birth_text);
        usernameText = (TextView) findViewById(R.id.username_text);

        birthLayout = findViewById(R.id.birth_layout);
        labelLayout = findViewById(R.id.label_layout);
        userLayout = findViewById(R.id.user_layout);
        usernameLayout = findViewById(R.id.username_layout);
        sexLayout = findViewById(R.id.sex_layout);
        areaLayout = findViewById(R.id.area_layout);
        desLayout = findViewById(R.id.ever_layout);

        // Every row and the avatar share one listener, which switches on the view id.
        userLayout.setOnClickListener(buttonOnClickListener);
        usernameLayout.setOnClickListener(buttonOnClickListener);
        sexLayout.setOnClickListener(buttonOnClickListener);
        areaLayout.setOnClickListener(buttonOnClickListener);
        birthLayout.setOnClickListener(buttonOnClickListener);
        labelLayout.setOnClickListener(buttonOnClickListener);
        desLayout.setOnClickListener(buttonOnClickListener);
        headImage.setOnClickListener(buttonOnClickListener);

        // loginUser is dereferenced here without a check, so it must already be set when the view
        // is built.
        ImageCacheUtil.bindImage(this, headImage,
                loginUser.iu, "media", 0, true, null);
        usernameText.setText(loginUser.un);
        desText.setText(loginUser.usd);
        areaText.setText(loginUser.ua);
        // -1 marks an unset birthday; otherwise birthday holds seconds and is multiplied by 1000
        // for the formatter, e.g. 86400 becomes 86400000 ms.
        if (loginUser.birthday != -1) {
            birthText.setText(new SimpleDateFormat("yyyy/MM/dd").format(loginUser.birthday * 1000));
        }
        setSex();
    }


    private void syncCity(int acti){
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String city = bundle.getString("city");
                areaText.setText(city);
            }
        };

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String city = CityDataUtil.getInstance().getCity(acti);
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("city", city);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * ug 0 shows 男, 1 shows 女, and any other value, such as 2 or -1, shows 保密.
     */
    private void setSex() {
        String sex = "";
        if (loginUser.ug == 0) {
            sex = "男";
        } else if (loginUser.ug == 1) {
            sex = "女";
        }else{
            sex = "保密";
        }
        sexText.setText(sex);
    }

    /**
     * Single-field edit: sends just field=value plus the token.
     */
    private void changeUserInfo(final String field, final String value) {
        changeUserInfo(field,value, null);
    }

    /**
     * When values is non-null its entries are sent instead of field/value, yet field and value
     * still drive the UI update on success; the city edit uses this to send acti while showing the
     * city name.
     */
    private void changeUserInfo(final String field, final String value,final TreeMap<String, Object> values) {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/users/mine/edit/"), new AbstractHttpListener() {

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                if(values!=null){
                    params.putAll(values);
                }else{
                    params.put(field, value);
                }
                // The token is put last, so it overrides any token key in values; a null user
                // sends an empty token.
                params.put("token", loginUser != null ? loginUser.tk : "");
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {}
            }

            @Override
            public void doInUI(Request request, Response response) {
                // Both branches dismiss the progress dialog that every caller shows before calling
                // in.
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {// 修改成功
                    dismissProgressDialog();
                    // Only the branch matching field updates loginUser and its row; an unmatched
                    // field still saves the user and shows the success message.
                    if (field.equals("iu")) {
                        loginUser.iu = value;
                        ImageCacheUtil.bindImage(MySettingActivity.this, headImage, loginUser.iu,
                                "media");
                        resultCode = RESULT_OK;
                    }else if(field.equals("ug")){
                        // Integer.valueOf throws on non-numeric text; the sex dialog only ever
                        // passes "0" or "1".
                        loginUser.ug = Integer.valueOf(value);
                        setSex();
                        resultCode = RESULT_OK;
                    }else if(field.equals("ua")){
                        // The city and birthday branches leave resultCode unchanged, so onDestroy
                        // does not broadcast for them.
                        loginUser.ua = value;
                        areaText.setText(value);
                    }else if(field.equals("usd")){
                        loginUser.usd = value;
                        desText.setText(value);
                        resultCode = RESULT_OK;
                    }else if(field.equals("un")){
                        loginUser.un = value;
                        usernameText.setText(value);
                        resultCode = RESULT_OK;
                    }else if(field.equals("birthday")){
                        // value is whole seconds as sent by the birthday picker, so storage and
                        // display follow the same seconds-times-1000 rule as initView.
                        loginUser.birthday = Long.parseLong(value);
                        birthText.setText(new SimpleDateFormat("yyyy/MM/dd").format(loginUser.birthday * 1000));
                    }else if(field.equals("label")){
                        loginUser.label = value;
                        resultCode = RESULT_OK;
                    }
                    // The whole user is persisted after each successful edit, so later reads of
                    // the stored login user see the change.
                    SharePrefUtil.getInstance().saveLoginUser(loginUser);
                    AppUtils.showMsgCenter(MySettingActivity.this, "修改成功");

                } else {
                    AppUtils.showMsgCenter(MySettingActivity.this, response.getMsg());
                    dismissProgressDialog();
                }
            }

        });
    }


    /**
     * Each case either starts a screen whose result returns through onActivityResult under the
     * given request code, or opens a dialog that calls changeUserInfo directly; tapping the avatar
     * image only opens a full-screen viewer.
     */
    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.label_layout: {
                    intent = new Intent(MySettingActivity.this, AddMyLabelActivity.class);
                    intent.putExtra("label", loginUser.label);
                    startActivityForResult(intent, Constants.CODE_EDIT);
                }
                    break;
                case R.id.head_image:{
                    intent = new Intent(MySettingActivity.this, ImageActivity.class);
                    // With no avatar URL the viewer gets the default drawable id instead of a url
                    // extra.
                    if(TextUtils.isEmpty(loginUser.iu)){
                        intent.putExtra("drawableId", R.drawable.user_head_default);
                    }else{
                        intent.putExtra("url", loginUser.iu);
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                }
                    break;
                case R.id.user_layout: {
                    // Picker limited to one photo with the camera allowed; its result arrives as
                    // CODE_ALBUM.
                    PhotoPickerIntent i = new PhotoPickerIntent(MySettingActivity.this);
                    i.setPhotoCount(1);
                    i.setShowCamera(true);
                    startActivityForResult(i, Constants.CODE_ALBUM);
                }  break;
                case R.id.username_layout: {
                    intent = new Intent(MySettingActivity.this, UserEditActivity.class);
                    intent.putExtra("field", "un");
                    // The nickname editor is capped at 12 characters and the description editor
                    // below at 24.
                    intent.putExtra("maxLenght", 12);
                    intent.putExtra("value", loginUser.un != null ? loginUser.un : "");
                    startActivityForResult(intent,Constants.CODE_EDIT);
                } break;
                case R.id.sex_layout: {
                    showSexDialog();
                } break;
                case R.id.area_layout: {
                    intent = new Intent(MySettingActivity.this, CityListActivity.class);
                    intent.putExtra("showHeaderCity", false);
                    startActivityForResult(intent, Constants.CODE_CITY);
                } break;
                case R.id.birth_layout: {
                    new DateChooseHelper(MySettingActivity.this, DateChooseHelper.TYPE_BIRTHDAY)
                            .showDialog(new DateChooseListener() {
                                @Override
                                public void onDateChoose(long date) {
                                    // A negative day count between today and the chosen date is
                                    // rejected with a message; otherwise the millisecond value is
                                    // sent as whole seconds, e.g. 86400999 ms becomes "86400".
                                    int len = TimeUtil.daysOfTwo(new Date(),
                                            new Date(date));
                                    if (len < 0) {
                                        AppUtils.showMsgCenter(MySettingActivity.this, "日期不能超过今天");
                                    } else {
                                        showProgressDialog("提交中...");
                                        changeUserInfo("birthday", date / 1000 + "");
                                    }

                                }
                            });

                } break;
                case R.id.ever_layout: {
                    intent = new Intent(MySettingActivity.this, UserEditActivity.class);
                    intent.putExtra("field", "usd");
                    intent.putExtra("maxLenght", 24);
                    intent.putExtra("value", loginUser.usd != null ? loginUser.usd : "");
                    startActivityForResult(intent,Constants.CODE_EDIT);
                } break;
            }
        }
    };

    private void uploadImage(final File uploadFile) {
        // a previous failed upload must not cancel this one
        isCancelled = false;
        UploadTokenGetHelper helper = new UploadTokenGetHelper(this);
        // The helper supplies the upload token, the remote file name and the final URL; type 1
        // sends the URL straight to changeUserInfo, and every other type uploads the file first.
        helper.getUploadToken(uploadFile, loginUser.tk , new UploadTokenGetListener() {

            @Override
            public void onGetToken(final String token, String fileName, String url, int type) {
                // A null token only raises the cancel flag, which the upload options below poll.
                if(token==null){
                    isCancelled = true;
                }

                if(type==1){
                    changeUserInfo("iu", url);
                }else{
                    UploadManager uploadManager = new UploadManager();
                    // On HTTP 200 the avatar URL is saved through changeUserInfo, which also
                    // closes the progress dialog; any other status closes it here and shows a
                    // failure message.
                    uploadManager.put(uploadFile, fileName, token, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                    //res包含hash、key等信息，具体字段取决于上传策略的设置。
                                    if (info.statusCode == 200) {
                                        changeUserInfo("iu", url);
                                    } else {
                                        dismissProgressDialog();
                                        AppUtils.showMsgCenter(MySettingActivity.this, "头像上传失败");
                                        isCancelled = true;
                                    }
                                }
                            }, new UploadOptions(null, null, false, null,
                            new UpCancellationSignal() {
                                public boolean isCancelled() {
                                    return isCancelled;
                                }
                            }));
                }

            }
        });



    }


    protected void showSexDialog() {
        // Item 0 sends ug=0 and item 1 sends ug=1; any other index does nothing.
        DialogImpl.getInstance().showItemDialog(this,null,getResources().getStringArray(R.array.sex_items),new DialogCallBack() {
            @Override
            public void onClick(int what) {
                switch (what) {
                    case 0://男
                        showProgressDialog("提交中...");
                        changeUserInfo("ug","0");
                        break;
                    case 1:
                        showProgressDialog("提交中...");
                        changeUserInfo("ug","1");
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Last step of the avatar path: the cropped file is uploaded with the progress
                // dialog shown.
                case Crop.REQUEST_CROP: {
                    Uri uri = Crop.getOutput(data);
                    File uploadFile = new File(uri.getPath());
                    showProgressDialog("提交中...");
                    uploadImage(uploadFile);
                }
                    break;
                case Constants.CODE_ALBUM: {
                    List<String> photos = null;
                    Uri uri = null;
                    if (data != null) {
                        photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    }
                    if (photos != null && photos.size()>0) {
                        // 裁剪图片作为头像
                        File uploadFile = new File(photos.get(0));
                        uri = Uri.fromFile(uploadFile);
                    }
                    // Each crop writes to the same "cropped" file in the cache dir, and its result
                    // is handled above as Crop.REQUEST_CROP.
                    Uri destination = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
                    Crop.of(uri, destination).asSquare().start(MySettingActivity.this);
                }
                    break;
                case Constants.CODE_EDIT: {
                    if (data != null) {
                        // Only usd, un and label are acted on, and an empty nickname is refused
                        // before any request is made.
                        String field = data.getStringExtra("field");
                        String value = data.getStringExtra("value");
                        if (field.equals("usd")) {
                            showProgressDialog("提交中...");
                            changeUserInfo(field, value);
                        }else if(field.equals("un")){// 用户名
                            if(TextUtils.isEmpty(value)){
                                AppUtils.showMsg(MySettingActivity.this, "昵称不能为空");
                            }else {
                                showProgressDialog("提交中...");
                                changeUserInfo(field, value);
                            }
                        }else if(field.equals("label")){
                            showProgressDialog("提交中...");
                            changeUserInfo(field, value);
                        }
                    }
                }
                    break;
                case Constants.CODE_CITY:
                    if (data != null) {
                        String city = data.getStringExtra("city");
                        // cid defaults to 1 when the extra is missing; it is sent as acti, while
                        // the city name only updates the row.
                        int cid = data.getIntExtra("cid", 1);
                        TreeMap<String ,Object> params = new TreeMap<String, Object>();
                        params.put("acti", cid);
                        showProgressDialog("提交中...");
                        changeUserInfo("ua", city,params);
                    }
                    break;
            }
        }
    }
}
