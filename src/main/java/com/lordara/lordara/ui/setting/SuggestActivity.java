/*
 * Feedback form where the user types up to 200 characters of content and a contact, and picks up
 * to 9 photos shown in a grid. Saving checks that content and contact are non-empty, then commit
 * uploads every local photo path using an upload token and Qiniu's UploadManager, replacing each
 * path in selectedPhotos with its remote URL. uploadLength counts started uploads and
 * haveUploadLength counts finished ones; when they match, or when nothing needed uploading,
 * addSuggest posts the text and the comma-joined URLs. On success the screen closes with
 * RESULT_OK. Picking and previewing photos both go through CODE_ALBUM, whose result refills the
 * list and rebuilds the grid adapter.
 */
package com.lordara.lordara.ui.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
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

public class SuggestActivity extends BaseBackImageActivity {

	private EditText contentEdit, contactEdit;

	private TextView contentLimitText, imageLimitText;

	private GridView mGridView;
	private GridAdapter mAdapter;
	private ArrayList<String> selectedPhotos = new ArrayList<String>();
	/**
	 * Character cap for the content field, enforced in onTextChanged and shown as the n/200
	 * counter.
	 */
	private int maxLen = 200;

	/**
	 * Counters and cancel flag for one commit round; commit resets all three before starting.
	 */
	int uploadLength, haveUploadLength;
	boolean isCancelled = false;
	int photoWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_suggest);
		initView();
		initListener();
	}

	private void initView() {
		initBackView();
		this.rightButton.setImageResource(R.drawable.top_save_ic);
		this.titleText.setText("意见反馈");
		contentLimitText = (TextView) findViewById(R.id.content_limit_text);
		imageLimitText = (TextView) findViewById(R.id.image_limit_text);

		contentEdit = (EditText) findViewById(R.id.content_edit);
		contactEdit = (EditText) findViewById(R.id.contact_edit);

		mGridView = (GridView) findViewById(R.id.grid_view);
		// Each cell is a fifth of the screen wide, and the grid holds three cells plus two gaps.
		// On a 1080-pixel screen that is 216 per cell, and 648 plus twice getLardgeHeight for the
		// grid.
		photoWidth = AppUtils.getScreenWidth() / 5;
		mGridView.getLayoutParams().width = photoWidth * 3
				+ (AppUtils.getLardgeHeight() * 2);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new GridAdapter(this);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected View getLoadingTargetView() {
		return findViewById(R.id.root_layout);
	}

	private void initListener() {
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable editable = contentEdit.getText();
				int len = editable.length();

				// Text over the cap, for example a paste that brings it to 205, is cut back to the
				// first 200 characters and the cursor is clamped to the new end. The setText call
				// re-enters this method with 200 characters, which then only updates the counter.
				if (len > maxLen) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					// 截取新字符串
					String newStr = str.substring(0, maxLen);
					contentEdit.setText(newStr);
					editable = contentEdit.getText();
					// 新字符串的长度
					int newLen = editable.length();
					// 旧光标位置超过字符串长度
					if (selEndIndex > newLen) {
						selEndIndex = editable.length();
					}
					// 设置新光标所在的位置
					Selection.setSelection(editable, selEndIndex);
				}

				contentLimitText.setText(editable.length() + "/" + maxLen);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		View.OnClickListener myClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.right_button:
					String content = contentEdit.getText().toString();
					String contact = contactEdit.getText().toString();
					
					if (TextUtils.isEmpty(content)) {
						AppUtils.showMsgCenter(SuggestActivity.this, "意见内容不能为空");
						break;
					}
					
					if (TextUtils.isEmpty(contact)) {
						AppUtils.showMsgCenter(SuggestActivity.this, "联系方式不能为空");
						break;
					}
					
					commit();
					break;
				}
			}
		};

		rightButton.setOnClickListener(myClickListener);
	}

	private void commit() {
		// Resetting here lets a second attempt start from zero after an earlier failure.
		uploadLength = 0;
		haveUploadLength = 0;
		isCancelled = false;
		showProgressDialog("提交中...");

		for (int i = 0; i < selectedPhotos.size(); i++) {
			String path = selectedPhotos.get(i);
			// Entries that already start with http were uploaded in an earlier attempt and are
			// kept as they are, so a retry only uploads the remaining local files.
			if (!TextUtils.isEmpty(path) && !path.startsWith("http")) {
				uploadFile(new File(path), i);
			}
		}

		// uploadLength is nonzero once any upload has started, so in that case addSuggest is left
		// to plusLenghth when the last upload finishes.
		if (uploadLength == 0) {
			addSuggest();
		}
	}

	private void uploadFile(final File uploadFile, final int position) {
		UploadTokenGetHelper uploadTokenHelper = new UploadTokenGetHelper(this);
		uploadTokenHelper.getUploadToken(uploadFile, loginUser.tk,
				new UploadTokenGetListener() {

					@Override
					public void onGetToken(String token, String fileName,
							String url, int type) {

						// A null token sets the cancel flag, which the upload's cancellation
						// signal reports below.
						if (token == null) {
							isCancelled = true;
						}
						// With type 1 the url from the callback is used directly and the file is
						// not sent. Any other type uploads the file under the given fileName and
						// token.
						if (type == 1) {
							doSuccess(url);
						} else {
							UploadManager uploadManager = new UploadManager();
							uploadManager.put(uploadFile, fileName, token,
									new UpCompletionHandler() {
										@Override
										public void complete(String key,
												ResponseInfo info,
												JSONObject res) {
											// A non-200 status closes the dialog, shows an error
											// and sets isCancelled. The signal below then reports
											// cancellation to uploads still in progress, and
											// addSuggest is not reached through this photo.
											if (info.statusCode == 200) {
												doSuccess(url);
											} else {
												dismissProgressDialog();
												AppUtils.showMsgCenter(
														SuggestActivity.this,
														"图片上传失败");
												isCancelled = true;
											}
										}
									},
									new UploadOptions(null, null, false, null,
											new UpCancellationSignal() {
												@Override
												public boolean isCancelled() {
													return SuggestActivity.this.isCancelled;
												}
											}));
						}
					}

					private void doSuccess(String url) {
						// Swapping the local path for the URL at the same index keeps
						// selectedPhotos in picker order for pic_urls.
						selectedPhotos.set(position, url);
						plusLenghth();
					}
				});
		uploadLength++;
	}

	/**
	 * The synchronized lock keeps the increment and the comparison together; with three uploads,
	 * the third completion submits the feedback.
	 */
	private synchronized void plusLenghth() {
		haveUploadLength++;
		if (uploadLength == haveUploadLength) {
			addSuggest();
		}
	}

	private void addSuggest() {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/user/suggest_add"),
				new AbstractHttpListener() {

					@Override
					public void doInUI(Request request, Response response) {
						dismissProgressDialog();
						// On success the caller receives RESULT_OK and the screen closes;
						// otherwise the server message is shown and the form stays open for
						// another try.
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							AppUtils.showMsgCenter(SuggestActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("content", contentEdit.getText().toString());
						params.put("contact", contactEdit.getText().toString());
						params.put("pic_urls",
								StringUtils.listToString(selectedPhotos, ","));
						return params;
					}
				});
	}

	/**
	 * 查看图片
	 */
	public void previewPhoto(Intent intent) {
		startActivityForResult(intent, Constants.CODE_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both picking and preview return here under CODE_ALBUM. RESET_PHOTOS clears the list
		// first so that the returned list replaces it; otherwise the returned paths are appended.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_ALBUM:
				List<String> photos = null;
				if (data != null) {
					photos = data
							.getStringArrayListExtra("SELECTED_PHOTOS");
					boolean isReset = data.getBooleanExtra("RESET_PHOTOS",
							false);
					if (isReset)
						selectedPhotos.clear();
				}
				if (photos != null) {
					selectedPhotos.addAll(photos);
				}

				// A fresh adapter is set so the grid redraws with the new count and the add cell.
				mGridView.setAdapter(new GridAdapter(SuggestActivity.this));
				imageLimitText.setText(selectedPhotos.size() + "/9");
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * One extra cell is kept for the add button while fewer than 9 photos are chosen: 4 photos
		 * give 5 cells, and 9 photos give 9 cells and no add cell.
		 */
		public int getCount() {
			int size = selectedPhotos.size();
			if (size < 9) // 控制最多上传9张图片
				size = size + 1;
			return size;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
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
			// The last cell is the add button only when the count is under 9; the picker receives
			// the limit of 9 and the number of photos already held.
			if (position == getCount() - 1 && selectedPhotos.size() < 9) {
				holder.image.setImageResource(R.drawable.photo_add_btn);
				holder.image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PhotoPickerIntent intent = new PhotoPickerIntent(
								SuggestActivity.this);
						intent.setPhotoCount(9);
						intent.setHadPhotoCount(selectedPhotos.size());
						startActivityForResult(intent, Constants.CODE_ALBUM);
					}
				});
			} else {
				String path = selectedPhotos.get(position);
				// Both remote URLs and local file paths are shown: paths starting with http load
				// as URLs, and all others load as files.
				Uri uri = path.startsWith("http") ? Uri.parse(path)
						: Uri.fromFile(new File(path));
				Glide.with(SuggestActivity.this).load(uri).centerCrop()
						.thumbnail(0.1f)
						.placeholder(R.drawable.ic_photo_black_48dp)
						.error(R.drawable.ic_broken_image_black_48dp)
						.into(holder.image);
				holder.image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Preview passes the tapped index and the whole list, and its result comes
						// back through onActivityResult under CODE_ALBUM.
						Intent intent = new Intent(SuggestActivity.this,
								PhotoPagerActivity.class);
						intent.putExtra("current_item",
								position);
						intent.putExtra("photos",
								selectedPhotos);
						previewPhoto(intent);
					}
				});
			}
			return convertView;
		}

		public String getString(String path) {

			String file = null;
			if (path == null) {
				file = "";
			} else {
				for (int i = path.length() - 1; i > 0; i--) {
					path.charAt(i);
				}
				file = path;
			}
			return file;
		}

		public class ViewHolder {
			public ImageView image;
		}
	}
}
