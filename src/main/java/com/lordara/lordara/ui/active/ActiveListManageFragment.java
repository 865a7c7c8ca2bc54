/*
 * Shows a paged list of the logged-in user's activities for one status code fixed when the
 * fragment is created, with pull-to-refresh and load-more. getInstance stores the status in the
 * arguments, onCreate reads it back, and onActivityCreated builds the views and starts the first
 * fetch. Every fetch goes through getActivities: its listener parses the response in
 * doInBackground, then in doInUI either replaces (direction 0) or extends (any other direction)
 * the adapter's list. ActiveAdapter draws each row and, based on the same status field, shows
 * buttons that open other screens, confirm and post a deletion, or post a freeze cancellation,
 * updating its own list on success.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveSet;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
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

public class ActiveListManageFragment extends BaseFragment{
	/**
	 * Set once in onCreate and never changed. It is sent as activity_status in every list request,
	 * and getView uses it to pick each row's label and buttons, so one instance serves a single
	 * status.
	 */
	private int status;//活动管理的各种状态

	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private ActiveAdapter mAdapter;

	/**
	 * The status travels in the arguments Bundle under the key "status", which is the key onCreate
	 * reads back.
	 */
	public static ActiveListManageFragment getInstance(int status) {
		ActiveListManageFragment fragment = new ActiveListManageFragment();
		Bundle b = new Bundle();
		b.putInt("status", status);
		fragment.setArguments(b);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires creation through getInstance, because the arguments Bundle is read here without
		// a null check.
		status = getArguments().getInt("status");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout must contain R.id.pull_frame, which initView looks up; attachToRoot
		// is false, so the view is not added to container here.
		return inflater.inflate(R.layout.pull_list, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initView has to run before the fetch, because doInUI uses mAdapter, mListView and
		// mPullFrame. The first load uses POLICY_ON_NET_ERROR, unlike pull-to-refresh
		// (POLICY_NET_ONLY) and load-more (POLICY_NOCACHE).
		initView();
		showLoading();
		getActivities(0,0, CachePolicy.POLICY_ON_NET_ERROR);
	}

	protected void initView() {
		mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);

		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);

		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Re-enables load-more before reloading, since an earlier page may have called
				// doneNoData. Direction 0 with id 0 asks for the first page again.
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_NET_ONLY);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// A refresh may start only when the list content can be pulled down, using the
				// pull-to-refresh library's default check.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});

		mListView.setOnMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The last loaded row's id is the paging cursor: direction 1 makes getParams add
				// it as activity_id. getLastId reads element getCount()-1, so this expects at
				// least one row to be loaded.
				getActivities(1, mAdapter.getLastId(),CachePolicy.POLICY_NOCACHE);
			}
		});

		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		
		// Starts empty; the first successful direction-0 response replaces mAdapter.list entirely.
		mAdapter = new ActiveAdapter(mActivity, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Passing the row's Active through putExtra compiles only if Active is
				// Serializable or Parcelable.
				Active active=(Active) parent.getItemAtPosition(position);
				Intent intent=new Intent(mActivity,ActiveInfoActivity.class);
				intent.putExtra("active", active);
				mActivity.startActivity(intent);
			}
		});
	}

	/**
	 * 获取活动
	 * 
	 * @param direction 0为刷新，其他为加载更多
	 */
	private void getActivities(final int direction,final int activeId,CachePolicy cache) {
		// Each call posts to /activity/list_my_activity. doInBackground hands its result to doInUI
		// through the anonymous listener's list and listSize fields, so each call gets its own
		// copies.
		new HttpHelper(mActivity).post(
				Request.getRequset("/activity/list_my_activity"), cache,
				new AbstractHttpListener() {
					List<Active> list;
					int listSize;
					
					public void doInBackground(Request request,Response response) {
						super.doInBackground(request, response);
						
						// Parses only when the code is at least STATUS_SUCCESS. On failure list
						// stays null, and doInUI's error branch, which applies the same test,
						// never reads it.
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							list = response.listFrom(Active.class,"activity_array");
							// A missing activity_array becomes an empty list, so doInUI can assign
							// or addAll without null checks; a listSize of 0 then ends paging.
							if (list == null) {
								list = new ArrayList<Active>();
							}
							listSize=list.size();
						}
					}
					public void doInUI(Request request, Response response) {
						// This local hides the fragment's status field: here it is the response
						// code, not the activity filter.
						int status=response.getSuccess();
						if (status >= Constants.STATUS_SUCCESS) {
							if (direction == 0) {
								// A refresh drops earlier pages. For example, if 40 rows were
								// shown and the new first page returns 20, the adapter now holds
								// 20.
								mAdapter.list = list;

								if (mAdapter.getCount() == 0) {
									showEmpty();
								} else {
									hideLoading();
								}

								mListView.setDoMoreEnable(true);
								mPullFrame.refreshComplete();
							} else {
								// Load-more appends after the existing rows, so the next getLastId
								// returns this page's final id.
								mAdapter.list.addAll(list);
							}
							//status为2或本页为空时没有更多数据
							if (status==Constants.STATUS_NO_DATA||listSize==0) {
								mListView.doneNoData();
							} else {
								mListView.doneMore();
							}
							// Needed on both paths, since each changes the list the adapter reads.
							mAdapter.notifyDataSetChanged();
						} else {
							AppUtils.showMsgCenter(mActivity, response.getMsg());

							if (direction == 0) {
								mPullFrame.refreshComplete();

								// After a failed refresh, the error view appears only when no rows
								// are shown; any rows already loaded stay visible.
								if (mAdapter.getCount() == 0) {
									showError();
								}
							} else {
								// A failed load-more only marks the list footer and leaves the
								// rows unchanged.
								mListView.doneError();
							}
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> map = new TreeMap<String, Object>();
						map.put("tk", loginUser.tk);
						map.put("activity_status", status);
						map.put("direction", direction);

						// activity_id is sent only when loading more; refresh calls pass 0, which
						// is not added to the request.
						if (direction != 0) {
							map.put("activity_id", activeId);
						}
						return map;
					}
				});
	}

	@Override
	protected View getLoadingTargetView() {
		// Hands BaseFragment the pull frame as the view its loading, empty and error states
		// target.
		return mPullFrame;
	}

	public void showError() {
		// Retry repeats the first load from onActivityCreated and re-enables load-more first.
		super.showError(new View.OnClickListener() {
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	public void showEmpty() {
		// Same retry path as showError, so an empty result can be reloaded from the empty view.
		super.showEmpty(new View.OnClickListener() {
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	class ActiveAdapter extends SimpleBaseAdapter<Active> {
		/**
		 * SimpleDateFormat is not thread-safe. It is shared here, but only getView uses it, and
		 * that runs on the UI thread.
		 */
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		
		private LayoutInflater inflater;

		private int imageWidth;
		private int imageHeight;
		public ActiveAdapter(Activity context, List<Active> list) {
			super(context, list);
			inflater = LayoutInflater.from(context);
			imageWidth=AppUtils.getScreenWidth();
			// Three quarters of the screen width: a 1080 px wide screen gives 810.
			imageHeight=imageWidth*3/4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Active active=list.get(position);
			ViewHolder holder=null;
			// A recycled view with no tag is inflated again, so only views created here are reused
			// together with their holder.
			if (convertView == null || convertView.getTag()==null) {
				convertView = inflater.inflate(R.layout.item_active_list_manage, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.dayText = (TextView)convertView.findViewById(R.id.day_text);
				holder.numText = (TextView)convertView.findViewById(R.id.num_text);
				holder.activeImage = (ImageView)convertView.findViewById(R.id.active_image);
				
				holder.userHeadImage=(ImageView)convertView.findViewById(R.id.userhead_image);
				holder.activeTitleText =(TextView) convertView.findViewById(R.id.active_title_text);
				holder.moneyText =(TextView) convertView.findViewById(R.id.active_money_text);
				holder.usernameText =(TextView) convertView.findViewById(R.id.username_text);
				holder.timeText =(TextView) convertView.findViewById(R.id.active_time_text);
				
				holder.greenButton1 = (TextView) convertView.findViewById(R.id.green_button1);
				holder.greenButton2 = (TextView) convertView.findViewById(R.id.green_button2);
				holder.brownButton = (TextView) convertView.findViewById(R.id.brown_button);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ImageCacheUtil.bindImage(mActivity, holder.activeImage, active.acpu, "auto");
			ImageCacheUtil.bindImage(mActivity, holder.userHeadImage, active.acliu, "auto");
			holder.activeTitleText.setText(active.acn);
			holder.usernameText.setText("领队："+active.acln);
			holder.moneyText.setText("￥"+active.accs);
			// acst and acet go to Date(long) as epoch milliseconds and appear as yyyy/MM/dd joined
			// by a dash.
			String dayString=sdf.format(new Date(active.acst))+"—"+sdf.format(new Date(active.acet));
			holder.timeText.setText(dayString);
			holder.numText.setText(active.acel+"/"+active.enroll_num);
			
			//显示还有多少 
			if (status==1) {
				holder.dayText.setVisibility(View.VISIBLE);
				// Only the first set_info entry drives the countdown; when set_info is null the
				// label is hidden.
				if (active.set_info!=null) {
					ActiveSet as=active.set_info.get(0);
					holder.dayText.setText("距出发 "+TimeUtil.daysOfTwo(new Date(as.time), new Date())+" 天");
				} else {
					holder.dayText.setVisibility(View.GONE);
				}
			}else if(status == 2
					|| status==4
					|| status==5
					|| status==6
					|| status==7) {
				// Statuses 2 and 4 to 7 never show the day label. A status outside 1 to 7 leaves
				// the visibility the recycled view already had.
				holder.dayText.setVisibility(View.GONE);
			}else if (status==3) {
				holder.dayText.setVisibility(View.VISIBLE);
				// This countdown is computed from acert rather than from set_info.
				holder.dayText.setText("距发布 "+TimeUtil.daysOfTwo(new Date(active.acert), new Date())+" 天");
			}
			
			
			//绿色按钮，棕色按钮 根据状态的不同显示--------------------------------------
			switch (status) {			
			// Each case sets the visibility of all three buttons, so a recycled row never keeps
			// the layout another status gave it.
			case 1:
				holder.greenButton1.setVisibility(View.VISIBLE);
				holder.greenButton2.setVisibility(View.VISIBLE);
				holder.brownButton.setVisibility(View.VISIBLE);
				
				holder.greenButton1.setText("活动审核："+active.wait_approve_num);
				holder.greenButton2.setText("退款审核："+active.wait_refund_num);
				holder.brownButton.setText("申请取消活动");

				holder.brownButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(mActivity,ActiveCancelActivity.class);
						intent.putExtra("active", active);
						// Launched through the fragment's startActivity, while the other buttons
						// call mActivity.startActivity; each passes the row's Active.
						startActivity(intent);
					}
				});
				break;
			case 2:
				holder.greenButton1.setVisibility(View.GONE);
				holder.greenButton2.setVisibility(View.VISIBLE);
				holder.brownButton.setVisibility(View.GONE);
				holder.greenButton2.setText("退款审核："+active.wait_refund_num);
				break;
			case 3:
				holder.greenButton1.setVisibility(View.GONE);
				holder.greenButton2.setVisibility(View.VISIBLE);
				holder.brownButton.setVisibility(View.VISIBLE);
				holder.greenButton2.setText("删除活动");
				holder.brownButton.setText("编辑活动");

				holder.greenButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletion goes through a confirmation dialog rather than posting right
						// away.
						showDelDialog(active);
					}
				});
				holder.brownButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(mActivity,AddActiveActivity.class);
						intent.putExtra("active", active);
						mActivity.startActivity(intent);
					}
				});
				break;
			case 4:
				holder.greenButton1.setVisibility(View.GONE);
				holder.greenButton2.setVisibility(View.VISIBLE);
				holder.brownButton.setVisibility(View.GONE);
				holder.greenButton2.setText("退款审核："+active.wait_refund_num);
				break;
			case 5:
				holder.greenButton1.setVisibility(View.GONE);
				holder.greenButton2.setVisibility(View.VISIBLE);
				holder.brownButton.setVisibility(View.GONE);
				holder.greenButton2.setText("退款审核："+active.wait_refund_num);
				break;
			case 6:
				holder.greenButton1.setVisibility(View.GONE);
				holder.greenButton2.setVisibility(View.GONE);
				holder.brownButton.setVisibility(View.GONE);
				break;
			case 7:
				holder.greenButton1.setVisibility(View.GONE);
				holder.greenButton2.setVisibility(View.GONE);
				holder.brownButton.setVisibility(View.VISIBLE);
				holder.brownButton.setText("取消冻结");
				holder.brownButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						freezeCancel(active);
					}
				});
				break;
			}
			
			return convertView;
		}
		/**
		 * Returns aci of the final row. The list must not be empty, because getCount()-1 is -1
		 * then.
		 */
		public int getLastId() {
			Active active = list.get(getCount() - 1);
			return active.aci;
		}

		final class ViewHolder {
			public ImageView activeImage;
			public TextView dayText;
			public TextView numText;
			
			public ImageView userHeadImage;
			public TextView activeTitleText;
			public TextView usernameText;
			public TextView timeText;
			public TextView moneyText;
			
			public TextView greenButton1;
			public TextView greenButton2;
			public TextView brownButton;
		}
		/**
		 * 显示删除确认dialog
		 * @param active
		 */
		protected void showDelDialog(final Active active) {
			// No title is shown. Only BUTTON_POSITIVE triggers the deletion; any other button code
			// does nothing.
			DialogImpl.getInstance().showDialog(mActivity,null, "确定删除活动", new DialogCallBack(){
				@Override
				public void onClick(int what) {
					switch (what) {
					case DialogInterface.BUTTON_POSITIVE:
						delActive(active);
						break;

					default:
						break;
					}
				}
			});
		}

		/**
		 * 删除，可以删除自己的活动
		 */
		private void delActive(final Active active) {
			// Unlike getActivities, this post passes a text string in place of a cache policy.
			new HttpHelper(mActivity).post(Request.getRequset("/activity/del"), "删除中...",  new AbstractHttpListener() {
						@Override
						public void doInUI(Request request, Response response) {
							// Success here means exactly STATUS_SUCCESS, unlike the >= test in the
							// list fetch. The row is removed by List.remove(Object), which matches
							// by equals.
							if (response.getSuccess() == Constants.STATUS_SUCCESS) {
								list.remove(active);
								notifyDataSetChanged();
							}else {
								AppUtils.showMsgCenter(mActivity, response.getMsg());
							}
						}

						@Override
						public TreeMap<String, Object> getParams(Request request) {
							TreeMap<String, Object> map = new TreeMap<String, Object>();
							map.put("tk", loginUser.tk);
							map.put("activity_id", active.aci);
							return map;
						}
					});

		}
		

		/**
		 * 取消冻结
		 */
		private void freezeCancel(final Active active) {
			new HttpHelper(mActivity).post(Request.getRequset("/activity/freeze_cancel"), "提交中...",
					new AbstractHttpListener() {
						@Override
						public void doInUI(Request request, Response response) {
							if (response.getSuccess() == Constants.STATUS_SUCCESS) {
								// This replaces the row's status with activity_status from the
								// response. getView picks buttons from the fragment-level status,
								// not active.status, so this change alone does not alter the row's
								// buttons.
								active.status=JSONUtil.getInt(response.jSON(), "activity_status");
								notifyDataSetChanged();
							}else {
								AppUtils.showMsgCenter(mActivity, response.getMsg());
							}
						}

						@Override
						public TreeMap<String, Object> getParams(Request request) {
							TreeMap<String, Object> map = new TreeMap<String, Object>();
							map.put("tk", loginUser.tk);
							map.put("activity_id", active.aci);
							return map;
						}
					});

		}
	}
}
