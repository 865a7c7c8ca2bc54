/*
 * Lists the user's activity drafts, merging drafts kept in the local cache with drafts fetched
 * from the server. The response is parsed in the background and then handed to the adapter, whose
 * setList puts the cached drafts first. draftList and the adapter's list are both edited when a
 * draft is changed, synced or deleted, and each edit of draftList is followed by saving it back to
 * the cache. Tapping a row opens the editor for a result, long-pressing offers deletion, and rows
 * not yet synced carry a button that publishes the draft and shows upload progress.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.ActiveDraftHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class ActiveDraftActivity extends BaseBackTextActivity {
	private LoadMoreListView mListView;
	private ActiveAdapter mAdapter;
	private PullMoreListFrame mPullFrame;
	/**
	 * Drafts held in the local cache, loaded once in initView and written back to the cache after
	 * each change made here.
	 */
	private List<ActiveDraft> draftList;
	/**
	 * Adapter index of the row opened for editing, or -1 when none; onActivityResult uses it to
	 * drop the old copy of the edited draft.
	 */
	private int editPosition = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);
		initView();
		initListener();
		// The loading view covers mPullFrame, as returned by getLoadingTargetView.
		showLoading();
		// The first load may fall back to a cached response when the network fails, while
		// pull-to-refresh below asks the network only.
		getActivities(CachePolicy.POLICY_ON_NET_ERROR);
	}
	private void initView(){
		initBackView();
		titleText.setText("我的草稿");
		rightButton.setVisibility(View.GONE);
		mPullFrame = (PullMoreListFrame)findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				getActivities(CachePolicy.POLICY_NET_ONLY);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		// Must be loaded before the first response arrives, since setList prepends this list to
		// the server rows.
		draftList = ACacheUtil.getInstance().getActiveDraftList();
		// Starts with no list; the first successful response supplies the rows through setList.
		mAdapter = new ActiveAdapter(ActiveDraftActivity.this, null);
		mListView.setAdapter(mAdapter);
	}
	
	private void initListener(){
	}

	private void getActivities(CachePolicy cachePolicy) {
		new HttpHelper(this).post(Request.getRequset("/activity/list_my_draft"), cachePolicy,new AbstractHttpListener() {
			int listSize;
			List<ActiveDraft> list;

			@Override
			public void doInBackground(Request request, Response response) {
				super.doInBackground(request, response);
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					// Server drafts come from the "draft_array" field; a null result becomes an
					// empty list, so listSize is 0 and setList still gets a list to prepend to.
					list = response.listFrom(ActiveDraft.class,"draft_array");
					if (list == null)
						list = new ArrayList<ActiveDraft>();
					listSize = list.size();
				}
			}

			@Override
			public void doInUI(Request request, Response response) {
				int success = response.getSuccess();
				if (success >= Constants.STATUS_SUCCESS) {
					// setList adds the cached drafts in front of the server list, so the row count
					// can exceed listSize: an empty server reply with two cached drafts still
					// shows two rows and no empty view.
					mAdapter.setList(list);
					if (mAdapter.getCount() == 0)
						showEmpty();
					else
						hideLoading();
					mPullFrame.refreshComplete();
					// The footer state follows the server part only: doneMore when the server
					// returned rows and the status is not STATUS_NO_DATA, doneNoData otherwise.
					if (success != Constants.STATUS_NO_DATA && listSize != 0)
						mListView.doneMore();
					else
						mListView.doneNoData();
					mAdapter.notifyDataSetChanged();
				} else {
					AppUtils.showMsgCenter(ActiveDraftActivity.this, response.getMsg());
					mPullFrame.refreshComplete();
					// On failure the rows already shown stay; the error view replaces them only
					// when there are none.
					if (mAdapter.getCount() == 0)
						showError();
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> paramsMap = new TreeMap<String, Object>();
				paramsMap.put("tk",  loginUser.tk);
				return paramsMap;
			}
		});
	}


	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}

	public void showError() {
		super.showError(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				getActivities(CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				getActivities(CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_EDIT_ACTIVE_DRAFT:
				if(data != null){
					ActiveDraft activeDraft = data.getParcelableExtra("activeDraft");
					// Clearing draft_id marks the edited draft as local, so a later delete in
					// delDraft only removes it from the lists and the cache without calling the
					// server.
					activeDraft.draft_id = 0;
					// The bounds check covers an editPosition still at -1 or out of range; the row
					// removed from the adapter list is also removed from draftList when it is
					// there.
					if (editPosition >= 0 && editPosition < mAdapter.list.size()) {
						draftList.remove(mAdapter.list.remove(editPosition));
					}
					editPosition = -1;
					// The edited draft goes to the top of both lists and the cache is saved,
					// matching the order setList produces.
					mAdapter.list.add(0, activeDraft);
					draftList.add(0, activeDraft);
					ACacheUtil.getInstance().saveActiveDraftList(draftList);
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}

	}
	/**
	 * Adapter over the mixed local and server drafts; its row actions for syncing and deleting
	 * edit draftList and the cache as well as its own list.
	 */
	class ActiveAdapter extends SimpleBaseAdapter<ActiveDraft> {
		private LayoutInflater inflater;
		private int imageWidth;
		private int imageHeight;
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault());
		public ActiveAdapter(Activity context, List<ActiveDraft> list) {
			super(context,list);
			inflater = LayoutInflater.from(context);
			imageWidth = AppUtils.getScreenWidth();
			imageHeight = imageWidth * 3 / 4;
			
		}

		// Locally saved drafts are shown ahead of the ones from the server.
		public void setList(List<ActiveDraft> list) {
			// Mutates the passed list: server rows [S1, S2] with cached drafts [L1] become [L1,
			// S1, S2].
			list.addAll(0, draftList);
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public View getView( int position,  View convertView, final ViewGroup parent) {
			final ActiveDraft activeDraft = list.get(position);
			final Active active = activeDraft.draft_info;
			final ViewHolder holder;
			// Rows are recycled through the ViewHolder tag; a view without a tag is inflated
			// afresh.
			if(convertView != null && convertView.getTag() != null){
				holder = (ViewHolder) convertView.getTag();
			}else{
				convertView = inflater.inflate(R.layout.item_active_draft, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.lineTitleText = (TextView) convertView.findViewById(R.id.line_title_text);
				holder.lineDayText = (TextView) convertView.findViewById(R.id.line_day_text);
				holder.activeImage = (ImageView) convertView.findViewById(R.id.active_image);
				holder.userHeadImage = (ImageView)convertView.findViewById(R.id.userhead_image);
				holder.activeTitleText = (TextView) convertView.findViewById(R.id.active_title_text);
				holder.moneyText = (TextView) convertView.findViewById(R.id.active_money_text);
				holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.active_time_text);
				holder.greenButton = (TextView) convertView.findViewById(R.id.green_button);
				holder.createTimeText = (TextView) convertView.findViewById(R.id.create_time_text);
				holder.progressText = (TextView) convertView.findViewById(R.id.progress_text);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				holder.progressView =  convertView.findViewById(R.id.progress_view);
				holder.buttonView =  convertView.findViewById(R.id.button_view);
			}
			{
				ImageCacheUtil.bindImage(mActivity, holder.activeImage ,active.acpu,"auto");
				ImageCacheUtil.bindImage(mActivity, holder.userHeadImage ,active.acliu,"auto");
				holder.activeTitleText.setText(active.acn);
				holder.usernameText.setText("领队："+ active.acln);
				holder.moneyText.setText("￥"+active.accs);
				// acst and acet are read as epoch milliseconds and shown as
				// "yyyy/MM/dd—yyyy/MM/dd" in the default locale.
				String dayString = sdf.format(new Date(active.acst)) + "—" + sdf.format(new Date(active.acet));
				holder.timeText.setText(dayString);
				if(active.line_info!=null){
					holder.lineDayText.setText(active.line_info.schedule + "日活动");
					holder.lineTitleText.setText(active.line_info.title);
				}else{
					holder.lineDayText.setText("");
					holder.lineTitleText.setText("");
				}
				// Status 0 shows a disabled grey button labelled as synced, 1 an enabled button
				// that syncs to the PC side, and 2 the progress bar in place of the button; any
				// other value leaves the recycled view as it was.
				if(activeDraft.status == 0){
					holder.buttonView.setVisibility(View.VISIBLE);
					holder.progressView.setVisibility(View.GONE);
					holder.greenButton.setBackgroundResource(R.color.greylight);
					holder.greenButton.setEnabled(false);
					holder.greenButton.setText("已同步");
				}else if(activeDraft.status == 1){
					holder.buttonView.setVisibility(View.VISIBLE);
					holder.progressView.setVisibility(View.GONE);
					holder.greenButton.setBackgroundResource(R.drawable.green_btn);
					holder.greenButton.setEnabled(true);
					holder.greenButton.setText("同步至PC端");
					// The listener captures this row's draft and holder, so it is set again on
					// every bind of a recycled view.
					holder.greenButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							syncDraft(activeDraft,holder);
						}
					});
				}else if(activeDraft.status == 2){
					holder.buttonView.setVisibility(View.GONE);
					holder.progressView.setVisibility(View.VISIBLE);
					holder.progressBar.setProgress(activeDraft.progress);
					holder.progressText.setText(activeDraft.progress+"%");
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActiveDraftActivity.this, AddActiveActivity.class);
						intent.putExtra("activeDraft", activeDraft);
						// The index is looked up at click time rather than taken from position, so
						// it matches the list as it is when the editor opens.
						editPosition = list.indexOf(activeDraft);
						startActivityForResult(intent, Constants.CODE_EDIT_ACTIVE_DRAFT);
					}
				});
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String[] items = new String[] { "删除草稿" };
						DialogImpl.getInstance().showItemDialog(mActivity, null, items, new DialogCallBack() {
							@Override
							public void onClick(int index) {
								// The dialog has a single item, so whichever index is chosen
								// deletes the draft.
								delDraft(activeDraft);
							}
						});
						// Returning true consumes the long press so the row's click does not also
						// open the editor.
						return true;
					}
				});
			}
			return convertView;
		}
		private void syncDraft(final ActiveDraft activeDraft,final ViewHolder holder){
			// Status 2 is set first so that redraws during the upload keep the progress view
			// instead of the button.
			activeDraft.status = 2;
			holder.progressText.setText("0%");
			holder.buttonView.setVisibility(View.GONE);
			holder.progressView.setVisibility(View.VISIBLE);
			new ActiveDraftHelper(ActiveDraftActivity.this, loginUser).publish(activeDraft,new ActiveDraftHelper.ActivePublishListener() {
				@Override
				public void onPublishResult(Active active, boolean suc) {
					if(suc){
						// On success the draft is marked synced, dropped from the local draft
						// cache and moved to the top of the adapter list; on failure it returns to
						// status 1 so the sync button comes back.
						activeDraft.status = 0;
						draftList.remove(activeDraft);
						list.remove(activeDraft);
						list.add(0, activeDraft);
						ACacheUtil.getInstance().saveActiveDraftList(draftList);
						notifyDataSetChanged();
					}else{
						activeDraft.status = 1;
						notifyDataSetChanged();
					}
				}

				@Override
				public void onPublishProgress(Active active, float progress) {
					// Progress arrives as a fraction and is stored as a truncated whole percent,
					// so 0.456 gives 45; each update redraws the list.
					activeDraft.progress  = (int) (progress *100);
					notifyDataSetChanged();
				}
			});
			
		}
		private void delDraft(final ActiveDraft draft){
			// A draft_id of 0 or less marks a draft that exists only locally; it is removed from
			// both lists and the cache with no request.
			if(draft.draft_id <= 0){
				mAdapter.list.remove(draft);
				draftList.remove(draft);
				ACacheUtil.getInstance().saveActiveDraftList(draftList);
				mAdapter.notifyDataSetChanged();
				return;
			}
			// Server drafts are deleted by draft_id behind a progress dialog, and the row is
			// removed only after a success response.
			new HttpHelper(mActivity).post(Request.getRequset("/activity/del_draft"), "提交中...", new AbstractHttpListener() {
				@Override
				public void doInUI( Request request,  Response response) {
					if(response.getSuccess()>=Constants.STATUS_SUCCESS){
						mAdapter.list.remove(draft);
						mAdapter.notifyDataSetChanged();
					}else{
						AppUtils.showMsgCenter(ActiveDraftActivity.this, response.getMsg());
					}
				}

				@Override
				public TreeMap<String, Object> getParams( Request request) {
					TreeMap<String, Object> paramsMap = new TreeMap<String, Object>();
					paramsMap.put("tk", loginUser.tk);
					paramsMap.put("draft_id", draft.draft_id);
					return paramsMap;
				}
			});
		}
		final class ViewHolder {
			ProgressBar progressBar;
			TextView progressText;
			TextView lineDayText;
			TextView lineTitleText;
			TextView activeTitleText;
			ImageView activeImage;
			TextView usernameText;
			ImageView userHeadImage;
			TextView moneyText;
			TextView createTimeText;
			TextView timeText;
			TextView greenButton;
			View buttonView;
			View progressView;
		}
		/**
		 * Reads the draft_id of the last row, so the list must hold at least one row.
		 */
		public int getLastId() {
			ActiveDraft draft = list.get(getCount() - 1);
			return draft.draft_id;
		}
	}
}
