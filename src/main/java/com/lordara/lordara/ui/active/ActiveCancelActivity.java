/*
 * Screen for requesting that an activity be cancelled, with a reason, a mobile number and up to
 * Constants.MAX_PIC_SIZE photos shown in a grid. The reason is edited on a separate screen, and
 * photos come from the picker or preview screen; both return through onActivityResult. On save,
 * the fields are checked and a confirmation dialog is shown. Each local photo is then uploaded to
 * Qiniu with a token from UploadTokenGetHelper, and each success swaps its path in selectedPhotos
 * for the remote URL. Once the finished count equals the started count, approveMoney posts the
 * cancellation; it posts at once if nothing needed uploading.
 */
package com.lordara.lordara.ui.active;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.photopicker.PhotoPagerActivity;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.RegularUtil;
import com.lordara.lordara.utils.StringUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class ActiveCancelActivity extends BaseBackImageActivity {
	private Active active;

	private GridView mGridView;
	/**
	 * Holds local file paths or http URLs, in the same order as the grid cells; uploads overwrite
	 * entries by index.
	 */
	private ArrayList<String> selectedPhotos = new ArrayList<String>();
	private GridAdapter mAdapter;
	private TextView reasonText;
	private EditText phoneEdit;
	/**
	 * Each grid cell is a square this wide, one fifth of the screen width.
	 */
	int photoWidth;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Supplies the aci value sent as activity_id.
		active = getIntent().getParcelableExtra("active");
		setContentView(R.layout.activity_active_cancel);

		initView();
		initListener();
	}

	private void initView() {
		initBackView();
		rightButton.setImageResource(R.drawable.top_save_ic);
		titleText.setText("申请取消活动");
		reasonText = (TextView) findViewById(R.id.reason_text);
		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		mGridView = (GridView) findViewById(R.id.grid_view);
		photoWidth = AppUtils.getScreenWidth() / 5;
		// The grid is three cells wide plus twice AppUtils.getLardgeHeight(); on a 1080-pixel-wide
		// screen each cell is 216, so the cells take 648.
		mGridView.getLayoutParams().width = photoWidth * 3
				+ AppUtils.getLardgeHeight() * 2;
		// A transparent selector means tapping a cell shows no highlight.
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new GridAdapter(this);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected View getLoadingTargetView() {
		return findViewById(R.id.root_layout);
	}

	private void initListener() {
		View.OnClickListener myClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.reason_text:
					Intent intent = new Intent(ActiveCancelActivity.this,
							ActiveDesEditActivity.class);
					intent.putExtra("title", "活动取消原因");
					intent.putExtra("value", reasonText.getText().toString());
					// The edited text comes back under CODE_EDIT, and onActivityResult writes it
					// into reasonText.
					startActivityForResult(intent, Constants.CODE_EDIT);
					break;
				case R.id.right_button:
					String reason = reasonText.getText().toString();
					String phone = phoneEdit.getText().toString();
					// Checks run in order: the reason must be present, then the phone must be
					// present, then it must pass RegularUtil.isMobileNO; the first failure shows a
					// message and nothing is sent.
					if (TextUtils.isEmpty(reason)) {
						AppUtils.showMsgCenter(ActiveCancelActivity.this,
								"取消原因不能为空");
					} else if (TextUtils.isEmpty(phone)) {
						AppUtils.showMsgCenter(ActiveCancelActivity.this,
								"请填写手机号码");
					} else if (!RegularUtil.isMobileNO(phone)) {
						AppUtils.showMsgCenter(ActiveCancelActivity.this,
								"请填写正确的手机号");
					} else {
						showCancelDialog();
					}
					break;
				default:
					break;
				}
			}
		};
		rightButton.setOnClickListener(myClickListener);
		reasonText.setOnClickListener(myClickListener);

		// Touching the root layout hides the keyboard; returning false lets the touch still reach
		// the views beneath it.
		findViewById(R.id.root_layout).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						closeInput();
						return false;
					}
				});

	}

	protected void showCancelDialog() {
		String text = "确定申请取消活动";
		DialogImpl.getInstance().showDialog(ActiveCancelActivity.this, null,
				text, new DialogCallBack() {
					@Override
					public void onClick(int what) {
						switch (what) {
						// Only the positive button starts the submission; any other choice just
						// closes the dialog.
						case Dialog.BUTTON_POSITIVE:
							commit();
							break;
						default:
							break;
						}
					}
				});
	}

	private void commit() {
		// The counters and the cancel flag are reset so that a retry after a failed upload starts
		// from zero.
		uploadLength = 0;
		haveUploadLength = 0;
		isCancelled = false;
		showProgressDialog("提交中...");
		for (int i = 0; i < selectedPhotos.size(); i++) {
			String path = selectedPhotos.get(i);
			// 网络图片无需上传
			if (!TextUtils.isEmpty(path) && !path.startsWith("http")) {
				uploadFile(new File(path), i);
			}
		}
		// With no uploads started, no callback will ever reach plusLenghth, so the request is
		// posted directly.
		if (uploadLength == 0) {
			approveMoney();
		}
	}

	/**
	 * Every running upload reads this flag through its UpCancellationSignal, so setting it to true
	 * stops the others.
	 */
	boolean isCancelled = false;

	private void uploadFile(final File uploadFile, final int position) {
		UploadTokenGetHelper uploadTokenGetHelper = new UploadTokenGetHelper(
				this);
		uploadTokenGetHelper.getUploadToken(uploadFile, loginUser.tk,
				new UploadTokenGetListener() {

					@Override
					public void onGetToken(String token, String fn,
							final String url, final int n) {
						if (token == null) {
							isCancelled = true;
						}
						// When n is 1, the url from the token call is used as is, and the file is
						// not put to storage.
						if (n == 1) {
							doSuccess(url);
						} else {
							UploadManager uploadManager = new UploadManager();
							uploadManager.put(uploadFile, fn, token,
									new UpCompletionHandler() {

										@Override
										public void complete(String key,
												ResponseInfo info,
												JSONObject res) {
											// Only status 200 counts as success; any other status
											// ends the progress dialog, shows a failure and raises
											// isCancelled, and plusLenghth is never called for
											// this photo.
											if (info.statusCode == 200) {
												doSuccess(url);
											} else {
												dismissProgressDialog();
												AppUtils.showMsgCenter(
														ActiveCancelActivity.this,
														"图片上传失败");
												isCancelled = true;
											}
										}

									}, new UploadOptions(null, null, false,
											null, new UpCancellationSignal() {
												public boolean isCancelled() {
													return ActiveCancelActivity.this.isCancelled;
												}
											}));
						}
					}

					private void doSuccess(String url) {
						// position is the photo's index when commit ran, so pic_urls keeps the
						// grid order.
						selectedPhotos.set(position, url);
						plusLenghth();
					}
				});
		uploadLength++;
	}

	/**
	 * Synchronized so that completion callbacks add to the counter one at a time. For example,
	 * with three local photos uploadLength is 3, and the third success makes haveUploadLength 3
	 * and posts the request.
	 */
	private synchronized void plusLenghth() {
		haveUploadLength++;
		if (uploadLength == haveUploadLength) {
			approveMoney();
		}
	}

	int uploadLength;
	int haveUploadLength;

	/**
	 * Posts to /activity/cancel. On success it returns RESULT_OK to the caller and closes;
	 * otherwise it shows the server's message and stays open.
	 */
	private void approveMoney() {
		new HttpHelper(this).post(Request.getRequset("/activity/cancel"),
				new AbstractHttpListener() {

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						dismissProgressDialog();
						if (status == Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(ActiveCancelActivity.this,
									"申请已发出");
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							AppUtils.showMsgCenter(ActiveCancelActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("activity_id", active.aci);
						params.put("cancel_reason", reasonText.getText()
								.toString());
						params.put("phone_num", phoneEdit.getText().toString());
						params.put("pic_urls",
								StringUtils.listToString(selectedPhotos, ","));
						return params;
					}
				});

	}

	/**
	 * Uses CODE_ALBUM so that the preview's result, which may be a reset list, goes through the
	 * same handler as the picker.
	 */
	public void previewPhoto(Intent intent) {
		startActivityForResult(intent, Constants.CODE_ALBUM);
	}

	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater; // 视图容器

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Adds one extra cell for the add button while below the limit; for example, two photos
		 * give three cells, and at the limit every cell is a photo.
		 */
		public int getCount() {
			int count = selectedPhotos.size();
			if (selectedPhotos.size() < Constants.MAX_PIC_SIZE) {
				count++;
			}
			return count;
		}

		/**
		 * getView reads selectedPhotos directly, so items and ids are not used here.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// The cell is sized to photoWidth only when it is inflated; recycled views keep their
			// size through the ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_image, parent,
						false);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				RelativeLayout.LayoutParams al = new RelativeLayout.LayoutParams(
						photoWidth, photoWidth);
				holder.image.setLayoutParams(al);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The last cell is the add button only while below the limit, matching the extra count
			// in getCount.
			if (position == getCount() - 1
					&& selectedPhotos.size() < Constants.MAX_PIC_SIZE) {
				holder.image.setImageResource(R.drawable.photo_add_btn);
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PhotoPickerIntent intent = new PhotoPickerIntent(ActiveCancelActivity.this);
						intent.setPhotoCount(Constants.MAX_PIC_SIZE);
						// The picker is given the maximum and the number already chosen, so it can
						// limit how many more are picked.
						intent.setHadPhotoCount(selectedPhotos.size());
						startActivityForResult(intent, Constants.CODE_ALBUM);
					}
				});
			} else {
				String path = selectedPhotos.get(position);
				// Strings starting with "http" load as remote URIs; all others load as local
				// files.
				Uri uri = path.startsWith("http") ? Uri.parse(path)
						: Uri.fromFile(new File(path));
				Glide.with(ActiveCancelActivity.this).load(uri).centerCrop()
						.thumbnail(0.1f)
						.placeholder(R.drawable.ic_photo_black_48dp)
						.error(R.drawable.ic_broken_image_black_48dp)
						.into(holder.image);

				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(ActiveCancelActivity.this,
								PhotoPagerActivity.class);
						intent.putExtra("current_item", position);
						// Passes the whole list and the tapped index, so the pager opens on that
						// photo.
						intent.putExtra("photos", selectedPhotos);
						previewPhoto(intent);
					}
				});
			}
			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
		}

		public String getString(String s) {
			String path = null;
			if (s == null) {
				path = "";
			} else {
				for (int i = s.length() - 1; i > 0; i++) {
					s.charAt(i);
				}
			}
			return path;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 选择照片
			case Constants.CODE_ALBUM:
				List<String> photos = null;
				if (data != null) {
					photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
					// RESET_PHOTOS clears the list first, so a returned full list replaces the
					// current photos instead of being added to them.
					if (data.getBooleanExtra("RESET_PHOTOS", false)) {
						selectedPhotos.clear();
					}
				}
				if (photos != null)
					selectedPhotos.addAll(photos);
				// A fresh adapter rebuilds every cell from the updated list.
				mGridView.setAdapter(new GridAdapter(this));
				break;
			case Constants.CODE_EDIT:
				if (data != null) {
					reasonText.setText(data.getStringExtra("value"));
				}
				break;
			default:
				break;
			}
		}
	}
}
