/*
 * Shows one album's pictures in a four-column grid with pull-to-refresh and load-more paging, and
 * lets the user upload new pictures or delete selected ones. The album comes from the launching
 * Intent, and getPictureList does every list load: direction 0 replaces the adapter list, and
 * direction 1 appends a page after the adapter's last id. Uploads start from the photo picker
 * result: each file gets a token, is sent through the Qiniu UploadManager, and has its url written
 * back into uploadPics. When the finished count equals the started count, addpiclist posts the
 * whole batch. Deleting goes through a selection mode opened from the title menu; it posts the
 * selected ids and then reloads the list.
 */
package com.lordara.lordara.ui.my;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Album;
import com.lordara.lordara.model.AlbumPicture;
import com.lordara.lordara.ui.adapter.AlbumPicslistAdapter;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;
import com.lordara.lordara.view.list.LoadMoreScollView;
import com.lordara.lordara.view.list.PullMoreGridFrame;
import com.lordara.lordara.view.windows.PopupGroupAddWindow;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class MyAlbumPicsActivity extends BaseBackImageActivity {
	/**
	 * Cap passed to the photo picker as the number of photos per pick; it is also the starting
	 * value of maxCount.
	 */
	public static final int DEFAULT_MAX_COUNT = 9;
	private LoadMoreScollView loadMoreView;
	AlbumPicslistAdapter adapter;
	private PullMoreGridFrame mPullFrame;
	private GridView picGridView;
	private Album album;
	public AlbumPicture albumPicture;

	/**
	 * Starts as the local paths returned by the picker; each entry is then replaced in place by
	 * its uploaded url at the same index, so the posted url list keeps the picker's order.
	 */
	private List<String> uploadPics = new ArrayList<>();
	private int maxCount = DEFAULT_MAX_COUNT;
	private int hadCount = 0;
	/**
	 * Read from the launching Intent's "position" extra, defaulting to 0.
	 */
	private int position;
	private LinearLayout llDelete;// 删除选中后编辑状态面板
	private TextView tvCancel;
	private TextView tvDelete;
	private boolean isSeleted = false;
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_myalbum_pics);
    	initView();
    	showLoading();
    	// The posted Runnable runs after onCreate returns, on the main thread's queue, so listener
    	// wiring and the first load happen after the views are set up; this first load uses
    	// POLICY_ON_NET_ERROR, while user refreshes use POLICY_NOCACHE.
    	new Handler().post(new Runnable() {
			public void run() {
				initListener();
				getPictureList(0, 0,CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
    }
	private void initView() {
		mPullFrame =  (PullMoreGridFrame) findViewById(R.id.pull_frame);
		position=getIntent().getIntExtra("position", 0);
		album=getIntent().getParcelableExtra("album");
		picGridView=(GridView) findViewById(R.id.gv_album_pics);
		loadMoreView=mPullFrame.getGridView();
		loadMoreView.setDoMoreEnable(true);
		// Replaces the grid found by id with the grid held by the load-more view, so the column,
		// spacing and adapter settings below apply to the grid the frame actually scrolls.
		picGridView=loadMoreView.getGridView();
		picGridView.setNumColumns(4);
		llDelete = (LinearLayout) findViewById(R.id.anim_layout);
		tvDelete = (TextView) findViewById(R.id.tv_menu_delete);
		tvCancel = (TextView) findViewById(R.id.tv_menu_cancel);
		int padding = AppUtils.getSmallestHeight();
		picGridView.setHorizontalSpacing(padding);
		picGridView.setVerticalSpacing(padding);
		picGridView.setVerticalScrollBarEnabled(false);
		mPullFrame.setPtrHandler(new PtrHandler() {
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Load-more is re-enabled on every pull because doneNoData may have turned it off
				// at the end of the previous list.
				loadMoreView.setDoMoreEnable(true);
				getPictureList(0,0, CachePolicy.POLICY_NOCACHE);
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// Pull-to-refresh may start only while the grid is scrolled to its top.
				return loadMoreView.isTop();
			}
		});
		loadMoreView.setOnMoreListener(new OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				// Next page: direction 1 with the adapter's last picture id as the pic_id anchor.
				getPictureList(1,adapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});
		picGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Starts with a null list; the first direction-0 load in getPictureList assigns
		// adapter.list.
		adapter = new AlbumPicslistAdapter(this, null);
		picGridView.setAdapter(adapter);
		initBackView();
    	// The Intent must carry a Parcelable "album", because album.name is dereferenced here and
    	// album.id is read by every request.
    	titleText .setText(album.name.toString());
		rightButton .setImageResource(R.drawable.album_menu_ic);
	}
	// 删除面板点击监听
	OnClickListener buttonDeleteOnClickListener = new OnClickListener() {
		// Wired to the selection panel in showdeleteLayout. With nothing selected it shows a
		// message and keeps the panel open; otherwise it starts the delete request and then leaves
		// selection mode the same way cancel() does.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_menu_delete:// 选中点击删除
				if (adapter.selectPic.size() == 0) {
					AppUtils.showMsg(MyAlbumPicsActivity.this,"未选择要删除的照片");
					return;
				}
					deleteAlbumPicture(CachePolicy.POLICY_NET_ONLY);
				adapter.showSelect(false);
				llDelete.setVisibility(View.GONE);
				rightButton .setClickable(true);
				adapter.clearSel();
				adapter	.notifyDataSetChanged();
				break;
			case R.id.tv_menu_cancel:// 选中点击取消
				cancel();
				break;

			default:
				break;
			}
		}
	};
	// 标题栏按钮点击监听
	private void initListener() {
		// One listener serves both title buttons. Each tap on the right button builds a new popup
		// with upload, delete and download entries and anchors it to that button.
		OnClickListener buttonOnClickListener = new OnClickListener() {
			public void onClick(final View v) {
				switch (v.getId()) {
				case R.id.left_button:
					onBackPressed();
					break;
				case R.id.right_button:
					final PopupGroupAddWindow popupLocation = new PopupGroupAddWindow(
							MyAlbumPicsActivity.this,110,130);
					View popView = View.inflate(MyAlbumPicsActivity.this,R.layout.activity_my_album_popupwindou, null);
					// 图片
					ImageView ivUpload = (ImageView) popView.findViewById(R.id.iv_upload);
					TextView tvUpload = (TextView) popView.findViewById(R.id.tv_upload);
					ImageView ivDelete = (ImageView) popView.findViewById(R.id.iv_delete);
					TextView tvDeleteLabel = (TextView) popView.findViewById(R.id.tv_delete);
					ImageView ivDownload = (ImageView) popView.findViewById(R.id.iv_download);
					TextView tvDownload = (TextView) popView.findViewById(R.id.tv_download);
					// 上传
					LinearLayout llupdateButton = (LinearLayout) popView.findViewById(R.id.ll_upload);
					// 删除
					LinearLayout lldeleteButton = (LinearLayout) popView.findViewById(R.id.ll_delete);
	
					popupLocation.OutsideTouchable(true);
					popupLocation.Focusable(true);
					// 下载
					LinearLayout lldownloadButton = (LinearLayout) popView.findViewById(R.id.ll_download);
					OnClickListener buttonOnClickListener = new OnClickListener() {
						public void onClick(View v) {
							// Every popup entry first closes the popup; a tap on the download
							// entry does nothing further.
							popupLocation.dismiss();
							switch (v.getId()) {
							case R.id.ll_upload:
								PhotoPickerIntent intent = new PhotoPickerIntent(
										MyAlbumPicsActivity.this);
								// The picker returns through onActivityResult with
								// Constants.CODE_ALBUM, which starts the upload batch.
								intent.setPhotoCount(DEFAULT_MAX_COUNT);
								startActivityForResult(intent, Constants.CODE_ALBUM);
								break;
							case R.id.ll_delete:
								// Selection mode opens only when the adapter holds at least one
								// picture.
								if(adapter.list.size()==0){
									AppUtils.showMsg(MyAlbumPicsActivity.this,"没有照片可以删除了");
									
								}else{
									showdeleteLayout();							
								}
	
								break;
							
							}
						}
					};
					llupdateButton.setOnClickListener(buttonOnClickListener);
					lldeleteButton.setOnClickListener(buttonOnClickListener);
					lldownloadButton.setOnClickListener(buttonOnClickListener);
					popupLocation.setContentView(popView);
					popupLocation.show(rightButton);
	
				}
			}
		};
		rightButton.setOnClickListener(buttonOnClickListener);
		leftButton.setOnClickListener(buttonOnClickListener);
	}
	
	@Override
	public void onBackPressed() {
		// While selection mode is showing, Back leaves that mode instead of closing the screen.
		if(adapter.isShow(true)){
			cancel();//退出删除编辑状态
		}else{
			finish();
		}
	}
	private void showdeleteLayout(){
		adapter.showSelect(true);
		adapter	.notifyDataSetChanged();
		llDelete.setVisibility(View.VISIBLE);
		// The right button is disabled so the menu cannot be reopened during selection; cancel()
		// and the delete handler enable it again.
		rightButton .setClickable(false);
		tvDelete.setOnClickListener(buttonDeleteOnClickListener);
		tvCancel.setOnClickListener(buttonDeleteOnClickListener);
		
	}
	private void cancel() {
		adapter.showSelect(false);
		llDelete.setVisibility(View.GONE);
		rightButton .setClickable(true);
		adapter.clearSel();
		adapter	.notifyDataSetChanged();
	}
    //删除网络图片
	private void deleteAlbumPicture(CachePolicy cachePolicy) {
		// Sends the album id and the pi values of all selected pictures, joined with commas, as
		// pic_ids. On success it removes the selected items from the adapter and reloads the first
		// page; on failure it clears the selection and shows the server message.
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/album/del_pic"),cachePolicy, new AbstractHttpListener() {
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				dismissProgressDialog();
				if (status == Constants.STATUS_SUCCESS) {
					adapter.removeSel();
					adapter.notifyDataSetChanged();
					showLoading();
					getPictureList(0,0,CachePolicy.POLICY_ON_NET_ERROR);
					AppUtils.showMsgCenter(MyAlbumPicsActivity.this, "照片删除成功");
				}else{
					adapter.clearSel();
					AppUtils.showMsgCenter(MyAlbumPicsActivity.this, response.getMsg());
				}
			}

			@Override
			public void doInBackground(Request request, Response response) {
				int status = response.getSuccess();
				if(status >= Constants.STATUS_SUCCESS){
					
				}
				
			};

			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("album_id", album.id);
				List<Integer> sel = new ArrayList<Integer>();
				for(AlbumPicture ap : adapter.selectPic) {
					sel.add(ap.pi);
				}
				String picid = StringUtils.listToString2(sel, ",");
				params.put("pic_ids",picid);
				return params;
			}
		});
	}
	public MyAlbumPicsActivity getActivity(){
		return this;
	}
	
	//上传照片
    int UploadpicLength;
	/**
	 * Uploads one picked file whose path came from uploadPics at the given index. When the token
	 * response reports exists as 1, no file is sent and the returned url is recorded at once.
	 */
	private void upLoadAlbumPic(final File uploadFile, final int position) {
		UploadTokenGetHelper t = new UploadTokenGetHelper(this);
		t.getUploadToken(uploadFile, loginUser.tk ,new UploadTokenGetListener() {
			public void onGetToken(String token, String fileName, final String url,
					int exists) {
				if(token == null) {
					isCancelled = true;
				}
				if(exists == 1) {
					doSuccess(url);
				} else {
					UploadManager uploadManager = new UploadManager();
					// The cancellation signal reads the activity's isCancelled flag, so a failed
					// upload that sets the flag also tells the other uploads using this signal to
					// stop.
					uploadManager.put(uploadFile, fileName, token, new UpCompletionHandler() {
								public void complete(String key, ResponseInfo info, JSONObject res) {
									//res包含hash、key等信息，具体字段取决于上传策略的设置。
								    int status = info.statusCode;
								    AppUtils.log("sd"+status+info.error);
									// Only HTTP 200 counts as success; any other status shows a
									// failure message and sets the shared cancel flag.
									if(status==200){
										String picUrl = url;
										doSuccess(picUrl);
										showLoading();
										getPictureList(0, 0,CachePolicy.POLICY_NET_ONLY);
										
									}else{
										AppUtils.showMsgCenter(MyAlbumPicsActivity.this,"上传照片失败");
										isCancelled=true;
										dismissProgressDialog();
									}
								}
							}, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
								public boolean isCancelled() {
									return MyAlbumPicsActivity.this.isCancelled;
								}
					  }));
				}
			}
			
			// Writes the url into the slot the path came from, then counts one finished upload.
			private void doSuccess(String url) {
				uploadPics.set(position, url);
				plusLenghth();
			}
		});
		UploadpicLength++;
	}
    int uploadhavepiclenth;//已上传完成的照片数
    /**
     * Synchronized because upload callbacks can arrive from several uploads. For example, with
     * three picked photos UploadpicLength reaches 3 in the onActivityResult loop, and the third
     * completion makes 3 == 3, which posts the batch. A failed upload never reaches this method,
     * so that batch is not posted.
     */
    private synchronized void plusLenghth(){
    
    	uploadhavepiclenth++;
    	if(uploadhavepiclenth==UploadpicLength){
    		addpiclist();
    	}
    
    }
    private synchronized void addpiclist(){
    	
    	// Posts every entry of uploadPics, by now the uploaded urls, as one comma-joined pic_urls
    	// value. On success it reloads the first page from the network; when uploadPics is
    	// non-empty it also triggers the frame's refresh animation.
    	final HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/album/upload"), 
				new AbstractHttpListener() {
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
				        params.put("tk", loginUser.tk);
				        params.put("album_id", album.id);
				        String pic = StringUtils.listToString(uploadPics, ",");
				        params.put("pic_urls", pic);
						return params;
					}							
					public void doInBackground(Request request, Response response) {
						int success = response.getSuccess();
						if(success==Constants.STATUS_SUCCESS){
							
						}
					};
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						dismissProgressDialog();
						if(status==Constants.STATUS_SUCCESS){
							AppUtils.showMsgCenter(MyAlbumPicsActivity.this, "照片上传成功");
							if (uploadPics.size() > 0) {
								mPullFrame.autoRefresh();
								getPictureList(0, 0, CachePolicy.POLICY_NET_ONLY);
							}else{
								showLoading();
								getPictureList(0, 0, CachePolicy.POLICY_NET_ONLY);
							}
						}else{
							AppUtils.showMsgCenter(MyAlbumPicsActivity.this, response.getMsg());
						}
					}
		});
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts only to a successful picker result. If data is null, uploadPics keeps its
		// previous contents.
		if (resultCode == RESULT_OK && requestCode == Constants.CODE_ALBUM) {
			if (data != null) {
				uploadPics = data.getStringArrayListExtra("SELECTED_PHOTOS");
			}
			showProgressDialog("照片上传中...");
			// The counters and the cancel flag are reset before the loop so a new batch is not
			// affected by the previous one; each index i is passed along so each url lands in its
			// own slot.
			UploadpicLength = 0;
			uploadhavepiclenth = 0;
			isCancelled = false;
			for (int i = 0;i < uploadPics.size(); i++) {
				String path = uploadPics.get(i);
				upLoadAlbumPic(new File(path), i);
			}
		}
	}

	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Shared upload cancel flag. It is reset for each batch, set when a token is null or an upload
	 * fails, and read by the Qiniu cancellation signal.
	 */
	boolean isCancelled;
    //获取相册照片列表
    private void getPictureList(final int direction ,final int id,final CachePolicy cachePolicy){
        	HttpHelper httpHelper = new HttpHelper(this);
			httpHelper.post(Request.getRequset("/album/list_pics"),
					cachePolicy,new AbstractHttpListener() {
				// These listener fields carry the parsed page from doInBackground to doInUI. Each
				// call builds its own listener, so concurrent loads do not share them.
				List<AlbumPicture> list;
				int listSize;
				public TreeMap<String, Object> getParams(Request request) {
					TreeMap<String, Object> params = new TreeMap<String, Object>();
					params.put("tk", loginUser.tk);
					params.put("album_id", album.id);
					// A first-page load sends no direction or pic_id; paging sends both.
					if(direction!=0){
						params.put("direction", direction);
						params.put("pic_id", id);
					}
					return params;
				}
				public void doInBackground(Request request, Response response) {
					int success = response.getSuccess();
					if(success >= Constants.STATUS_SUCCESS){
						// A missing pic_array becomes an empty list, and the list is reversed, so
						// the grid shows the pictures in the opposite of the server's order.
						list=response.listFrom(AlbumPicture.class,"pic_array");
						if(list == null) {
							list = new ArrayList<AlbumPicture>();
						}
						Collections.reverse(list);
						listSize=list.size();
					}
				}
				public void doInUI(Request request, Response response) {
					int status = response.getSuccess();
					if (status >=Constants.STATUS_SUCCESS) {
						if(direction==0){
							    adapter.list = list;
								if(listSize == 0){
									showEmpty();
								}else{
									hideLoading();
								}
								mPullFrame.refreshComplete();
							}else{
								adapter.list.addAll(list);
							}
							// A page shorter than 20 items, or a STATUS_NO_DATA status, ends
							// paging: 7 items calls doneNoData, while exactly 20 calls doneMore.
							if(status == Constants.STATUS_NO_DATA|| listSize < 20){
								loadMoreView.doneNoData();
							}else{
								loadMoreView.doneMore();
							}
							adapter.notifyDataSetChanged();
					}else{
						AppUtils.showMsgCenter(MyAlbumPicsActivity.this, response.getMsg());
						// On failure, a first-page load ends the pull animation and a page load
						// marks load-more as failed.
						if(direction==0){
							mPullFrame.refreshComplete();
						}else{
							loadMoreView.doneError();
						}
					}
				}
			});
		
    }

	protected View getLoadingTargetView() {
		// The loading, empty and error views cover the pull frame.
		return mPullFrame;
		}
	
	public void showError(){
		// Retry re-enables load-more and reloads the first page from the network only.
		super.showError(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
				loadMoreView.setDoMoreEnable(true);
				getPictureList(0,0,CachePolicy.POLICY_NET_ONLY);
				
			}
		});
	}
	
	public void showEmpty(){
		// Uses the same retry path as showError; it is shown when a first-page load returns zero
		// pictures.
		super.showEmpty(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
				loadMoreView.setDoMoreEnable(true);
				getPictureList(0,0,CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
}
