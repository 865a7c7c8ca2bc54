/*
 * Shows the messages of one Hyphenate chat conversation, named by the "to" intent extra, as a
 * newest-first list of notices. onCreate registers on EventBus and calls startLoadData, which
 * builds the list and starts loadData. loadData reads messages on a one-off worker thread, sorts
 * them and posts them to MyHandler, which creates or extends NoticeAdapter on the UI thread. Bus
 * events either insert a single incoming message at the top or drop the adapter and reload
 * everything. doFinish marks the conversation read and notifies other screens before closing, and
 * NoticeAdapter turns each message's "mt" attribute into row text, an avatar and a click target.
 */
package com.lordara.lordara.ui.msg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.ChatCacheUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.PushHelper;
import com.lordara.lordara.helper.link.Link;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Notice;
import com.lordara.lordara.ui.active.OrderApproveActivity;
import com.lordara.lordara.ui.active.OrderInfoActivity;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.feed.FeedInfoActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;
import com.lordara.lordara.view.list.StatusView;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NoticeActivity extends BaseBackTextActivity {

	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private NoticeAdapter mAdapter;
	/**
	 * to is the conversation id taken from the intent; loadData, doFinish and addNotice's filter
	 * all depend on it.
	 */
	private String to, name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration is paired with the unregister in onDestroy, so bus events stop reaching the
		// activity once it is destroyed.
		EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);
		to = getIntent().getStringExtra("to");
		name = getIntent().getStringExtra("name");
		setContentView(R.layout.activity_pull_list);
		startLoadData();
	}
	
	public void startLoadData() {
		initView();
		showLoading();
		// Called from onCreate on the UI thread, so runOnUiThread runs loadData at once, and the
		// MyHandler it creates is bound to the main looper.
		runOnUiThread(new Runnable() { public void run() { loadData(); } });
	}

	private void loadData() {
		final MyHandler handler = new MyHandler();
		// Read on the calling thread before the worker starts; rows are newest first, so the last
		// row is the oldest shown message and paging continues from it. A null id (no adapter or
		// no rows) means a first full load.
		final String lastMsgId = (mAdapter!=null && mAdapter.getCount()>0) ? mAdapter.getLastMsgId() : null;
		// A new single-thread pool is made per call; shutdown below lets the queued task finish
		// and then lets the thread end.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.execute(new Runnable() {
			@Override
			public void run() {
				EMConversation conversation = EMClient.getInstance().chatManager().getConversation(to);
				ArrayList<EMMessage> list = new ArrayList<EMMessage>();
				List<EMMessage> dbList;
				if (lastMsgId != null) {
					// Paging: fetches up to 20 older messages from the local database, starting
					// after the oldest one already shown.
					dbList = conversation.loadMoreMsgFromDB(lastMsgId, 20);
				} else {
					dbList = conversation.getAllMessages();
				}
				// Copied into an ArrayList because Bundle.putParcelableArrayList needs that type,
				// and sorting a copy leaves the conversation's own list untouched.
				list.addAll(dbList);
				// newest messages first
				Collections.sort(list, new Comparator<EMMessage>() {
					@Override
					public int compare(EMMessage lhs, EMMessage rhs) {
						// Newer messages get -1, so they sort first. Equal timestamps return 0.
						return lhs.getMsgTime() > rhs.getMsgTime() ? -1 : (lhs.getMsgTime() < rhs.getMsgTime() ? 1 : 0);
					}
				});
				Bundle data = new Bundle();  
				data.putParcelableArrayList("messages", list);  
				Message message = new Message();
				message.setData(data);
				message.what = 1;
				// MyHandler ignores what and reads only the "messages" entry, delivering the
				// sorted page on the main thread.
				handler.sendMessage(message);
			}
		});
		pool.shutdown();
	}
	
	private void initView() {
		initBackView();
		
		titleText.setText("系统消息");

		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		
		// Pull-to-refresh is off and checkCanDoRefresh always returns false, so the gesture never
		// refreshes; new data arrives only through the footer's load-more, retries and bus events.
		mPullFrame.setPullToRefresh(false);
		mPullFrame.setKeepHeaderWhenRefresh(true);
		mPullFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return false;
			}
		});
		
		mListView.setDoMoreEnable(true);
		// Scrolling to the footer calls loadData, which sees a non-null last id and pages back by
		// 20.
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadData();
			}
		});
		
		((StatusView)mListView.getMoreView()).setStatusStrings("网络错误", "没有更多通知", "正在加载...");
		
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long arg3) {
				DialogImpl.getInstance().showDialog(NoticeActivity.this, null, "删除消息",new DialogCallBack() { 
					@Override
					public void onClick(int what) {
						switch (what) {
						case DialogInterface.BUTTON_POSITIVE:
							Notice item = (Notice) parent.getItemAtPosition(position);
							ChatCacheUtil.getInstance().delNotice(item);
							mAdapter.list.remove(position);
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				});
				return false;
			}
		});

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFinish();
			}
		});
	}


	/**
	 * Guards against a reload before initView has built the list.
	 */
	public void refreshNotice() {
		if (mListView!=null) {
			loadData();
		}
	}

	/**
	 * With no adapter yet, any incoming message starts a one-row adapter; once an adapter exists,
	 * messages from other conversations are ignored, e.g. to "admin" with a message from "bob"
	 * changes nothing.
	 */
	public void addNotice(EMMessage message) {
		if (mAdapter==null) {
			List<EMMessage> list = new ArrayList<EMMessage>();
			list.add(message);
			mAdapter = new NoticeAdapter(this, list);
			mListView.setAdapter(mAdapter);
		} else if (TextUtils.equals(to, message.getUserName())) {
			// Once an adapter exists, a new message of this conversation is inserted at the top,
			// since rows are sorted newest first.
			mAdapter.list.add(0, message);
			mAdapter.notifyDataSetChanged();
		}
		hideLoading();
	}

	
	/**
	 * Type 1 inserts one new message; type 3 drops the adapter first so lastMsgId is null and
	 * MyHandler rebuilds the list from getAllMessages.
	 */
	public void onEventMainThread(AppBusEvent.EMMessageEvent event) {
		if (event.type == 1) {
			addNotice(event.message);
		} else if (event.type == 3) {
			mAdapter = null;
			refreshNotice();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Type 6 re-reads the logged-in user; refreshLoginView closes the screen if there is no user
	 * or its tk token is empty.
	 */
	public void onEventMainThread(AppBusEvent.UserEvent event) {
		if (event.type == 6) {
			loginUser = SharePrefUtil.getInstance().getLoginUser();
			refreshLoginView();
		}
	}
	
	private void refreshLoginView() {
		if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
			finish();
		}
	}

	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}
	
	public void showError() {
		// Retry reloads; if an adapter already has rows, this appends the next older page rather
		// than starting over.
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				loadData();
			}
		});
	}
	
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				loadData();
			}
		});
	}
	
	public void onBackPressed() {
		doFinish();
	}
	
	/**
	 * Shared by the back key and the title's left button, so each way out marks the conversation
	 * read and posts RedIconNew(4) and EMConversationEvent before finishing.
	 */
	protected void doFinish() {
		EMClient.getInstance().chatManager().getConversation(to).markAllMessagesAsRead();
		EventBus.getDefault().post(new AppBusEvent.RedIconNew(4));
		EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
		finish();
	}
	
	/**
	 * Created on the UI thread in loadData, so handleMessage touches views safely; it is the only
	 * place that builds the adapter from a loaded page.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			List<EMMessage> list = msg.getData().getParcelableArrayList("messages");
			// The first page creates the adapter; later pages hold older messages and are appended
			// to the end, which keeps the list newest first.
			if (mAdapter==null) {
				mAdapter = new NoticeAdapter(NoticeActivity.this, list);
				mListView.setAdapter(mAdapter);
				mListView.setSelection(mListView.getBottom());
				mListView.setDoMoreEnable(true);
			} else {
				mAdapter.list.addAll(list);
			}
			// An empty page marks the footer as having no more data; otherwise the footer returns
			// to its idle state so another load can start.
			if (list==null||list.size() == 0) {
				mListView.doneNoData();
			} else {
				mListView.doneMore();
			}

			mAdapter.notifyDataSetChanged();
			// With zero rows overall the empty view is shown, whose click retries the load.
			if (mAdapter.getCount()>0) {
				hideLoading();
			} else {
				showEmpty();
			}
		}
	}

	/**
	 * Static, so it reaches the activity only through mActivity; list, mActivity and inflater come
	 * from SimpleBaseAdapter, and rows are EMMessage objects.
	 */
	static class NoticeAdapter extends SimpleBaseAdapter<EMMessage> {

		private NotificationManager notificationManager = null;

		public NoticeAdapter(Activity context, List<EMMessage> list) {
			super(context, list);
			notificationManager = (NotificationManager) mActivity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			// Sixty density-independent pixels converted to pixels, e.g. density 2.0 gives 120.
			clolumWidth = (int) (AppUtils.getDensity() * 60);
			spanDefaultColor = mActivity.getResources().getColor(R.color.notice_name_color);
			spanPressedColor = mActivity.getResources().getColor(R.color.notice_name_color);
			spanBackgroundColor = mActivity.getResources().getColor(R.color.greylittle);
		}
		
		private int clolumWidth, spanDefaultColor;
		private int spanPressedColor, spanBackgroundColor;
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change when rows are inserted or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EMMessage message = list.get(position);
			ViewHolder holder;
			// ViewHolder pattern: subviews are looked up once per inflated row and kept in the
			// view's tag for recycled rows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_notice, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.userImage = (ImageView) convertView.findViewById(R.id.head_image);
				holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
				holder.readView = convertView.findViewById(R.id.read_layout);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Reset first because rows are recycled; types that bind no avatar (3, 11 to 16, 20,
			// 100 and unlisted ones) keep the placeholder instead of a previous row's image.
			holder.userImage.setImageResource(R.drawable.empty_bg);
			try {
				// mt selects the template: un is the actor's name, iu the avatar, ctx comment
				// text, fn a full line of text, and other types read content, title, order_id or
				// activity_title.
				String mt = message.getStringAttribute("mt");
				
				if (mt.equals("1")) {
					String ctx = message.getStringAttribute("ctx");
					String un = message.getStringAttribute("un");
					String iu = message.getStringAttribute("iu");
					holder.contentText.setText(un + " 评论了你:" + ctx);
					ImageCacheUtil.bindImage(mActivity, holder.userImage, iu);
				} else if (mt.equals("2")) {
					String un = message.getStringAttribute("un");
					String iu = message.getStringAttribute("iu");
					holder.contentText.setText(un + " 点赞了你的圈子");
					ImageCacheUtil.bindImage(mActivity, holder.userImage, iu);
				} else if (mt.equals("3")) {
					String fn = message.getStringAttribute("fn");
					holder.contentText.setText(fn);
				} else if (mt.equals("4")) {
					String un = message.getStringAttribute("un");
					String iu = message.getStringAttribute("iu");
					holder.contentText.setText(un + " 关注的你");
					ImageCacheUtil.bindImage(mActivity, holder.userImage, iu);
				} else if (mt.equals("5")) {
					String un = message.getStringAttribute("un");
					String iu = message.getStringAttribute("iu");
					holder.contentText.setText(un + " 取消关注的你");
					ImageCacheUtil.bindImage(mActivity, holder.userImage, iu);
				} else if (mt.equals("6")) {
					String un = message.getStringAttribute("un");
					holder.contentText.setText(un + " 删除了你");
					String iu = message.getStringAttribute("iu");
					ImageCacheUtil.bindImage(mActivity, holder.userImage, iu);
				} else if (mt.equals("8")) {
					String un = message.getStringAttribute("un");
					holder.contentText.setText(un + " 同意了你的好友邀请");
					String iu = message.getStringAttribute("iu");
					ImageCacheUtil.bindImage(mActivity, holder.userImage, iu);
				} else if (mt.equals("9")) {
					String un = message.getStringAttribute("un");
					holder.contentText.setText(un + " 拒绝了你的好友邀请");
					String iu = message.getStringAttribute("iu");
					ImageCacheUtil.bindImage(mActivity, holder.userImage, iu);
				} else if (mt.equals("11")) {
					String activity_title = message.getStringAttribute("activity_title");
					holder.contentText.setText("你已成功支付“" + activity_title + "”");
				} else if (mt.equals("12")) {
					holder.contentText.setText("你报名的活动通过审核");
				} else if (mt.equals("13")) {
					holder.contentText.setText("你报名的活动没有通过审核");
				} else if (mt.equals("14")) {
					holder.contentText.setText("你的退款申请通过审核");
				} else if (mt.equals("15")) {
					holder.contentText.setText("你的退款申请没有通过审核");
				} else if (mt.equals("16")) {
					String order_id = message.getStringAttribute("order_id");
					holder.contentText.setText("订单：" + order_id + "等待你的审核");
				} else if (mt.equals("20")) {
					String content = message.getStringAttribute("content");
					holder.contentText.setText("系统消息：" + content);
				} else if (mt.equals("100")) {
					String content = message.getStringAttribute("content");
					String title = message.getStringAttribute("title");
					holder.contentText.setText(title + "：" + content);					
				} else {
					String content = message.getStringAttribute("content");
					holder.contentText.setText("系统消息：" + content);
				}
				
			} catch (HyphenateException e1) {
				holder.contentText.setText("");
				e1.printStackTrace();
			}
			// getMsgTime is epoch milliseconds, wrapped in a Date for TimeUtil's display format.
			holder.timeText.setText(TimeUtil.getShowTime(new Date(Long.valueOf(message.getMsgTime()))));
			
			// A fresh listener is set on every bind so it captures this row's message. Types 1 to
			// 3 open the feed, 11 to 15 the order, 16 order approval, 100 the intent PushHelper
			// builds from em_apns_ext, 20 nothing, and every other value the sender's user card.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String mtString = message.getStringAttribute("mt");

						int mt = Integer.valueOf(mtString);
						// A non-numeric tid leaves out the "fi" extra but still opens the feed
						// screen.
						if (mt == 1 || mt==2 || mt==3) {
							String tid = message.getStringAttribute("tid");
							Intent intent = new Intent(mActivity, FeedInfoActivity.class);
							try {
								intent.putExtra("fi", Integer.valueOf(tid));
							} catch (NumberFormatException e) {
							}
							mActivity.startActivity(intent);
						} else if (mt > 10 && mt <= 15) {
							String order_id = message.getStringAttribute("order_id");
							Intent intent = new Intent(mActivity, OrderInfoActivity.class);
							intent.putExtra("ori", order_id);
							mActivity.startActivity(intent);
						} else if (mt == 16) {
							String order_id = message.getStringAttribute("order_id");
							Intent intent = new Intent(mActivity, OrderApproveActivity.class);
							intent.putExtra("ori", order_id);
							mActivity.startActivity(intent);
						} else if (mt == 100) {
							String app_info = message.getStringAttribute("em_apns_ext");
							try {
								Intent intent;
								intent = PushHelper.pasreIntent(mActivity, app_info);
								mActivity.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (mt != 20) {
							String ui = message.getStringAttribute("ui");
							Intent intent = new Intent(mActivity, UserCardActivity.class);
							try {
								intent.putExtra("ui", Integer.valueOf(ui));
							} catch (NumberFormatException e) {
							}
							mActivity.startActivity(intent);
						}
					} catch (HyphenateException e) {
						e.printStackTrace();
					}
				}
			});
			// Returning true consumes the long press. On confirm the message leaves both the
			// adapter list and its Hyphenate conversation, found by the message's user name and
			// id.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					DialogImpl.getInstance().showDialog(mActivity, null, "删除消息", new DialogCallBack() {
						@Override
						public void onClick(int what) {
							switch (what) {
							case DialogInterface.BUTTON_POSITIVE:
								list.remove(message);
								EMConversation conversation = EMClient.getInstance().chatManager().getConversation(message.getUserName());
								conversation.removeMessage(message.getMsgId());
								notifyDataSetChanged();
								break;
							}
						}
					});
					return true;
				}
			});
			
			return convertView;
		}

		/**
		 * Sets the text "un mtx" on the view and returns one link spanning the name, from 0 to its
		 * length (0 when un is null); tapping it opens the user card with msg.ui.
		 */
		private List<Link> getClickableLinks(TextView textView, final Notice msg) {
			List<Link> links = new ArrayList<Link>();
			String text = msg.un + " " + msg.mtx;
			textView.setText(text);
			int start = 0, end = msg.un!=null?msg.un.length():0;
			Link link = new Link(msg.un);
			link.setStart(start).setEnd(end).setTextColor(spanDefaultColor).setHighlightAlpha(.4f);
			link.setOnClickListener(new Link.OnClickListener() {
				@Override
				public void onClick(String clickedText) {
					Intent intent = new Intent(mActivity, UserCardActivity.class);
					intent.putExtra("ui", msg.ui);
					mActivity.startActivity(intent);
				}
			});
			links.add(link);
			return links;
		}

		/**
		 * Rows are newest first, so this is the newest message id; list.get(0) throws on an empty
		 * list.
		 */
		public String getFirstMsgId() {
			EMMessage message = list.get(0);
			return message.getMsgId();
		}
		
		/**
		 * Oldest message id, used as the paging cursor; loadData calls it only when the adapter
		 * has rows, since an empty list would throw.
		 */
		public String getLastMsgId() {
			EMMessage message = list.get(list.size()-1);
			return message.getMsgId();
		}
		
		final class ViewHolder {
			ImageView userImage;
			View readView;
			TextView contentText, timeText;
		}
	}
}
