/*
 * Uploads a draft activity's local images through the Qiniu UploadManager, replaces each local
 * path with the URL it returns, and then posts one activity per arrangement in the draft to the
 * server. publish() starts an upload for each image path that does not begin with "http" and
 * counts them in uploadLength. Each success raises haveUploadLength through plusLenghth, and when
 * the two counts match, addActive sends the requests. The first failed upload reports failure once
 * and sets isCancelled, which the cancellation signal of every other upload reads. If no path
 * needs uploading, publish posts at once.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lordara.libs.net.Response;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveArrange;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.model.ActiveScenic;
import com.lordara.lordara.model.ActiveScheduleDay;
import com.lordara.lordara.model.ActiveScheduleTime;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class ActivePublishHelper {
	private Active pubActive;
	private ActiveDraft activeDraft;
	private ActivePublishListener listener;
	/**
	 * Counts successful add responses in the current pass and is compared with the number of
	 * arrangements to decide when the publish has fully succeeded.
	 */
	int pubActiveSize;
	/**
	 * Number of uploads started by publish, compared against haveUploadLength, the number that
	 * have finished with a URL.
	 */
	int uploadLength;
	int haveUploadLength;
	private Activity mActivity;
	private User loginUser;
	private List<String> uploadPics;
	/**
	 * Read by each upload's UpCancellationSignal; a null token or the first failed upload sets it.
	 */
	boolean isCancelled = false;
	/**
	 * Keeps the failure callback and message to one per publish call, even when several uploads
	 * fail.
	 */
	private boolean failureReported = false;
	
	/**
	 * onPublishResult gets false after the first failed upload or after any rejected add request,
	 * and true once every arrangement's request has succeeded.
	 */
	public interface ActivePublishListener{
		void onPublishProgress(Active active,int progress);
		void onPublishResult(Active active,boolean pubSuccess);
	}
	
	public ActivePublishHelper(Activity mActivity,User loginUser){
		this.mActivity = mActivity;
		this.loginUser = loginUser;
	}
	
	/**
	 * Counters and flags are reset on each call, so one helper can run several publishes one after
	 * another.
	 */
	public void publish(ActiveDraft draft,ActivePublishListener listener){	
		this.activeDraft = draft;
		this.pubActive = draft.draft_info;
		this.listener = listener;
		uploadLength = 0;
		haveUploadLength = 0;
		isCancelled = false;
		failureReported = false;
		uploadPics = Arrays.asList(pubActive.pic_urls.split(","));
		// A cover path without an "http" prefix is treated as a local file.
		if(!pubActive.acpu.startsWith("http")){
			uploadFile(new File(pubActive.acpu));//活动封面图上传
		}
		//活动照片上传
		for(int i=0;i<uploadPics.size();i++){
			String path = uploadPics.get(i);
			if(!TextUtils.isEmpty(path) && !path.startsWith("http")){
				uploadFile(new File(path),i);
			}
		}
		//活动场景上传
		for(int i=0;i<pubActive.scenic_info.size();i++){
			ActiveScenic as = pubActive.scenic_info.get(i);
			if(!TextUtils.isEmpty(as.pic_url) && !as.pic_url.startsWith("http")){
				uploadFile(as);
			}
		}
		//活动日程上传
		for(int i=0;i<pubActive.schedule_info.size();i++){
			ActiveScheduleDay day = pubActive.schedule_info.get(i);
			for(int j=0;j<day.duration_info.size();j++){
				ActiveScheduleTime time = day.duration_info.get(j);
				if(!TextUtils.isEmpty(time.pic_url) && !time.pic_url.startsWith("http")){
					uploadFile(time);
				}
			}
		}
		
		// With nothing to upload, plusLenghth never runs, so the post has to start here.
		if(uploadLength == 0){
			addActive();
		}
	}
	
	/**
	 * Uploads the cover image; its URL replaces pubActive.acpu.
	 */
	private void uploadFile(final File uploadFile){
		new UploadTokenGetHelper(mActivity).getUploadToken(uploadFile, loginUser.tk,new UploadTokenGetListener() {
			
			@Override
			public void onGetToken(String token, String key, final String url,int type) {
				// Setting the flag makes this and every other in-flight upload see a cancel
				// through its signal.
				if(token == null){
					isCancelled = true;
				}
				
				// When type is 1 the returned url is used directly and no file is sent.
				if(type==1){
					doSuccess(url);
				}else{
					UploadManager uploader = new UploadManager();
					uploader.put(uploadFile, key, token, new UpCompletionHandler() {
						@Override
						public void complete(String fileKey, ResponseInfo info, JSONObject res) {
							if(info.statusCode==200){
								doSuccess(url);
							}else if(!failureReported){
								// The first status other than 200 reports failure to the listener
								// and sets isCancelled for the remaining uploads.
								failureReported = true;
								listener.onPublishResult(pubActive,false);
								AppUtils.showMsgCenter(mActivity, "图片上传失败");
								isCancelled = true;
							}
						}
					},new UploadOptions(null, null, false, null, new UpCancellationSignal() {
						@Override
						public boolean isCancelled() {
							return isCancelled;
						}
					}));
				}
			}
			
			private void doSuccess(String url){
				pubActive.acpu = url;
				plusLenghth();
			}
		});
		// Counted after the token request is issued, so uploadLength ends up equal to the number
		// of uploads started.
		uploadLength++;
	}
	
	/**
	 * position is the entry's index in uploadPics, so the URL replaces the right slot before
	 * addActive joins the list back into pic_urls.
	 */
	private void uploadFile(final File uploadFile,final int position){
		new UploadTokenGetHelper(mActivity).getUploadToken(uploadFile, loginUser.tk,new UploadTokenGetListener() {
			
			@Override
			public void onGetToken(String token, String key, final String url,int type) {
				if(token == null){
					isCancelled = true;
				}
				
				if(type==1){
					doSuccess(url);
				}else{
					UploadManager uploader = new UploadManager();
					uploader.put(uploadFile, key, token, new UpCompletionHandler() {
						@Override
						public void complete(String fileKey, ResponseInfo info, JSONObject res) {
							if(info.statusCode==200){
								doSuccess(url);
							}else if(!failureReported){
								failureReported = true;
								listener.onPublishResult(pubActive,false);
								AppUtils.showMsgCenter(mActivity, "图片上传失败");
								isCancelled = true;
							}
						}
					},new UploadOptions(null, null, false, null, new UpCancellationSignal() {
						@Override
						public boolean isCancelled() {
							return isCancelled;
						}
					}));
				}
			}
			
			private void doSuccess(String url){
				uploadPics.set(position, url);
				plusLenghth();
			}
		});
		uploadLength++;
	}
	
	/**
	 * Writes the URL into the scenic object itself, so the later Gson serialization of scenic_info
	 * carries it.
	 */
	private void uploadFile(final ActiveScenic scenic){
		final File uploadFile = new File(scenic.pic_url);
		new UploadTokenGetHelper(mActivity).getUploadToken(uploadFile, loginUser.tk,new UploadTokenGetListener() {
			
			@Override
			public void onGetToken(String token, String key, final String url,int type) {
				if(token == null){
					isCancelled = true;
				}
				
				if(type==1){
					doSuccess(url);
				}else{
					UploadManager uploader = new UploadManager();
					uploader.put(uploadFile, key, token, new UpCompletionHandler() {
						@Override
						public void complete(String fileKey, ResponseInfo info, JSONObject res) {
							if(info.statusCode==200){
								doSuccess(url);
							}else if(!failureReported){
								failureReported = true;
								listener.onPublishResult(pubActive,false);
								AppUtils.showMsgCenter(mActivity, "图片上传失败");
								isCancelled = true;
							}
						}
					},new UploadOptions(null, null, false, null, new UpCancellationSignal() {
						@Override
						public boolean isCancelled() {
							return isCancelled;
						}
					}));
				}
			}
			
			private void doSuccess(String url){
				scenic.pic_url = url;
				plusLenghth();
			}
		});
		uploadLength++;
	}
	
	/**
	 * Same in-place replacement for a schedule entry's picture inside schedule_info.
	 */
	private void uploadFile(final ActiveScheduleTime scheduleTime){
		final File uploadFile = new File(scheduleTime.pic_url);
		new UploadTokenGetHelper(mActivity).getUploadToken(uploadFile, loginUser.tk,new UploadTokenGetListener() {
			
			@Override
			public void onGetToken(String token, String key, final String url,int type) {
				if(token == null){
					isCancelled = true;
				}
				
				if(type==1){
					doSuccess(url);
				}else{
					UploadManager uploader = new UploadManager();
					uploader.put(uploadFile, key, token, new UpCompletionHandler() {
						@Override
						public void complete(String fileKey, ResponseInfo info, JSONObject res) {
							if(info.statusCode==200){
								doSuccess(url);
							}else if(!failureReported){
								failureReported = true;
								listener.onPublishResult(pubActive,false);
								AppUtils.showMsgCenter(mActivity, "图片上传失败");
								isCancelled = true;
							}
						}
					},new UploadOptions(null, null, false, null, new UpCancellationSignal() {
						@Override
						public boolean isCancelled() {
							return isCancelled;
						}
					}));
				}
			}
			
			private void doSuccess(String url){
				scheduleTime.pic_url = url;
				plusLenghth();
			}
		});
		uploadLength++;
	}
	
	/**
	 * synchronized so the increment and the comparison happen as one step when completions
	 * overlap. With three uploads, the third success makes haveUploadLength 3, which equals
	 * uploadLength, and the post starts.
	 */
	private synchronized void plusLenghth(){
		haveUploadLength++;
		if(uploadLength == haveUploadLength){
			addActive();
		}
	}

	/**
	 * Sends one add request per arrangement, overwriting the time, set and picture fields of the
	 * shared pubActive before each one.
	 */
	private void addActive() {
		pubActiveSize = 0;
		for(int i=0;i<activeDraft.arrange_info.size();i++){
			final ActiveArrange aa = activeDraft.arrange_info.get(i);
			pubActive.acst = aa.acst;
			pubActive.acet = aa.acet;
			pubActive.acert = aa.acert;
			pubActive.set_info = aa.set_info;
			pubActive.pic_urls = StringUtils.listToString(uploadPics, ",");
			// The deadline falls beforeCancelDay whole days before the start in milliseconds; 2
			// days gives 2*24*3600*1000 = 172,800,000 ms before acst.
			pubActive.cancel_deadline = pubActive.acst - (activeDraft.beforeCancelDay*24*3600*1000);
			addActive(pubActive);
		}
	}
	
	private void addActive(final Active active){
		// Parameters go in a TreeMap keyed by name, so a second put for the same key, as with
		// acst, replaces the first.
		new HttpHelper(mActivity).post(Request.getRequset("/activity/add"), new AbstractHttpListener() {
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> map = new TreeMap<String, Object>();
				map.put("tk", loginUser.tk);
				map.put("acn", active.acn);
				map.put("sub_title", active.sub_title);
				map.put("acpu", active.acpu);
				map.put("acts", active.acts);
				map.put("acit", active.acit);
				map.put("att", active.att);
				map.put("accs", active.accs);
				map.put("child_cost", active.child_cost);
				map.put("child_des", active.child_des);
				map.put("contact", active.contact);
				map.put("acel", active.acel);
				map.put("acst", active.acst);
				map.put("acet", active.acet);
				map.put("acert", active.acert);
				map.put("line_id", active.line_info.id);
				map.put("pic_urls", active.pic_urls);
				// Nested lists are sent as JSON strings produced by Gson.
				map.put("scenic_info", new Gson().toJson(active.scenic_info));
				map.put("schedule_info", new Gson().toJson(active.schedule_info));
				map.put("cost_info", new Gson().toJson(active.cost_info));
				map.put("equip_info", new Gson().toJson(active.equip_info));
				map.put("cancel_info", active.cancel_info);
				map.put("other_info", active.other_info);
				map.put("need_approve", 1);
				map.put("acli", loginUser.ui);
				map.put("acst", active.acst);
				map.put("acet", active.acet);
				map.put("acert", active.acert);
				map.put("set_info", new Gson().toJson(active.set_info));
				map.put("acpt", 1);
				map.put("cancel_deadline", active.cancel_deadline);
				return map;
			}
			
			@Override
			public void doInBackground(Request request, Response response) {
				if(response.getSuccess()>=Constants.STATUS_SUCCESS){
					
				}
			}
			
			@Override
			public void doInUI(Request request, Response response) {
				// A status at or above STATUS_SUCCESS counts as accepted.
				int result = response.getSuccess();
				if(result>=Constants.STATUS_SUCCESS){
					pubActiveSize++;
					// Only after every arrangement is accepted is success reported and the
					// Activity closed.
					if(pubActiveSize == activeDraft.arrange_info.size()){
						listener.onPublishResult(pubActive,true);
						AppUtils.showMsgCenter(mActivity, "活动发布成功");
						mActivity.finish();
					}
				}else{
					// Each rejected request reports false and shows the server's message.
					listener.onPublishResult(pubActive,false);
					AppUtils.showMsgCenter(mActivity, response.getMsg());
				}
			}
		});
	}
}
