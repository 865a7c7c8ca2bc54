/*
 * Collects profile details after sign-up and sends them to the server. The details are nickname,
 * avatar, sex and birthday. Taps on the avatar, sex and birthday rows fill the fields nickname,
 * sex, birthday and uploadFile, and regster later reads these. regster validates, then either
 * sends the profile directly or first uploads the cropped avatar to Qiniu, whose URL goes into
 * imageUrl. addUserInfo posts everything, and on success regSuccess saves the updated User. It
 * also posts an event bus message, starts the Hyphenate chat login and closes the screen. The
 * avatar goes through the photo picker, then a square crop; both results return through
 * onActivityResult.
 */
package com.lordara.lordara.ui.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.lordara.libs.crop.Crop;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.DateChooseHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.DateChooseListener;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.base.UserEditActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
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

import org.json.JSONObject;

public class ReginfoActivity extends BaseBackTextActivity {

	/**
	 * Arrives as the "loginUser" parcelable extra; its tk is sent as the token, and it is updated
	 * and saved once the edit succeeds.
	 */
	private User loginUser;
	
	private ImageView headImage;
	private TextView confirmButton;
	private EditText nicknameEdit;
	private TextView birthText;
	private TextView sexText;
	private View userLayout, sexLayout, birthLayout;
	/**
	 * Set only when a crop result returns; while null, regster skips the upload and sends no
	 * icon_url.
	 */
	private File uploadFile;
	private String nickname, imageUrl;
	/**
	 * 0 for "男", 1 for "女", as chosen in showSexDialog; stays 0 if the dialog is never used.
	 */
	private int sex;
	/**
	 * Milliseconds since the epoch; -1 marks "not chosen yet", and regster refuses to continue
	 * while it holds that value.
	 */
	private long birthday=-1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reginfo);
		loginUser = getIntent().getParcelableExtra("loginUser");
		initView();
	}

	@Override
	protected boolean isFinishControl() {
		return false;
	}

	private void initView() {
		initBackView();
		rightButton.setVisibility(View.GONE);
		titleText.setText("完善个人资料");

		headImage = (ImageView) findViewById(R.id.head_image);
		confirmButton = (TextView) findViewById(R.id.confirm_button);
		nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
		birthText = (TextView) findViewById(R.id.birth_text);
		sexText = (TextView) findViewById(R.id.sex_text);
		userLayout = findViewById(R.id.user_layout);
		sexLayout = findViewById(R.id.sex_layout);
		birthLayout= findViewById(R.id.birth_layout);
		userLayout.setOnClickListener(buttonOnClickListener);
		sexLayout.setOnClickListener(buttonOnClickListener);
		birthLayout.setOnClickListener(buttonOnClickListener);
		confirmButton.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (nicknameEdit.hasFocus()) {
				nicknameEdit.clearFocus();
			}
			switch (view.getId()) {
			case R.id.right_button:
				// The right button calls regster in anonymous mode, which skips the nickname
				// check; the confirm button requires a nickname.
				regster(true);
				break;
			case R.id.confirm_button:
				regster(false);
				break;
			case R.id.user_layout:
				PhotoPickerIntent pickerIntent = new PhotoPickerIntent(ReginfoActivity.this);
				// One photo, with the camera offered; the result comes back to onActivityResult
				// under CODE_ALBUM.
				pickerIntent.setPhotoCount(1);
				pickerIntent.setShowCamera(true);
				startActivityForResult(pickerIntent, Constants.CODE_ALBUM);
				break;
			case R.id.username_layout:
				Intent intent = new Intent(ReginfoActivity.this, UserEditActivity.class);
				intent.putExtra("field", "un");
				intent.putExtra("value", nickname);
				startActivity(intent);
				break;
			case R.id.sex_layout:
				showSexDialog();
				break;
			case R.id.birth_layout:

				new DateChooseHelper(ReginfoActivity.this,DateChooseHelper.TYPE_BIRTHDAY).showDialog(new DateChooseListener() {
					@Override
					public void onDateChoose(long timeMillis) {
						// A negative day count is rejected with the "date cannot be after today"
						// message; otherwise the chosen millis are kept and shown.
						int len = TimeUtil.daysOfTwo(new Date(), new Date(timeMillis));
						if(len < 0)
							AppUtils.showMsgCenter(ReginfoActivity.this, "日期不能超过今天");
						else{
							birthday=timeMillis;
							birthText.setText(new SimpleDateFormat("yyyy/MM/dd").format(timeMillis));
						}
					}
				});
				break;
			
			}
		}
	};

	protected void showSexDialog() {

		DialogImpl.getInstance().showItemDialog(ReginfoActivity.this, null,
				getResources().getStringArray(R.array.sex_items),
				new DialogCallBack() {

					@Override
					public void onClick(int which) {
						// Index 0 maps to sex 0 and index 1 to sex 1; any other index leaves both
						// the field and the label unchanged.
						switch (which) {
						case 0:
							sex = 0;
							sexText.setText("男");
							break;
						case 1:
							sex = 1;
							sexText.setText("女");
							break;
						default:
							break;
						}
					}
				});
	}
	
	private void regster(boolean anonymous) {

		nickname = nicknameEdit.getText().toString();
		// The nickname is required only outside anonymous mode, but the birthday check below
		// applies in both modes.
		if (!anonymous && TextUtils.isEmpty(nickname)) {
			AppUtils.showMsgCenter(this, "昵称不能为空");
			return;
		}
		if(birthday==-1){
			AppUtils.showMsgCenter(this, "请先设置您的生日");
			return;
		}
		
		// The progress dialog opened here is closed by regSuccess or by the failure branches of
		// the upload and the edit request.
		showProgressDialog("注册中...");
		if (uploadFile == null) {
			addUserInfo();
		}else {
			uploadImage(uploadFile);
		}
	}

	/**
	 * Read by Qiniu's cancellation signal during the upload; true tells the upload to stop.
	 */
	boolean isCancelled;

	private void uploadImage(final File uploadFile) {
		// Reset on every attempt, so a flag left set by an earlier failed upload does not stop the
		// new one.
		isCancelled = false;

		UploadTokenGetHelper mUploadTokenGetHelper = new UploadTokenGetHelper(
				this);
		mUploadTokenGetHelper.getUploadToken(uploadFile, null,
				new UploadTokenGetListener() {

					@Override
					public void onGetToken(String token, String fileName,
							final String url, int check) {

						if (token == null) // 上传token无效，没有token或上次已上传
							isCancelled = true;

						// When check is 1, the returned url is used as is and no upload is made;
						// otherwise the file is uploaded under the given name and token.
						if (check == 1) {

							imageUrl = url;
							addUserInfo();
						} else {

							final UploadManager uploadManager = new UploadManager();
							uploadManager.put(uploadFile, fileName, token,
									new UpCompletionHandler() {

										@Override
										public void complete(
												String key,
												ResponseInfo info,
												JSONObject response) {

											// Only HTTP 200 counts as a successful upload; any
											// other status closes the dialog, shows "avatar upload
											// failed" and sets the cancel flag.
											if (info.statusCode == 200) {

												imageUrl = url; // 将原始图片链接作为新的imgUrl
												addUserInfo();
											} else {

												dismissProgressDialog();
												AppUtils.showMsgCenter(
														ReginfoActivity.this,
														"头像上传失败");
												isCancelled = true;
											}

										}
									},
									// uploadOpt
									new UploadOptions(null, null, false, null,
											new UpCancellationSignal() {

												@Override
												public boolean isCancelled() {
													return ReginfoActivity.this.isCancelled;
												}
											}));
						}

					}
				});
	}

	private void addUserInfo() {

		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/users/mine/edit/"),
				new AbstractHttpListener() {

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						// The birthday is sent in seconds: 946684800000 ms becomes 946684800.
						// icon_url is added only when an avatar URL was obtained.
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("un", nickname);
						params.put("ug", sex);
						params.put("birthday", birthday/1000);
						if(!TextUtils.isEmpty(imageUrl))
							params.put("icon_url", imageUrl);
						params.put("token", loginUser.tk);
						return params;
					}

					@Override
					public void doInUI(Request request, Response response) {

						// Unlike the other screens, this requires exactly STATUS_SUCCESS rather
						// than any value at or above it.
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {

							// The local user is given the same values that were sent, including
							// the birthday in seconds, before it is saved.
							loginUser.un = nickname;
							loginUser.ug = sex;
							loginUser.birthday = birthday / 1000;
							if (!TextUtils.isEmpty(imageUrl))
								loginUser.iu = imageUrl;
							regSuccess(loginUser);
						} else {
							dismissProgressDialog();
							AppUtils.showMsgCenter(ReginfoActivity.this,
									response.getMsg());
						}
					}
				});
	}

	private void regSuccess(User user) {
		dismissProgressDialog();
		// The updated user is saved before the event is posted and the chat login starts.
		SharePrefUtil.getInstance().saveLoginUser(user);
		EventBus.getDefault().post(
				new AppBusEvent.UserEvent(6));

		// This runs from doInUI, so the Handler is bound to that thread's looper, and the chat
		// callbacks reach handleMessage on it.
		MyHandler handler = new MyHandler();
		
		try {
			// The chat login uses the user id as a string and the user's hxpw. It runs
			// asynchronously, so finish() below does not wait for it. Exceptions thrown while
			// starting it are only printed.
			EMClient.getInstance().login("" + user.ui,user.hxpw,new EMCallBack() {
	                @Override
	                public void onSuccess() {
	                	handler.sendEmptyMessage(1);
	                	AppUtils.log("登陸聊天服务器成功！");
	                }
	            
	                @Override
	                public void onProgress(int progress, String status) {}
	            
	                @Override
	                public void onError(int code, String message) {
	                	handler.sendEmptyMessage(2);
	                	AppUtils.log("登陸聊天服务器失败！");
	                }
	            });
		} catch (Exception e) {
			e.printStackTrace();
		}

		finish();
	}

	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Message 1, a successful login, sets the chat nickname, loads groups and
			// conversations and turns on auto-login. Message 2 only shows the failure toast.
			switch (msg.what) {
			case 1://登陆成功
				EMClient.getInstance().updateCurrentUserNick(loginUser.un);//设置昵称
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();
				EMClient.getInstance().getOptions().setAutoLogin(true);
				
				break;
			case 2://登陆失败
				AppUtils.showMsgCenter(ReginfoActivity.this, "注册成功，登录聊天服务器失败！");
				break;
			}
			
		}
	}
	
	@Override
	public void finish() {
		// Replaces the default exit transition with a fade-in and slide-out-to-bottom pair.
		super.finish();
		overridePendingTransition(R.anim.alpha_in_enter,
				R.anim.out_from_bottom);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored for both the picker and the crop.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The cropped file is kept for upload on confirm, and a screen-sized copy is shown as
			// the preview.
			case Crop.REQUEST_CROP:
				Uri resultUri = Crop.getOutput(data);
				uploadFile = new File(resultUri.getPath());
				Bitmap bitmap = BitmapUtil.ResizeBitmapAsScreenFromPath(resultUri.getPath());
				headImage.setImageBitmap(bitmap);
				break;
			case Constants.CODE_ALBUM:
				// The first selected path becomes the crop source. The output always goes to the
				// same "cropped" file in the cache directory, so each crop replaces the last, and
				// the square result returns under REQUEST_CROP.
				List<String> paths = null;
				Uri source = null;
				if(data != null){
					  paths = data.getStringArrayListExtra("SELECTED_PHOTOS");
				}
				if(paths != null && paths.size() > 0){
					File file = new File(paths.get(0));
					source = Uri.fromFile(file);
				}
				Uri destination = Uri.fromFile(new File(getCacheDir(),"cropped"));
				Crop.of(source, destination).asSquare().start(this);
				break;

				default:
					break;
			}
		}
	}

		
}
