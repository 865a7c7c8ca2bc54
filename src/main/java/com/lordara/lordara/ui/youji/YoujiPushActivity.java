/*
 * Builds and publishes an article made of a title, a cover image, a category and an ordered list
 * of text, image and video entries, shown in a RecyclerView with a header and a footer. Each
 * editing action records its target in selectPosition and starts another activity for a result.
 * onActivityResult then writes the returned title, text, cropped image or video into the title
 * view, the cover or the adapter's list. Sending validates the fields and hands the assembled
 * YoujiPushBean to YoujiModel, which uploads the files and then posts the article while a dialog
 * shows progress. Leaving with content offers to save a draft in YoujiCache, and drafts can be
 * loaded back from the draft list.
 */
package com.lordara.lordara.ui.youji;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.dialog.ActionSheetDialog;
import com.lordara.libs.dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.lordara.libs.dialog.ActionSheetDialog.SheetItemColor;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.ImageTravel;
import com.lordara.lordara.bean.TextTravel;
import com.lordara.lordara.bean.VideoTravel;
import com.lordara.lordara.bean.YoujiCategoryInfo;
import com.lordara.lordara.bean.YoujiPushBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.YoujiCache;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.models.youji.YoujiModel;
import com.lordara.lordara.ui.adapter.SimpleRecyclerViewBaseAdapter;
import com.lordara.lordara.ui.adapter.YoujiPushAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.base.UserEditActivity;
import com.lordara.lordara.ui.crop.UCrop;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.video.MediaRecorderActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

/**
 * 游记发表
 * 
 */
public class YoujiPushActivity extends BaseBackTextActivity {

	/**
	 * Header row of the list, holding the story prompt, the title and the cover; the footer row
	 * holds the photo, video and text buttons and the category view. Both are added to the adapter
	 * around the entries.
	 */
	private View headerView;
	private View footerView;

	private RecyclerView recyclerViewYouji;
	/**
	 * Created anew for each send and each retry; onDestroy marks the current one cancelled.
	 */
	private YoujiModel youjiModel;
	private TextView storyTv, titleTv, categoryTv;
	private ImageView photoButton, videoButton, textButton;
	private TextView sentTv;
	private ImageView coverImage;
	/**
	 * Local path of the cover. Null or empty means no cover, which makes a cover tap open the
	 * picker instead of the view/replace/delete sheet, and blocks sending.
	 */
	private String coverImagePath;
    private ImageView newDraftImage;

	private YoujiPushAdapter youjiPushAdapter;

	/**
	 * Null until the category request succeeds; a tap on the category view repeats the request
	 * while this is null or empty.
	 */
	private List<YoujiCategoryInfo> youjiCategoryInfos;
	/**
	 * The chosen category; null means none, which blocks sending.
	 */
	private YoujiCategoryInfo youjiCategoryInfo;

	/**
	 * Built by the first showCategoryMenu call and reused afterwards.
	 */
	private Dialog dialogCategory;

	// 列表中正在编辑的位置，-1 表示标题或封面
	private int selectPosition = -1;

	/**
	 * Path of the last picked image before cropping, kept so a crop error can fall back to the
	 * uncropped file.
	 */
	private String filePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedaddtravel);
		initView();
		initListener();
        // The badge shows while YoujiCache holds a positive new-draft flag; saving a draft on exit
        // sets it to 1 and opening the draft list clears it.
        if (YoujiCache.getInstance().getNewYoujiDraft() > 0) {
            newDraftImage.setVisibility(View.VISIBLE);
        }
		// Categories are fetched at start so the category menu can open without waiting.
		getYoujiCategory();
	}

	public void initView() {
		this.initBackView();
		titleText.setText("我的文章");

        newDraftImage = (ImageView) findViewById(R.id.new_youji_draft_image);

		headerView = getLayoutInflater().inflate(
				R.layout.header_youjipush_layout, null);
		storyTv = (TextView) headerView.findViewById(R.id.youji_push_story_tv);
		titleTv = (TextView) headerView.findViewById(R.id.youji_push_title_tv);
		coverImage = (ImageView) headerView
				.findViewById(R.id.youji_push_cover_image);

		footerView = getLayoutInflater().inflate(
				R.layout.footer_youjipush_layout, null);
		recyclerViewYouji = (RecyclerView) findViewById(R.id.youji_push_recycler);
		photoButton = (ImageView) footerView.findViewById(R.id.photo_button);
		videoButton = (ImageView) footerView.findViewById(R.id.video_button);
		textButton = (ImageView) footerView.findViewById(R.id.txt_button);
		categoryTv = (TextView) footerView
				.findViewById(R.id.youji_push_category_view);

		sentTv = (TextView) findViewById(R.id.youji_bottom_send_tv);
		youjiPushAdapter = new YoujiPushAdapter(this, null);
		youjiPushAdapter.addHeader(headerView);
		youjiPushAdapter.addFooterView(footerView);
		recyclerViewYouji.setLayoutManager(new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false));
		recyclerViewYouji.setAdapter(youjiPushAdapter);
		youjiPushAdapter
				.setOnItemClickLitener(new SimpleRecyclerViewBaseAdapter.OnItemClickLitener() {

					@Override
					public void onItemClick(View view, int position) {
						// Remember the tapped entry so that the edit result or the sheet actions
						// apply to the same index.
						selectPosition = position;
						int viewType = youjiPushAdapter
								.getChildItemViewType(position);
						// Type 0 entries are read as TextTravel and reopened in the editor with
						// their text; types 1 and 2, read in showSelectDialog as ImageTravel and
						// VideoTravel, get the view/replace/delete sheet.
						switch (viewType) {
						case 0:
							Intent intent = new Intent(YoujiPushActivity.this,
									UserEditActivity.class);
							intent.putExtra("field", "youji_content");
							intent.putExtra("value",
									((TextTravel) youjiPushAdapter
											.getChildItemViewData(position))
											.getText());
							startActivityForResult(intent, Constants.CODE_EDIT);
							break;
						case 1:
							showSelectDialog();
							break;
						case 2:
							showSelectDialog();
							break;
						default:
							break;
						}
					}
				});

	}

	/**
	 * Loads a draft into the screen, replacing the title, cover, category and entry list; a null
	 * bean leaves everything as it was. The category is rebuilt from the stored id and name, not
	 * looked up in youjiCategoryInfos.
	 */
	private void initData(YoujiPushBean youjiPushBean) {
		if (youjiPushBean != null) {
			titleTv.setText(youjiPushBean.getTitle());
			if (!TextUtils.isEmpty(youjiPushBean.getCoverImagePath())) {
				coverImagePath = youjiPushBean.getCoverImagePath();
				coverImage.setVisibility(View.VISIBLE);
				ImageCacheUtil.bindImage(this, coverImage,
						youjiPushBean.getCoverImagePath());
			}else {
				// An empty path also clears any cover that was shown before the draft was loaded.
				coverImage.setVisibility(View.GONE);
				coverImage.setImageResource(0);
			}
            if (!TextUtils.isEmpty(youjiPushBean.getCategoryId())) {
                youjiCategoryInfo = new YoujiCategoryInfo();
                youjiCategoryInfo.setId(youjiPushBean.getCategoryId());
                youjiCategoryInfo.setCategory(youjiPushBean.getCategoryName());
                categoryTv.setText(youjiPushBean.getCategoryName());
            } else {
                youjiCategoryInfo = null;
                categoryTv.setText(null);
            }

			youjiPushAdapter.setData(youjiPushBean.getTravelList());
		}
	}

	/**
	 * Posts the user's token to the category list endpoint. On a success status the
	 * "category_list" array becomes youjiCategoryInfos; otherwise the server message is shown and
	 * the previous list stays.
	 */
	private void getYoujiCategory() {
		HttpHelper httpHelper = new HttpHelper(this);
		Request request = Request.getRequset("/youji/category/list");
		httpHelper.post(request, CachePolicy.POLICY_ON_NET_ERROR,
				new AbstractHttpListener() {

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("token", loginUser.tk);
						return params;
					}

					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							youjiCategoryInfos = response.listFrom(
									YoujiCategoryInfo.class, "category_list");
						} else {
							AppUtils.showMsgCenter(YoujiPushActivity.this, response.getMsg());
						}
					}
				});
	}

	/**
	 * Assembles the bean from what the screen holds now: the trimmed title, the cover path, the
	 * adapter's entry list and, when one is chosen, the category id and name. Used both for
	 * sending and for saving a draft.
	 */
	protected YoujiPushBean getPublishFeed() {
		YoujiPushBean feed = new YoujiPushBean();
		feed.setTitle(titleTv.getText().toString().trim());
		feed.setCoverImagePath(coverImagePath);
		feed.setTravelList(youjiPushAdapter.list);
        if (youjiCategoryInfo != null) {
            feed.setCategoryId(youjiCategoryInfo.getId());
            feed.setCategoryName(youjiCategoryInfo.getCategory());
        }
		return feed;
	}

	public void initListener() {
		// Shared by the cover placeholder and the cover image. selectPosition is reset to -1 so
		// that the picked photo is cropped and stored as the cover, not as an entry.
		OnClickListener coverOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectPosition = -1;
				if (TextUtils.isEmpty(coverImagePath)) {
					PhotoPickerIntent intent = new PhotoPickerIntent(
							YoujiPushActivity.this);
					intent.setPhotoCount(1);
					intent.setShowCamera(true);
					startActivityForResult(intent, Constants.CODE_ALBUM);
				} else {
					new ActionSheetDialog(YoujiPushActivity.this)
							.builder(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, R.style.ActionSheetDialogStyle)
							.addSheetItem(
									"查看",
									SheetItemColor.Blue,
									new OnSheetItemClickListener() {

										@Override
										public void onClick(int which) {
											Intent intent = new Intent(
													YoujiPushActivity.this,
													ImageActivity.class);
											intent.putExtra("url", coverImagePath);
											startActivity(intent);
											overridePendingTransition(R.anim.zoom_in_enter,R.anim.zoom_out_exit);
										}
									})
							.addSheetItem(
									"更换",
									SheetItemColor.Blue,
									new OnSheetItemClickListener() {

										@Override
										public void onClick(int which) {
											PhotoPickerIntent intent = new PhotoPickerIntent(
													YoujiPushActivity.this);
											intent.setPhotoCount(1);
											intent.setShowCamera(true);
											startActivityForResult(intent, Constants.CODE_ALBUM);

										}
									})
							.addSheetItem("删除", SheetItemColor.Red,
									new OnSheetItemClickListener() {

										@Override
										public void onClick(int which) {
											// Deleting only clears local state; with the path
											// null, the next tap opens the picker again.
											coverImagePath = null;
											coverImage.setVisibility(View.GONE);
											coverImage.setImageResource(0);
										}
									}).show();
				}
			}
		};
		headerView.findViewById(R.id.youji_push_cover_image_view)
				.setOnClickListener(coverOnClickListener);
		coverImage.setOnClickListener(coverOnClickListener);

		photoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting the position to the current entry count makes the result be appended
				// after the last entry.
				selectPosition = youjiPushAdapter.getChildItemCount();
				PhotoPickerIntent intent = new PhotoPickerIntent(
						YoujiPushActivity.this);
				intent.setPhotoCount(1);
				intent.setShowCamera(true);
				startActivityForResult(intent, Constants.CODE_ALBUM);
			}

		});
		videoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same append rule; the recorder's VideoInfo comes back under CODE_SELECT_VIDEO.
				selectPosition = youjiPushAdapter.getChildItemCount();
				Intent videoIntent = new Intent(YoujiPushActivity.this,
						MediaRecorderActivity.class);
				startActivityForResult(videoIntent, Constants.CODE_SELECT_VIDEO);
			}
		});

		textButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens an empty editor; the text that comes back under CODE_EDIT is appended as a
				// new entry.
				selectPosition = youjiPushAdapter.getChildItemCount();
				Intent intent = new Intent(YoujiPushActivity.this,
						UserEditActivity.class);
				intent.putExtra("field", "youji_content");
				intent.putExtra("value", "");
				startActivityForResult(intent, Constants.CODE_EDIT);
			}
		});

		rightButton.setOnClickListener(onclickListener);
		leftButton.setOnClickListener(onclickListener);
		titleTv.setOnClickListener(onclickListener);
		storyTv.setOnClickListener(onclickListener);
		sentTv.setOnClickListener(onclickListener);
		categoryTv.setOnClickListener(onclickListener);
	}

	/**
	 * One listener for the title bar buttons, the title, the story prompt, the send view and the
	 * category view, dispatched by view id.
	 */
	OnClickListener onclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_button:
				doFinish();
				break;
			case R.id.right_button:
                // A draft picked from the list comes back as "youjiInfo" under
                // CODE_SELECT_LOCATION_YOUJI.
                startActivityForResult(new Intent(YoujiPushActivity.this, YoujiDraftListActivity.class), Constants.CODE_SELECT_LOCATION_YOUJI);
                YoujiCache.getInstance().setNewYoujiDraft(0);
                newDraftImage.setVisibility(View.GONE);
				break;
			case R.id.youji_bottom_send_tv:
				// The checks run in the order title, content, cover, category; the first one that
				// fails shows its message and stops the send.
				YoujiPushBean feed = getPublishFeed();
				if (TextUtils.isEmpty(feed.getTitle())) {
					AppUtils.showMsgCenter(YoujiPushActivity.this,
							"标题不能为空");
					break;
				}
				if (feed.getTravelList().size() == 0) {
					AppUtils.showMsgCenter(YoujiPushActivity.this,
							"内容不能为空");
					break;
				}
				if (TextUtils.isEmpty(feed.getCoverImagePath())) {
					AppUtils.showMsgCenter(YoujiPushActivity.this,
							"不能缺少猎奇封面图");
					break;
				}
                if (TextUtils.isEmpty(feed.getCategoryId())) {
                    AppUtils.showMsgCenter(YoujiPushActivity.this,
                            "选一个分类标签再发送吧");
                    break;
                }
				// Disabled so a second send can't start while uploading. It is re-enabled when
				// newPush returns false, when posting fails or when a retry is declined.
				v.setEnabled(false);
				youjiModel = new YoujiModel(loginUser, YoujiPushActivity.this);
				if (!youjiModel.newPush(
						feed, publishListener)) {
					v.setEnabled(true);
					AppUtils.showMsgCenter(YoujiPushActivity.this,
							"至少有一张图片");
				}
				break;
			case R.id.youji_push_category_view:
				if (youjiCategoryInfos == null || youjiCategoryInfos.isEmpty()) {
					AppUtils.showMsgCenter(YoujiPushActivity.this,
							"获取分类标签失败");
					// An empty or failed fetch starts a new request; the user has to tap again
					// once it arrives.
					getYoujiCategory();
				} else {
					showCategoryMenu();
				}
				break;
			case R.id.youji_push_title_tv:
				// The title shares -1 with the cover; the request code, CODE_EDIT rather than
				// CODE_ALBUM, tells them apart in onActivityResult.
				selectPosition = -1;
				Intent intent = new Intent(YoujiPushActivity.this,
						UserEditActivity.class);
				intent.putExtra("field", "youji_title_content");
				intent.putExtra("maxLenght", 40);
				intent.putExtra("value", titleTv.getText().toString());
				startActivityForResult(intent, Constants.CODE_EDIT);
				break;

			case R.id.youji_push_story_tv:
				// Every path that adds entries hides this prompt, so when it is tapped the list is
				// normally empty, and position 0 equals the count and appends the first entry.
				selectPosition = 0;
				Intent intent0 = new Intent(YoujiPushActivity.this,
						UserEditActivity.class);
				intent0.putExtra("field", "youji_content");
				startActivityForResult(intent0, Constants.CODE_EDIT);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The dialog and its adapter are built once over youjiCategoryInfos as it was at that moment;
	 * later calls only show them again, keeping the last checked item.
	 */
	public void showCategoryMenu() {
		if (dialogCategory != null) {
			dialogCategory.show();
		} else {
			View view = getLayoutInflater().inflate(R.layout.youji_category_layout, null);
			RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.youji_category_rv);
			recyclerView
					.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
			CategoryAdapter categoryAdapter = new CategoryAdapter(
					YoujiPushActivity.this, youjiCategoryInfos);
			categoryAdapter
					.setCategoryCheckClickListener(new CategoryAdapter.CategoryCheckClickListener() {

						@Override
						public void checkItem(int position,
								YoujiCategoryInfo youjiCategoryInfo) {
							// Qualified with YoujiPushActivity.this because the parameter shadows
							// the field.
							YoujiPushActivity.this.youjiCategoryInfo = youjiCategoryInfo;
							categoryTv.setText(youjiCategoryInfo.getCategory());
						}
					});
			recyclerView.setAdapter(categoryAdapter);
			view.findViewById(R.id.youji_category_close).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialogCategory.cancel();
						}
					});
			dialogCategory = DialogImpl.showViewDialog(
					YoujiPushActivity.this, view);
		}

	}

	/**
	 * Only OK results are handled, plus the crop screen's error result. The switch key is the
	 * request code for OK results and the result code otherwise, so a crop failure lands in the
	 * RESULT_ERROR case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK || (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR)) {
			switch (resultCode == RESULT_OK ? requestCode : resultCode) {
			case Constants.CODE_ALBUM:
				List<String> list = null;
				if (data != null) {
					list = data.getStringArrayListExtra("SELECTED_PHOTOS");
				}
				if (list != null && list.size() > 0) {
					// The cover is cropped at 4:3 here, and entry images at 1:1 by startCrop. Both
					// are capped at 512x512 and written to a new timestamp-named PNG in the image
					// directory, coming back as UCrop.REQUEST_CROP.
					if (selectPosition == -1) {
						// Stored before cropping so that RESULT_ERROR can fall back to the
						// original file.
						filePath = list.get(0);
						UCrop.Options options = new UCrop.Options();
						options.setShowCropGrid(false);
						UCrop.of(Uri.fromFile(new File(filePath)),
								Uri.fromFile(new File(FileUtil.getImageDir(), System.currentTimeMillis() + ".png")))
								.withAspectRatio(4, 3)
								.withMaxResultSize(512, 512)
								.withOptions(options).start(this);
					} else {
						startCrop(list.get(0));						
					}
				}
				break;
			case Constants.CODE_EDIT:
				// Expects the editor to return an Intent carrying "value".
				String value = data.getStringExtra("value");
				if (selectPosition == -1) {
					titleTv.setText(value);
				} else {
					TextTravel textTravel = new TextTravel();
					textTravel.setText(value);
					// For an existing text entry, an empty result deletes it and any other result
					// replaces it; at or past the count the text is appended. For example, with 3
					// entries and selectPosition 1, an empty value removes entry 1 and leaves 2
					// entries.
					if (selectPosition < youjiPushAdapter
							.getChildItemCount()) {
						if (TextUtils.isEmpty(value)) {
							youjiPushAdapter.list.remove(selectPosition);
						} else {
							youjiPushAdapter.list.set(selectPosition,
									textTravel);
						}

					} else {
						youjiPushAdapter.addData(textTravel);
					}
					if (youjiPushAdapter.getChildItemCount() > 0) {
						storyTv.setVisibility(View.GONE);
					} else {
						storyTv.setVisibility(View.VISIBLE);
					}
					youjiPushAdapter.notifyDataSetChanged();
				}

				break;
			case UCrop.REQUEST_CROP:
				// The cropped file becomes either the cover or an ImageTravel at selectPosition,
				// by the same replace-or-append rule.
				final Uri resultUri = UCrop.getOutput(data);
				if (selectPosition == -1) {
					coverImagePath = resultUri.getPath();
					coverImage.setVisibility(View.VISIBLE);
					ImageCacheUtil.bindImage(this, coverImage, coverImagePath, "");
				} else {
					ImageTravel imageTravel = new ImageTravel();
					imageTravel.setPath(resultUri.getPath());
					if (selectPosition < youjiPushAdapter
							.getChildItemCount()) {
						youjiPushAdapter.list.set(selectPosition,
								imageTravel);
					} else {
						youjiPushAdapter.addData(imageTravel);
					}
					storyTv.setVisibility(View.GONE);
					youjiPushAdapter.notifyDataSetChanged();
				}
				break;
			// Crop failed: the picked file kept in filePath is used uncropped, as the cover or at
			// the same replace-or-append position.
			case UCrop.RESULT_ERROR:
				UCrop.getError(data);
				AppUtils.showMsgCenter(YoujiPushActivity.this, "裁剪错误");
				// When filePath is empty only the message is shown and nothing is stored.
				if (!TextUtils.isEmpty(filePath) && selectPosition == -1) {
					coverImagePath = filePath;
					coverImage.setVisibility(View.VISIBLE);
					ImageCacheUtil.bindImage(this, coverImage, coverImagePath, "");
				} else if (!TextUtils.isEmpty(filePath)) {
					ImageTravel imageTravel0 = new ImageTravel();
					imageTravel0.setPath(filePath);										
					if (selectPosition < youjiPushAdapter
							.getChildItemCount()) {
						youjiPushAdapter.list.set(selectPosition,
								imageTravel0);
					} else {
						youjiPushAdapter.addData(imageTravel0);
					}
					storyTv.setVisibility(View.GONE);
					youjiPushAdapter.notifyDataSetChanged();
				}
				break;
			case Constants.CODE_SELECT_VIDEO:
				// Expects a VideoInfo under "video".
				VideoInfo videoInfo = (VideoInfo) data.getParcelableExtra("video");
				// When the recorder gave no usable thumbnail file, one is made from the video: a
				// small thumbnail first, a full-screen one if that fails. If both fail, the
				// message is shown and no entry is added.
				if (TextUtils.isEmpty(videoInfo.getImagePath())
						|| !new File(videoInfo.getImagePath()).isFile()) {
					// Create bitmap
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
							videoInfo.getPath(), Thumbnails.MINI_KIND);
					if (bitmap == null) {
						bitmap = ThumbnailUtils.createVideoThumbnail(
								videoInfo.getPath(),
								Thumbnails.FULL_SCREEN_KIND);
					}
					if (bitmap == null) {
						AppUtils.showMsgCenter(YoujiPushActivity.this,
								"选择视频异常");
						break;
					}
					// The bitmap is saved as a timestamp-named PNG, and its absolute path becomes
					// the video's image path.
					File uploadFile = BitmapUtil
							.saveBitmap2file(YoujiPushActivity.this,
									bitmap, System.currentTimeMillis() + ".png");
					videoInfo.setImagePath(uploadFile.getAbsolutePath());
				}

				VideoTravel videoTravel = new VideoTravel();
				videoTravel.setImagePath(videoInfo.getImagePath());
				videoTravel.setPath(videoInfo.getPath());
				// Replaces the entry being changed through the sheet, or appends when the
				// recording was started from the footer button.
				if (selectPosition < youjiPushAdapter
						.getChildItemCount()) {
					youjiPushAdapter.list.set(selectPosition, videoTravel);
				} else {
					youjiPushAdapter.addData(videoTravel);
				}
				storyTv.setVisibility(View.GONE);
				youjiPushAdapter.notifyDataSetChanged();
				break;
			case Constants.CODE_SELECT_LOCATION_YOUJI:
				// A draft replaces the whole screen state, and the prompt's visibility then
				// follows whether the draft had entries.
				YoujiPushBean youjiPushBean = (YoujiPushBean) data.getSerializableExtra("youjiInfo");
				initData(youjiPushBean);
				if (youjiPushAdapter.getChildItemCount() > 0) {
					storyTv.setVisibility(View.GONE);
				} else {
					storyTv.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Crops a picked entry image to a square, capped at 512x512, into a new timestamp-named PNG;
	 * filePath keeps the source for the crop-error fallback.
	 */
	private void startCrop(String uri) {
		this.filePath = uri;
		UCrop.Options options = new UCrop.Options();
		options.setShowCropGrid(false);
		UCrop.of(Uri.fromFile(new File(uri)), Uri.fromFile(new File(FileUtil.getImageDir(), System.currentTimeMillis() + ".png")))
				.withAspectRatio(1, 1)
				.withMaxResultSize(512, 512)
				.withOptions(options)
				.start(YoujiPushActivity.this);
	}

	/**
	 * Leaves at once when the title, the entries and the cover are all empty, otherwise asks
	 * whether to save a draft. A chosen category alone does not count as content.
	 */
	public void doFinish() {
		if (titleTv.getText().length() <= 0 && youjiPushAdapter.list.size() <= 0
				&& TextUtils.isEmpty(coverImagePath)) {
			finish();
		} else {
			showExitDialog();
		}
		closeInput();
	}

	/**
	 * Sheet for the image or video entry at selectPosition, which the item click sets before
	 * showing it. View opens the image viewer or the video player according to the entry's type;
	 * replace keeps selectPosition, so the new pick or recording overwrites that same index.
	 */
	public void showSelectDialog() {
		new ActionSheetDialog(this)
				.builder(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, R.style.ActionSheetDialogStyle)
				.addSheetItem("查看", SheetItemColor.Blue,
						new OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								int viewType = youjiPushAdapter
										.getChildItemViewType(selectPosition);
								switch (viewType) {
								case 1:
									ImageTravel imageTravel = (ImageTravel) youjiPushAdapter
											.getChildItemViewData(selectPosition);
									Intent intent = new Intent(
											YoujiPushActivity.this,
											ImageActivity.class);
									intent.putExtra("url",
											imageTravel.getPath());
									startActivity(intent);
									overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
									break;
								case 2:

									VideoTravel videoTravel = (VideoTravel) youjiPushAdapter
											.getChildItemViewData(selectPosition);
									Intent intent0 = new Intent(
											YoujiPushActivity.this,
											VideoPlayerActivity.class);
									intent0.putExtra("playUrl",
											videoTravel.getPath());
									startActivity(intent0);
									break;
								default:
									break;
								}

							}
						})

				.addSheetItem("更换", SheetItemColor.Blue,
						new OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								int viewType = youjiPushAdapter
										.getChildItemViewType(selectPosition);
								switch (viewType) {
								case 1:
									PhotoPickerIntent intent = new PhotoPickerIntent(
											YoujiPushActivity.this);
									intent.setPhotoCount(1);
									intent.setShowCamera(true);
									startActivityForResult(intent, Constants.CODE_ALBUM);
									break;
								case 2:
									Intent videoIntent = new Intent(
											YoujiPushActivity.this,
											MediaRecorderActivity.class);
									startActivityForResult(videoIntent, Constants.CODE_SELECT_VIDEO);
									break;
								default:
									break;
								}
							}
						})

				.addSheetItem("删除", SheetItemColor.Red,
						new OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								// Removes the entry at the stored index and brings back the prompt
								// once the list is empty.
								youjiPushAdapter.list.remove(selectPosition);
								if (youjiPushAdapter.getChildItemCount() == 0) {
									storyTv.setVisibility(View.VISIBLE);
								}
								youjiPushAdapter.notifyDataSetChanged();
							}
						}).show();

	}

    /**
     * Item 0 of draft_items saves the current bean, stamped with the current time, as a draft,
     * raises the new-draft flag and finishes; item 1 finishes without saving.
     */
    protected void showExitDialog() {
        DialogImpl.getInstance().showItemDialog(this, null,
                getResources().getStringArray(R.array.draft_items),
                new DialogCallBack() {

                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case 0:
                                YoujiPushBean feed = getPublishFeed();
                                feed.setTime(System.currentTimeMillis());
                                YoujiCache.getInstance().saveYoujiDraft(feed);
                                YoujiCache.getInstance().setNewYoujiDraft(1);
                                finish();
                                break;
                            case 1:
                                finish();
                                break;
                            default:
                                break;
                        }

                    }
                });
    }

	/**
	 * Back goes through doFinish instead of the superclass handler; every key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
		}
		return false;
	}

	/**
	 * One instance serves every publish attempt, including retries, so its progressDialog field
	 * carries over between them.
	 */
	private YoujiModel.YoujiPublishListener publishListener = new YoujiModel.YoujiPublishListener() {

		Dialog progressDialog;

		// Called after the upload stage. The true branch posts the article and finishes with
		// RESULT_OK on success; on failure it re-enables the send view and shows the error. The
		// false branch asks whether to try again, and a yes repeats newPush with the same feed
		// through a new YoujiModel.
		@Override
		public void onPublishResult(boolean hasFiledUpload,
				final YoujiPushBean feed) {
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			if (hasFiledUpload) {
				youjiModel.postYouji(feed, new YoujiModel.YoujiPostListener() {
					@Override
					public void onPublishResult(boolean hasFiled,
							String error) {
						if (hasFiled) {
							AppUtils.showMsgCenter(YoujiPushActivity.this,
									"发表成功");
							setResult(RESULT_OK);
							finish();
						} else {
							sentTv.setEnabled(true);
							AppUtils.showMsgCenter(YoujiPushActivity.this,
									error);
						}
					}
				});
			} else {
				DialogImpl.getInstance().showDialog(YoujiPushActivity.this,
						"提示", "存在文件上传失败,是否重新发布?", new DialogCallBack() {

							@Override
							public void onClick(int what) {
								switch (what) {
								case DialogInterface.BUTTON_POSITIVE:
									youjiModel = new YoujiModel(loginUser,
											YoujiPushActivity.this);
									youjiModel.newPush(feed, publishListener);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									sentTv.setEnabled(true);
									break;
								default:
									break;
								}
							}
						});
			}
		}

		// Creates the progress dialog on the first call and afterwards only updates its
		// progress_text view. With uploadLength 0 a plain uploading text is shown; otherwise, for
		// example, 2 of 5 reads 2/5.
		@Override
		public void onPublishProgress(int uploadLength, int haveUploadLength) {
			String text;
			if (uploadLength == 0) {
				text = "正在上传... ";

			} else {
				text = "正在上传 " + haveUploadLength + "/" + uploadLength;
			}
			if (progressDialog == null) {
				progressDialog = DialogImpl.getInstance().showProgressDialog(
						YoujiPushActivity.this, text);
			} else {
				TextView textView = (TextView) progressDialog.getWindow()
						.findViewById(R.id.progress_text);
				textView.setText(text);
			}
		}
	};
	
	/**
	 * Clears YoujiModel's static cached data, then marks the current model cancelled and drops the
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		YoujiModel.clearCacheData();
		if (youjiModel != null) {
			youjiModel.setCancelled(true);
			youjiModel = null;
		}
	}

	/**
	 * Holds the checkable label of one category cell.
	 */
	static class CategoryViewHolder extends RecyclerView.ViewHolder {

		private CheckedTextView checkedTextView;

		public CategoryViewHolder(View itemView) {
			super(itemView);
			checkedTextView = (CheckedTextView) itemView
					.findViewById(R.id.item_youji_category_tv);
		}
	}

	/**
	 * Single-choice grid of categories. Its own selectPosition, separate from the activity's,
	 * marks the checked cell; a click stores the position, tells the listener and rebinds every
	 * cell so that only that one stays checked.
	 */
	static class CategoryAdapter extends
			SimpleRecyclerViewBaseAdapter<YoujiCategoryInfo, CategoryViewHolder> {

		private CategoryCheckClickListener categoryCheckClickListener;

		private int selectPosition = -1;

		public void setCategoryCheckClickListener(
				CategoryCheckClickListener categoryCheckClickListener) {
			this.categoryCheckClickListener = categoryCheckClickListener;
		}

		public CategoryAdapter(Activity context,
				List<YoujiCategoryInfo> list) {
			super(context, list);
		}

		@Override
		protected void onBindChildViewHolder(CategoryViewHolder holder,
				final int position) {
			final YoujiCategoryInfo youjiCategoryInfo = getChildItemViewData(position);
			holder.checkedTextView.setText(youjiCategoryInfo.getCategory());
			if (position == selectPosition) {
				holder.checkedTextView.setChecked(true);
			} else {
				holder.checkedTextView.setChecked(false);
			}
			holder.checkedTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position was captured when this cell was bound.
					selectPosition = position;
					if (categoryCheckClickListener != null) {
						categoryCheckClickListener.checkItem(position,
								youjiCategoryInfo);
					}
					((CheckedTextView) v).setChecked(true);
					notifyDataSetChanged();
				}
			});
		}

		@Override
		protected RecyclerView.ViewHolder onCreateChildViewHolder(
				ViewGroup parent, int viewType) {
			// Inflated without a parent view.
			return new CategoryViewHolder(mActivity.getLayoutInflater().inflate(
					R.layout.item_youjicategory_tv, null));
		}

		/**
		 * Receives the tapped position and its category.
		 */
		interface CategoryCheckClickListener {
			public void checkItem(int position,
					YoujiCategoryInfo youjiCategoryInfo);
		}
	}

}
