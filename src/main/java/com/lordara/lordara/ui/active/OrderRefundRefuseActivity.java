/*
 * Lets the user refuse an order refund by entering a required description and optionally attaching
 * up to Constants.MAX_PIC_SIZE photos. After the user confirms in a dialog, commit uploads each
 * local photo to Qiniu with a token from UploadTokenGetHelper and overwrites its slot in
 * selectedPhotos with the returned URL. When every started upload has succeeded, approveMoney
 * posts the order id, status 2, the description and the comma-joined picture URLs to
 * /order/money_approve. On success the activity returns RESULT_OK. The upload callbacks share the
 * two counters and the isCancelled flag, which tie the uploads to the final request.
 */
package com.lordara.lordara.ui.active;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.ui.base.UserEditActivity;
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

public class OrderRefundRefuseActivity extends BaseBackImageActivity {
	/**
	 * Read from the "order" intent extra; its id is sent as order_id.
	 */
	private Order order;
	/**
	 * Defaults to -1 when the "position" extra is absent.
	 */
	private int position;
	private TextView desText;
	private TextView imageLimitText;
	private GridView mGridView;
	private GridAdapter mAdapter;
	/**
	 * Captured from desText when save is pressed and sent as the description parameter.
	 */
	private String des;
	/**
	 * Holds local file paths until they are uploaded, then remote URLs in the same slots; entries
	 * starting with "http" count as already remote, both here and in the grid.
	 */
	private ArrayList<String> selectedPhotos = new ArrayList<String>();
	/**
	 * Side length of each square grid cell, one fifth of the screen width.
	 */
	int photoWidth;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		order = getIntent().getParcelableExtra("order");
		position = getIntent().getIntExtra("position", -1);
		setContentView(R.layout.activity_order_refund_refuse);
		initView();
		initListener();

	}

	private void initView() {
		initBackView();
		rightButton.setImageResource(R.drawable.top_save_ic);
		titleText.setText("退款拒绝");

		desText = (TextView) findViewById(R.id.des_text);
		imageLimitText = (TextView) findViewById(R.id.image_limit_text);

		mGridView = (GridView) findViewById(R.id.grid_view);

		photoWidth = (AppUtils.getScreenWidth()) / 5;

		// Makes the grid wide enough for three cells plus two gaps, e.g. a 1080-pixel screen gives
		// 216-pixel cells and 648 pixels plus two getLardgeHeight gaps.
		mGridView.getLayoutParams().width = photoWidth * 3
				+ AppUtils.getLardgeHeight() * 2;
		// A transparent selector hides the grid's default press highlight.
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
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.right_button:
					// Read at save time so that both the emptiness check and the request use the
					// current text.
					des = desText.getText().toString();
					if (TextUtils.isEmpty(des)) {
						AppUtils.showMsgCenter(OrderRefundRefuseActivity.this,
								"拒绝说明不能为空");
					} else {
						showRefundDialog();
					}
					break;
				case R.id.des_text:
					// The description is edited in UserEditActivity, and the new text comes back
					// through onActivityResult under CODE_EDIT as "value".
					Intent intent = new Intent(OrderRefundRefuseActivity.this,
							UserEditActivity.class);
					intent.putExtra("field", "des");
					intent.putExtra("title", "退款拒绝说明");
					intent.putExtra("value", desText.getText().toString());

					startActivityForResult(intent, Constants.CODE_EDIT);
					break;
				default:
					break;
				}

			}
		};

		rightButton.setOnClickListener(myClickListener);
		desText.setOnClickListener(myClickListener);

		// Any touch on the root layout closes the keyboard; returning false lets the touch still
		// reach child views.
		findViewById(R.id.root_layout).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						closeInput();
						return false;
					}

				});

	}

	protected void showRefundDialog() {
		String text;
		text = "确定拒绝退款";

		DialogImpl.getInstance().showDialog(this, null, text,
				new DialogCallBack() {

					@Override
					public void onClick(int what) {
						switch (what) {
						// Only the positive button submits; any other choice just closes the
						// dialog.
						case DialogInterface.BUTTON_POSITIVE:
							commit();
							break;
						}

					}
				});
	}

	/**
	 * uploadLength counts uploads started and haveUploadLength counts uploads that succeeded;
	 * approveMoney runs when the two are equal.
	 */
	int uploadLength;
	int haveUploadLength;

	private void commit() {
		// Resetting the counters and the cancel flag lets a retry after a failed attempt start
		// from zero.
		uploadLength = 0;
		haveUploadLength = 0;
		isCancelled = false;

		showProgressDialog("提交中...");
		for (int i = 0; i < selectedPhotos.size(); i++) {
			String path = selectedPhotos.get(i);

			// Only non-empty local paths are uploaded, and the index is passed so that the URL
			// replaces the same slot.
			if (!TextUtils.isEmpty(path) && !path.startsWith("http")) {
				File uploadFile = new File(path);
				uploadFile(uploadFile, i);
			}
		}

		// With no photos, or only remote ones, no upload is started and the request is sent at
		// once.
		if (uploadLength == 0) {
			approveMoney();
		}

	}

	/**
	 * Read by the Qiniu cancellation signal, so setting it to true makes in-flight uploads stop;
	 * it is set when a token is missing or an upload fails.
	 */
	boolean isCancelled = false;

	private void uploadFile(final File uploadFile, final int position) {
		UploadTokenGetHelper getHelper = new UploadTokenGetHelper(this);
		getHelper.getUploadToken(uploadFile, loginUser.tk,
				new UploadTokenGetListener() {

					@Override
					public void onGetToken(String token, String fileName,
							final String url, int flag) {
						if (token == null) {
							isCancelled = true;
						}

						// A flag of 1 skips the Qiniu upload and records the given url as a
						// success directly.
						if (flag == 1) {
							doSuccess(url);
						} else {
							UploadManager uploadManager = new UploadManager();

							uploadManager
									.put(uploadFile,
											fileName,
											token,
											new UpCompletionHandler() {
												@Override
												public void complete(
														String key,
														ResponseInfo info,
														JSONObject res) {
													// Only status 200 counts as success; on any other
													// status haveUploadLength can no longer reach
													// uploadLength, so approveMoney is not called.
													if (info.statusCode == 200) {
														doSuccess(url);
													} else {
														dismissProgressDialog();
														AppUtils.showMsgCenter(
																OrderRefundRefuseActivity.this,
																"图片上传失败");
														isCancelled = true;
													}
												}
											}, new UploadOptions(null, null,
													false, null,
													new UpCancellationSignal() {
														@Override
														public boolean isCancelled() {

															return isCancelled;
														}
													}));
						}

					}

					// Puts the remote URL at the photo's original index, then counts the upload as
					// done.
					private void doSuccess(final String url) {
						selectedPhotos.set(position, url);
						plusLenghth();
					}
				});
		// Counts this upload as started once the token request has been issued.
		uploadLength++;
	}

	/**
	 * Synchronized so that completion callbacks arriving together cannot lose an increment;
	 * because the count only rises, equality is reached at most once per commit.
	 */
	private synchronized void plusLenghth() {
		haveUploadLength++;
		if (uploadLength == haveUploadLength) {
			approveMoney();
		}
	}

	private void approveMoney() {
		new HttpHelper(this).post(
				Request.getRequset("/order/money_approve"),
				new AbstractHttpListener() {

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						// The progress dialog is dismissed whatever the outcome; on failure the
						// server's message is shown and the screen stays open for a retry.
						dismissProgressDialog();
						if (status == Constants.STATUS_SUCCESS) {
							setResult(RESULT_OK);
							finish();
						} else {
							AppUtils.showMsgCenter(
									OrderRefundRefuseActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						// Status is fixed at 2 on this screen; pic_urls joins the list, e.g. two
						// uploaded photos become "url1,url2".
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("order_id", order.id);
						params.put("status", 2);
						params.put("description", des);
						params.put("pic_urls",
								StringUtils.listToString(selectedPhotos, ","));
						return params;
					}
				});
	}

	/**
	 * Started with CODE_ALBUM so the pager's result updates the selection the same way the
	 * picker's does.
	 */
	public void previewPhoto(Intent intent) {
		startActivityForResult(intent, Constants.CODE_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			List<String> photos = null;
			switch (requestCode) {
			case Constants.CODE_ALBUM:
				if (data != null) {
					photos = data
							.getStringArrayListExtra("SELECTED_PHOTOS");
					boolean isRest = data.getBooleanExtra("RESET_PHOTOS",
							false);
					// With RESET_PHOTOS set the returned list replaces the selection instead of
					// being appended to it.
					if (isRest) {
						selectedPhotos.clear();
					}
				}
				if (photos != null)
					selectedPhotos.addAll(photos);
				// A fresh adapter redraws the grid, and the counter shows the selection size
				// against 9.
				mGridView.setAdapter(new GridAdapter(this));
				imageLimitText.setText(selectedPhotos.size() + "/9");
				break;
			case Constants.CODE_EDIT:
				if (data != null) {
					desText.setText(data.getStringExtra("value"));
				}
				break;
			default:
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

		@Override
		public int getCount() {
			// Adds one cell for the add button while below the limit, e.g. 3 photos give 4 cells;
			// at the limit there is no add cell.
			int count = selectedPhotos.size();
			if (count < Constants.MAX_PIC_SIZE)
				count++;
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_image, parent,
						false);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				// Each cell is forced to a photoWidth square; recycled views reuse the holder and
				// keep that size.
				android.widget.RelativeLayout.LayoutParams al = new RelativeLayout.LayoutParams(photoWidth, photoWidth);
				holder.image.setLayoutParams(al);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Matches getCount: the last cell is the add button only when another photo can still
			// be added.
			if (position == getCount() - 1 && selectedPhotos.size() < Constants.MAX_PIC_SIZE) {
				holder.image.setImageResource(R.drawable.photo_add_btn);
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						PhotoPickerIntent intent = new PhotoPickerIntent(
								OrderRefundRefuseActivity.this);
						intent.setPhotoCount(Constants.MAX_PIC_SIZE);
						// Tells the picker how many photos are already held so that it can cap
						// further picks at the maximum.
						intent.setHadPhotoCount(selectedPhotos.size());
						startActivityForResult(intent, Constants.CODE_ALBUM);

					}
				});
			} else {
				String photoPath = selectedPhotos.get(position);
				// Paths starting with "http" load as URLs and all others as local files.
				Uri uri = photoPath.startsWith("http") ? Uri.parse(photoPath)
						: Uri.fromFile(new File(photoPath));

				Glide.with(OrderRefundRefuseActivity.this).load(uri)
						.centerCrop().thumbnail(0.1f)
						.placeholder(R.drawable.ic_photo_black_48dp)
						.error(R.drawable.ic_broken_image_black_48dp)
						.into(holder.image);
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(
								OrderRefundRefuseActivity.this,
								PhotoPagerActivity.class);
						// The pager receives the tapped index and the whole list, so the user can
						// page through every photo.
						intent.putExtra("current_item", position);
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
			// A null input gives an empty string.
			if (s == null)
				return "";
			for (int i = s.length() - 1; i > 0; i--) {
				s.charAt(i);
			}
			return path;
		}

	}
}
