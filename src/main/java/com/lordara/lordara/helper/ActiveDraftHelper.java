/*
 * Publishes an activity draft in two phases: it uploads every local image the draft refers to,
 * then posts the whole draft to "/activity/add_draft". An image value counts as local when it is
 * non-empty and does not start with "http". Each upload first asks UploadTokenGetHelper for a
 * token, then puts the file through the Qiniu UploadManager, and on success writes the returned
 * URL back into the draft. Started and finished uploads are counted in shared fields, and when the
 * counts match the draft is posted. A failed upload reports failure once and sets a shared flag
 * that every upload's cancellation signal reads.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.model.ActiveScenic;
import com.lordara.lordara.model.ActiveScheduleDay;
import com.lordara.lordara.model.ActiveScheduleTime;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;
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

public class ActiveDraftHelper {

	/**
	 * Supplies draft_id, arrange_info and beforeCancelDay to the post; draft_id is written back
	 * after a successful post.
	 */
	private ActiveDraft activeDraft;
	/**
	 * The draft's draft_info; its image fields are rewritten in place as uploads finish, so the
	 * post sends URLs instead of local paths.
	 */
	private Active pubActive;
	private ActivePublishListener listener;
	/**
	 * uploadLength counts uploads started by publish and haveUploadLength counts uploads finished;
	 * addActive runs when they become equal.
	 */
	int uploadLength, haveUploadLength;
	private User loginUser;
	private Activity mActivity;
	/**
	 * Split from pic_urls so that each upload can replace its own slot by index; Arrays.asList
	 * gives a fixed-size list that still allows set.
	 */
	private List<String> uploadPics;
	/**
	 * Total progress steps: one per upload plus one for the final post.
	 */
	private int maxStep;
	
	public ActiveDraftHelper(Activity mActivity, User loginUser) {
		super();
		this.mActivity = mActivity;
		this.loginUser = loginUser;
	}

	/**
	 * Shared by the cancellation signal of every upload; set when a token comes back null or when
	 * the first upload fails.
	 */
	boolean isCancelled = false;
	/**
	 * Keeps the failure callback and message to one, however many uploads fail.
	 */
	private boolean failureReported = false;
	/**
	 * Expects activeDraft.draft_info to be non-null; uploads the cover, then the picture list,
	 * then scenic pictures, then schedule-time pictures.
	 */
	public void publish(ActiveDraft activeDraft, ActivePublishListener listener){
		this.activeDraft = activeDraft;
		this.pubActive = activeDraft.draft_info;
		this.listener = listener;
		// Counters are reset so progress and the completion check start fresh for each publish.
		uploadLength = 0;
		haveUploadLength = 0;
		if(!TextUtils.isEmpty(pubActive.acpu) && !pubActive.acpu.startsWith("http")){
			uploadFile(new File(pubActive.acpu));
		}
		if(!TextUtils.isEmpty(pubActive.pic_urls)){
			// Example: "/sd/a.jpg,/sd/b.jpg" gives slots 0 and 1; if slot 1 finishes first,
			// pic_urls is rejoined with slot 1 as a URL and slot 0 still local until its own
			// upload ends.
			uploadPics = Arrays.asList(pubActive.pic_urls.split(","));
			for (int i = 0 ; i < uploadPics.size(); i++) {
				String url = uploadPics.get(i);
				if(!TextUtils.isEmpty(url) && !url.startsWith("http"))
				uploadFile(new File(url), i);
			}
		}
		if(pubActive.scenic_info != null)
		for (int i = 0; i < pubActive.scenic_info.size(); i++) {
			ActiveScenic scenic = pubActive.scenic_info.get(i);
			if(!TextUtils.isEmpty(scenic.pic_url) && !scenic.pic_url.startsWith("http")){
				uploadFile(scenic);
			}
		}
		if(pubActive.schedule_info != null)
		for (int i = 0; i < pubActive.schedule_info.size(); i++) {
			ActiveScheduleDay day = pubActive.schedule_info.get(i);
			// Each schedule day is expected to have a non-null duration_info list.
			for (int j = 0; j < day.duration_info.size(); j++) {
				ActiveScheduleTime time = day.duration_info.get(j);
				if(!TextUtils.isEmpty(time.pic_url) && !time.pic_url.startsWith("http")){
					uploadFile(time);
				}
			}
		}
		// Example: three local images give maxStep 4, so completions report 0.25, 0.5 and 0.75,
		// and a successful post reports 1.
		maxStep = uploadLength + 1;
		// With nothing to upload the draft is posted at once, and no progress is reported before
		// the post.
		if(uploadLength == 0)
			addActive();
	}
	
	
	/**
	 * Uploads the cover image and stores the resulting URL in acpu.
	 */
	private void uploadFile(final File uploadFile) {
		final UploadTokenGetHelper uploadTokenGetHelper = new UploadTokenGetHelper(mActivity);
		uploadTokenGetHelper.getUploadToken(uploadFile, loginUser.tk, new UploadTokenGetListener() {
			
			@Override
			public void onGetToken(String token, String file_name, final String uploadurl, int type) {
				// A null token sets the shared cancel flag, which the put below reads through its
				// cancellation signal.
				if(token == null)
					isCancelled = true;
				// When the token helper reports type 1, no upload is made and the URL it returned
				// is used directly.
				if(type == 1){
					doSuccess(uploadurl);
					return;
				}
				UploadManager uploadManager = new UploadManager();
				uploadManager.put(uploadFile, file_name, token,
						new UpCompletionHandler() {

							@Override
							public void complete(String key,
									ResponseInfo info, JSONObject res) {
								// Only status 200 counts as success. Any other status reports
								// failure and shows a message once, and cancels the other uploads.
								// plusLenghth is then never reached, so the draft is not posted.
								if(info.statusCode == 200){
									doSuccess(uploadurl);
								}else if(!failureReported){
									failureReported = true;
									listener.onPublishResult(pubActive, false);
									AppUtils.showMsgCenter(mActivity, "图片上传失败");
									isCancelled = true;
								}
							}

						} , new UploadOptions(null, null, false, null, new UpCancellationSignal() {
							
							@Override
							public boolean isCancelled() {
								return ActiveDraftHelper.this.isCancelled;
							}
						}));
			}
			
			private void doSuccess(String uploadurl){
				// Counting this completion may trigger the post, so the URL must be stored first.
				pubActive.acpu = uploadurl;
				plusLenghth();
			}
		});
		// The counter is raised after getUploadToken returns, once per upload started.
		uploadLength ++;
	}
	
	/**
	 * Uploads one entry of the picture list; position is its index in uploadPics.
	 */
	private void uploadFile(final File uploadFile,final int position) {
		final UploadTokenGetHelper uploadTokenGetHelper = new UploadTokenGetHelper(mActivity);
		uploadTokenGetHelper.getUploadToken(uploadFile, loginUser.tk, new UploadTokenGetListener() {
			
			@Override
			public void onGetToken(String token, String file_name, final String uploadurl, int type) {
				if(token == null)
					isCancelled = true;
				if(type == 1){
					doSuccess(uploadurl);
					return;
				}
				UploadManager uploadManager = new UploadManager();
				uploadManager.put(uploadFile, file_name, token,
						new UpCompletionHandler() {

							@Override
							public void complete(String key,
									ResponseInfo info, JSONObject res) {
								// Same rule as the cover upload: only status 200 is a success, and
								// the first failure reports once and cancels the rest.
								if(info.statusCode == 200){
									doSuccess(uploadurl);
								}else if(!failureReported){
									failureReported = true;
									listener.onPublishResult(pubActive, false);
									AppUtils.showMsgCenter(mActivity, "图片上传失败");
									isCancelled = true;
								}
							}

						} , new UploadOptions(null, null, false, null, new UpCancellationSignal() {
							
							@Override
							public boolean isCancelled() {
								return ActiveDraftHelper.this.isCancelled;
							}
						}));
			}
			
			private void doSuccess(String uploadurl){
				// The full list is rejoined after every completion, so pic_urls always reflects
				// every slot finished so far.
				uploadPics.set(position, uploadurl);
				pubActive.pic_urls = TextUtils.join(",", uploadPics);
				plusLenghth();
			}
		});
		uploadLength ++;
	}
	/**
	 * Uploads a scenic picture and writes the URL back into that scenic entry.
	 */
	private void uploadFile(final ActiveScenic scenic) {
		final File uploadFile = new File(scenic.pic_url);
		UploadTokenGetHelper uploadTokenGetHelper = new UploadTokenGetHelper(mActivity);
		uploadTokenGetHelper.getUploadToken(uploadFile, loginUser.tk, new UploadTokenGetListener() {
			
			@Override
			public void onGetToken(String token, String file_name, final String uploadurl, int type) {
				if(token == null)
					isCancelled = true;
				if(type == 1){
					doSuccess(uploadurl);
					return;
				}
				UploadManager uploadManager = new UploadManager();
				uploadManager.put(uploadFile, file_name, token,
						new UpCompletionHandler() {

							@Override
							public void complete(String key,
									ResponseInfo info, JSONObject res) {
								if(info.statusCode == 200){
									doSuccess(uploadurl);
								}else if(!failureReported){
									failureReported = true;
									listener.onPublishResult(pubActive, false);
									AppUtils.showMsgCenter(mActivity, "图片上传失败");
									isCancelled = true;
								}
							}

						} , new UploadOptions(null, null, false, null, new UpCancellationSignal() {
							
							@Override
							public boolean isCancelled() {
								return ActiveDraftHelper.this.isCancelled;
							}
						}));
			}
			
			private void doSuccess(String uploadurl){
				scenic.pic_url = uploadurl;
				plusLenghth();
			}
		});
		uploadLength ++;
	}
	/**
	 * Uploads a schedule-time picture and writes the URL back into that time entry.
	 */
	private void uploadFile(final ActiveScheduleTime time) {
		final File uploadFile = new File(time.pic_url);
		UploadTokenGetHelper uploadTokenGetHelper = new UploadTokenGetHelper(mActivity);
		uploadTokenGetHelper.getUploadToken(uploadFile, loginUser.tk, new UploadTokenGetListener() {
			
			@Override
			public void onGetToken(String token, String file_name, final String uploadurl, int type) {
				if(token == null)
					isCancelled = true;
				if(type == 1){
					doSuccess(uploadurl);
					return;
				}
				UploadManager uploadManager = new UploadManager();
				uploadManager.put(uploadFile, file_name, token,
						new UpCompletionHandler() {

							@Override
							public void complete(String key,
									ResponseInfo info, JSONObject res) {
								if(info.statusCode == 200){
									doSuccess(uploadurl);
								}else if(!failureReported){
									failureReported = true;
									listener.onPublishResult(pubActive, false);
									AppUtils.showMsgCenter(mActivity, "图片上传失败");
									isCancelled = true;
								}
							}

						} , new UploadOptions(null, null, false, null, new UpCancellationSignal() {
							
							@Override
							public boolean isCancelled() {
								return ActiveDraftHelper.this.isCancelled;
							}
						}));
			}
			
			private void doSuccess(String uploadurl){
				time.pic_url = uploadurl;
				plusLenghth();
			}
		});
		uploadLength ++;
	}
	
	/**
	 * Synchronized on this helper so that completions arriving together increment and compare the
	 * counters one at a time.
	 */
	private synchronized void plusLenghth() {
		haveUploadLength ++;
		// Example: second of three uploads gives 2 / 4 = 0.5.
		listener.onPublishProgress(pubActive, haveUploadLength / (float)maxStep);
		// Equal counts mean every started upload has finished, so the draft is posted exactly at
		// this point.
		if(uploadLength == haveUploadLength)
			addActive();
	}
	
	/**
	 * Posts the draft; the background callback stores the returned draft_id and the UI callback
	 * reports the final result.
	 */
	private void addActive() {
		HttpHelper addHttpHelper = new HttpHelper(mActivity);
		addHttpHelper.post(Request.getRequset("/activity/add_draft"),
				new AbstractHttpListener() {
					@Override
					public void doInBackground(Request request, Response response) {
						// Any status at or above STATUS_SUCCESS counts as success here and in
						// doInUI.
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							activeDraft.draft_id = JSONUtil.getInt(response.jSON(),"draft_id");
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						int success = response.getSuccess();
						if (success >= Constants.STATUS_SUCCESS) {
							// Progress is brought to 1 before success is reported, covering the
							// post step that plusLenghth never counts.
							listener.onPublishProgress(pubActive, 1f);
							listener.onPublishResult(pubActive, true);
						} else {
							listener.onPublishResult(pubActive, false);
							AppUtils.showMsgCenter(mActivity, response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						TreeMap<String, Object> param = new TreeMap<String, Object>();
						// draft_id is sent only when positive, as it is after an earlier
						// successful post stored it.
						if(activeDraft.draft_id > 0){
							param.put("draft_id",activeDraft.draft_id);
						}
						param.put("acn", pubActive.acn);
						param.put("sub_title", pubActive.sub_title);
						param.put("acpu", pubActive.acpu);
						param.put("acts", pubActive.acts);
						param.put("acit", pubActive.acit);
						param.put("att", pubActive.att);
						param.put("accs", pubActive.accs);
						param.put("child_cost", pubActive.child_cost);
						param.put("child_des", pubActive.child_des);
						param.put("contact", pubActive.contact);
						param.put("acel", pubActive.acel);
						param.put("acst", pubActive.acst);
						param.put("acet", pubActive.acet);
						param.put("acert", pubActive.acert);
						param.put("pic_urls", pubActive.pic_urls);
						// The list sections are sent only when present, while the text fields are
						// always included.
						if(pubActive.line_info != null)
							param.put("line_info",pubActive.line_info);
						if(pubActive.scenic_info != null)
							param.put("scenic_info",pubActive.scenic_info);
						if(pubActive.schedule_info != null)
							param.put("schedule_info",pubActive.schedule_info);
						if(pubActive.cost_info != null)
							param.put("cost_info",pubActive.cost_info);
						if(pubActive.equip_info != null)
							param.put("equip_info",pubActive.equip_info);
						param.put("cancel_info",pubActive.cancel_info);
						param.put("other_info",pubActive.other_info);
						// need_approve and acpt are always sent as 1.
						param.put("need_approve",1);
						param.put("acli", loginUser.ui);
						if(activeDraft.arrange_info != null){
							param.put("arrange_info", activeDraft.arrange_info);
						}
						param.put("before_cancel_day", activeDraft.beforeCancelDay);
						param.put("acpt", 1);
						
						
						// The outer map carries only the login token and the draft fields
						// serialized to one JSON string by Gson.
						params.put("tk", loginUser.tk);
						params.put("draft_info", new Gson().toJson(param));
						return params;
					}
				});
	}

	/**
	 * Progress is a fraction from 0 to 1 of maxStep. The result is reported once on the first
	 * failure or once on a successful post.
	 */
	public interface ActivePublishListener{
		public void onPublishResult(Active pubActive, boolean isSuccess);
		public void onPublishProgress(Active activeDraft,float progress);
	}
}
