/*
 * Shows the comment thread of one travel note (the "youji" argument) and lets the user post new
 * comments or replies. Comments load page by page from the floor_list endpoint into the adapter,
 * and any author or target ids not yet cached trigger one batched user lookup that fills
 * userHashMap and refreshes the list. Tapping the input area or another user's comment builds an
 * EditPopupWindows. Its send button adds a local placeholder comment and then calls addComment,
 * which posts it and either reloads from the adapter's last id or rolls back. The shared
 * temComment field carries the reply target from the tap through the popup to the request
 * parameters.
 */
package com.lordara.lordara.ui.youji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.bean.CommentNumBean;
import com.lordara.lordara.bean.WordErrorData;
import com.lordara.lordara.helper.WordCheckHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.UsersGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.YouJiComment;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.adapter.YouJiFeedCommentAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.SoftKeyboardStateHelper;
import com.lordara.lordara.view.list.ClickLoadMoreListView;
import com.lordara.lordara.view.windows.PopupAnimWindow;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class YoujiInfoCommentFragment extends BaseFragment implements
		OnClickListener {
	private ClickLoadMoreListView mListView;
	private Youji youji;
	private ModelGetHelper modelGetHelper;
	private YouJiFeedCommentAdapter commentAdapter;
	/**
	 * Keyed by the decimal string of a user id, so lookups with a comment's from/to strings match
	 * the keys written by usersGetListener.
	 */
	private HashMap<String, User> userHashMap;
	private ImageView emptyView;
	/**
	 * Reply target, set before the popup is built and read by its constructor, by checkPass and by
	 * addComment's getParams; null means a plain comment.
	 */
	private YouJiComment temComment;
	/**
	 * Non-null only while a popup is showing; its dismiss listener resets it, and the
	 * keyboard-closed callback uses it to close the popup.
	 */
	private EditPopupWindows commnetEditPopupWindows;
	private TextView titleText, numText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.youji_info_comment_view, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: youji must be read before initData, and initView must create the views
		// that initListener and initData use.
		super.onActivityCreated(savedInstanceState);
		youji = getArguments().getParcelable("youji");
		initView();
		initListener();
		initData();
	}

	/**
	 * Count shown in the header, taken from the server's max_floor and bumped or rolled back
	 * locally by addComment.
	 */
	private int commentNum;

	/**
	 * The header label is always rewritten, but the parent is only told when the count is
	 * positive; the parent must be a YoujiInfoFragment in that case, or the cast fails.
	 */
	private void refreshCommentNumView() {
		if (commentNum > 0) {
			((YoujiInfoFragment) getParentFragment())
					.initCommentData(commentNum);
		}
		numText.setText(commentNum + " 条评论");

	}

	protected void initView() {
		mListView = (ClickLoadMoreListView) findViewById(R.id.comment_list);
		mListView.setVerticalScrollBarEnabled(false);
		modelGetHelper = new ModelGetHelper(mActivity, new Handler());
		userHashMap = new HashMap<String, User>();
		commentAdapter = new YouJiFeedCommentAdapter(mActivity,
				new ArrayList<YouJiComment>(), userHashMap);
		mListView.setAdapter(commentAdapter);
		mListView.setOnMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Load-more always asks for direction 1 starting at the adapter's last id.
				getFeedComment(1, commentAdapter.getLastId(),
						CachePolicy.POLICY_NOCACHE);
			}
		});
		mListView.setDoMoreEnable(true);
		mListView.getMoreView().setNorString("点击加载更多评论");
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {// 点击特定评论
				// The cached name is copied onto the comment so the reply popup's hint can show a
				// name instead of the raw id.
				YouJiComment c = commentAdapter.list.get(position);
				User user = userHashMap.get(c.getFrom());
				if (user != null) {
					c.setFromName(user.un);
				}
				itemClick(c);
			}
		});
		emptyView = (ImageView) findViewById(R.id.youji_info_commnet_empty);
		titleText = (TextView) findViewById(R.id.youji_info_commnet_title);
		numText = (TextView) findViewById(R.id.youji_info_commnet_num);
		SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper();
		softKeyboardStateHelper
				.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {

					@Override
					public void onSoftKeyboardOpened(int keyboardHeightInPx) {
						// Reported heights of 100 px or less are not stored, so the shared
						// keyboardHeight keeps its last larger value.
						if (keyboardHeightInPx > 100) {
							OutingApplication.getInstance().keyboardHeight = keyboardHeightInPx;
						}
					}

					@Override
					public void onSoftKeyboardClosed() {
						// Hiding the keyboard also closes the input popup, so the two are never
						// left out of step.
						if (commnetEditPopupWindows != null) {
							commnetEditPopupWindows.animDismiss();
						}
					}
				});
		softKeyboardStateHelper
				.initSoftKeyboardStateHelper(mActivity, mainView);
	}

	@Override
	protected View getLoadingTargetView() {
		return null;
	}

	public void itemClick(YouJiComment comment) {
		// A floor of -1 marks a locally added comment that the server has not confirmed yet, so
		// pending comments cannot be replied to.
		if (comment == null || comment.getFloor() == -1
				|| TextUtils.isEmpty(comment.getFrom())) {
			AppUtils.showMsgCenter(mActivity, "评论对象状态异常");
			return;
		}
		// Tapping one's own comment does nothing; only comments from other users open a reply
		// popup, and temComment must be set first because the popup's constructor reads it.
		if (!TextUtils.equals(comment.getFrom(), "" + loginUser.ui)) {
			temComment = comment;
			commnetEditPopupWindows = new EditPopupWindows(mActivity);
			commnetEditPopupWindows
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							commnetEditPopupWindows = null;
						}
					});
		}
	}

	/**
	 * A lastId of 0 loads the first page and replaces the list; any other id appends the next
	 * page, and -1 stops without a request.
	 */
	private void getFeedComment(final int direction, final int lastId,
			CachePolicy cachePolicy) {
		if (lastId == -1) {
			return;
		}
		new HttpHelper(mActivity).post(
				Request.getRequset("/outing/comment/floor_list"), cachePolicy,
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						// 评论结果
						int status = response.getSuccess();
						// On success the header count is refreshed before the list is merged, so
						// it updates even when the page is empty.
						if (status >= Constants.STATUS_SUCCESS) {
							commentNum = response.modelFrom(Integer.class,
									"max_floor");
							refreshCommentNumView();
							List<YouJiComment> list = response.listFrom(
									YouJiComment.class, "comment_list");
							if (list == null) {
								list = new ArrayList<YouJiComment>();
							}

							ArrayList<String> waitGetUserIds = new ArrayList<String>();
							// Each missing id is queued once. For example, comments from "7", "7"
							// and "9", one addressed to "9", with an empty cache, queue only ["7",
							// "9"].
							for (YouJiComment cmt : list) {
								if (!TextUtils.isEmpty(cmt.getFrom())
										&& !userHashMap
												.containsKey(cmt.getFrom())
										&& !waitGetUserIds.contains(cmt
												.getFrom())) {
									waitGetUserIds.add(cmt.getFrom());
								}
								if (!TextUtils.isEmpty(cmt.getTo())
										&& !userHashMap.containsKey(cmt.getTo())
										&& !waitGetUserIds.contains(cmt
												.getTo())) {
									waitGetUserIds.add(cmt.getTo());
								}
							}
							// The lookup completes later in usersGetListener; rows show without
							// names until then.
							if (!waitGetUserIds.isEmpty()) {
								modelGetHelper.getUsers(waitGetUserIds,
										loginUser.tk, usersGetListener);
							}

							if (lastId == 0) {
								commentAdapter.list = list;
							} else {
								commentAdapter.addList(list);
							}

							// The list is marked finished when the server reports no data or the
							// page is empty; otherwise the "load more" footer stays active.
							if (status == Constants.STATUS_NO_DATA || list.size() == 0) {// 已经是最后一条
								mListView.doneNoData();
							} else {
								mListView.doneMore();
							}
							commentAdapter.notifyDataSetChanged();
						} else {
							AppUtils.showMsgCenter(mActivity, response.getMsg());
							// On failure the footer becomes a retry button that repeats the same
							// load-more request.
							mListView.doneError(new OnClickListener() {
								@Override
								public void onClick(View v) {
									getFeedComment(1,
											commentAdapter.getLastId(),
											CachePolicy.POLICY_NOCACHE);
								}
							});
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("token", loginUser.tk);
						params.put("title", "youji_" + youji.id);
						// The first page is requested without direction or floor, so the server
						// chooses where to start.
						if (lastId != 0) {
							params.put("direction", direction);
							params.put("floor", lastId);
						}
						return params;
					}
				});
	}

	private UsersGetListener usersGetListener = new UsersGetListener() {
		@Override
		public void onGetUsers(List<User> users) {
			// Users are cached under the string form of their id, matching the from/to strings
			// held by comments.
			for (User u : users) {
				userHashMap.put("" + u.ui, u);
			}
			commentAdapter.notifyDataSetChanged();
		}
	};

	private void addComment(final YouJiComment comment) {// 添加评论
		// The count is raised before the request so the header updates at once. For example, 5
		// becomes 6 now, and becomes 5 again if the post fails.
		commentNum++;
		refreshCommentNumView();
		new HttpHelper(mActivity).post(
				Request.getRequset("/outing/comment/add"),
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						// 评论结果
						int status = response.getSuccess();
						if (status == Constants.STATUS_SUCCESS) {
							YouJiComment newComment = response.modelFrom(
									YouJiComment.class, "comment_new");
							// The placeholder is removed once confirmed, and the thread is
							// reloaded from the last id so the server's copy shows instead.
							comment.setFloor(newComment.getFloor());
							commentAdapter.list.remove(comment);
							commentAdapter.notifyDataSetChanged();
							// 评论成功，刷新列表
							AppBusEvent.CommentNumEvent commentNumEvent = new AppBusEvent.CommentNumEvent();
							CommentNumBean commentNumBean = new CommentNumBean();
							commentNumBean.setTitle("youji_" + youji.id);
							// Other screens learn the new total through the event bus, keyed by
							// the same "youji_" title used in requests.
							commentNumBean.setMax_floor(commentNum);
							commentNumEvent.setCommentNumBean(commentNumBean);
							EventBus.getDefault().post(commentNumEvent);
							getFeedComment(1, commentAdapter.getLastId(),
									CachePolicy.POLICY_NOCACHE);
						} else {
							AppUtils.showMsgCenter(mActivity, "评论失败");
							commentNum--;
							refreshCommentNumView();
							// The placeholder added in checkPass is removed, so a failed post
							// leaves no trace in the list or the count.
							commentAdapter.list.remove(comment);
							commentAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("token", loginUser.tk);
						params.put("title", "youji_" + youji.id);
						params.put("comment", comment.getComment());
						params.put("from", loginUser.ui);
						// Clearing the target after reading it means the reply goes into this one
						// request only, and a later plain comment is not sent as a reply.
						if (temComment != null) {
							params.put("to", temComment.getFrom());
							temComment = null;
						}
						return params;
					}
				});
	}

	private void initListener() {
		emptyView.setOnClickListener(this);
		findViewById(R.id.youji_info_commnet_view).setOnClickListener(this);
	}

	/**
	 * Without a note there is nothing to load, so load-more is switched off.
	 */
	private void initData() {
		if (youji != null) {
			titleText.setText(youji.title);
			getFeedComment(1, commentAdapter.getLastId(),
					CachePolicy.POLICY_NOCACHE);
		} else {
			mListView.setDoMoreEnable(false);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.youji_info_commnet_empty:
			// The exit fade starts before going back, so it runs while the fragment leaves.
			exitFragment();
			mActivity.onBackPressed();
			break;
		case R.id.youji_info_commnet_view:
			// Clearing the target first makes the new popup a plain comment rather than a reply to
			// the last tapped comment.
			temComment = null;
			commnetEditPopupWindows = new EditPopupWindows(mActivity);
			commnetEditPopupWindows
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							commnetEditPopupWindows = null;
						}
					});
			break;
		default:
			break;
		}
	}

	// 动画开始
	public void inFragment() {
		// The fade-in starts after 300 ms; emptyView only reaches alpha 0.12 while the texts
		// become fully opaque.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator anim = ObjectAnimator.ofFloat(emptyView,
						"alpha", 0.0f, .12f);
				anim.setDuration(100);
				anim.start();
				anim = ObjectAnimator.ofFloat(titleText, "alpha", 0.0f, 1.0f);
				anim.setDuration(200);
				anim.start();
				anim = ObjectAnimator.ofFloat(numText, "alpha", 0.0f, 1.0f);
				anim.setDuration(200);
				anim.start();
			}
		}, 300);
	}

	// 动画退出
	public void exitFragment() {
		// Runs the reverse of inFragment's fades, starting from the same end values.
		ObjectAnimator anim = ObjectAnimator.ofFloat(emptyView, "alpha", .12f,
				0.0f);
		anim.setDuration(100);
		anim.start();
		anim = ObjectAnimator.ofFloat(titleText, "alpha", 1.0f, 0.0f);
		anim.setDuration(200);
		anim.start();
		anim = ObjectAnimator.ofFloat(numText, "alpha", 1.0f, 0.0f);
		anim.setDuration(200);
		anim.start();
	}

	class EditPopupWindows extends PopupAnimWindow {

		/**
		 * Building the popup also shows it full-screen and wires its controls, so callers only
		 * construct it; temComment must already hold the reply target.
		 */
		public EditPopupWindows(Activity mContext) {
			super(mContext, R.layout.popupwindows_youjiinfo_comment_view);
			this.setContentView(popView);
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// A background drawable is set together with outside-touchable so touches outside the
			// content can dismiss the window.
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setFocusable(true);
			this.setOutsideTouchable(true);
			// Resize mode lets the popup shrink above the keyboard instead of being covered by it.
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER,
					0, 0);
			update();
			final EditText editText = (EditText) popView
					.findViewById(R.id.comment_edit);
			final ImageView sendButton = (ImageView) popView
					.findViewById(R.id.send_button);
			final TextView contentNumText = (TextView) popView
					.findViewById(R.id.num_text);
			if (temComment != null) {
				editText.setHint("回复："
						+ (!TextUtils.isEmpty(temComment.getFromName()) ? temComment
								.getFromName() : temComment.getFrom()));
			}
			// Focus and the keyboard are requested in a later pass of the UI thread, after the
			// popup has been shown.
			editText.post(new Runnable() {
				@Override
				public void run() {
					editText.requestFocus();
					openInput(editText);
				}
			});
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The counter shows the raw length before trimming and turns red above 300,
					// the same limit the send button enforces.
					contentNumText.setText("" + s.length());
					if (s.length() > 300) {
						contentNumText.setTextColor(Color.RED);
					} else {
						contentNumText.setTextColor(Color.parseColor("#868789"));
					}
				}
			});
			sendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The trimmed text is checked, so input made only of spaces counts as empty.
					// Text of 301 characters is refused with a message.
					final String content = editText.getText().toString().trim();
					if (content.length() <= 0) {
						AppUtils.showMsgCenter(mActivity, "评论内容不能为空");
					} else if (content.length() > 300) {
						AppUtils.showMsgCenter(mActivity, "评论最多300字");
					} else {
						// 过滤敏感词
						WordCheckHelper.checkText(mActivity, content,
								new WordCheckHelper.WordCheckCallBack() {
									@Override
									public void checkPass() {
										editText.setText("");
										YouJiComment comment = new YouJiComment();
										// The creation time is stored in seconds as a double, for
										// example 1500 ms becomes 1.5.
										comment.setCreate_time(System
												.currentTimeMillis() / 1000d);
										comment.setComment(content);

										comment.setFrom(loginUser.ui + "");
										// Floor -1 marks this as the unconfirmed placeholder that
										// addComment later removes and itemClick refuses.
										comment.setFloor(-1);
										if (temComment != null) {
											comment.setTo(temComment.getFrom());
										}
										// 将当前用户存到userHashMap中，避免再次获取网络数据
										if (!userHashMap.containsKey(""
												+ loginUser.ui)) {
											userHashMap.put("" + loginUser.ui,
													loginUser);
										}
										commentAdapter.list.add(comment);
										// The new last row is found after the add, so the list
										// scrolls to the placeholder.
										int position = commentAdapter
												.getCount() - 1;
										commentAdapter.notifyDataSetChanged();
										mListView.setSelection(position);
										// The post starts while temComment still holds the reply
										// target, because getParams reads it later.
										addComment(comment);
										closeInput(editText);
										animDismiss();
									}

									@Override
									public void checkError(
											WordErrorData wordErrorData) {

									}
								});
					}
				}
			});
			popView.findViewById(R.id.close_button).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							closeInput(editText);
							animDismiss();
						}
					});
			// A tap anywhere on the full-screen background closes the keyboard and the popup, just
			// as the close button does.
			popView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeInput(editText);
					animDismiss();
				}
			});
		}

		/**
		 * The keyboard is hidden through the application context using the edit field's window
		 * token, so it works from the popup.
		 */
		public void closeInput(EditText editText) {
			OutingApplication app = OutingApplication.getInstance();
			InputMethodManager imm = (InputMethodManager) app
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}

		public void openInput(EditText editText) {
			InputMethodManager imm = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED asks for the keyboard to open even when it was not opened by an explicit
			// user action.
			imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		}
	}
}
