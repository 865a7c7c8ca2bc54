/*
 * Shows one tab of the user's vouchers as a pull-to-refresh list that also loads further pages
 * when scrolled to the end. onCreate turns the "position" argument into a server path and a state
 * number. getVouchers posts these with the login token, parses the reply in the background, and on
 * the UI thread either replaces the adapter's list (direction 0) or appends to it (direction 1,
 * keyed by the last row's id). VoucherAdapter styles rows by the fragment-wide state; on the claim
 * tab it posts a claim request that removes the row and notifies the hosting VoucherTabActivity.
 */
package com.lordara.lordara.ui.bear;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Voucher;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class VoucherChildFragment  extends BaseFragment{
	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private VoucherAdapter mAdapter;
	private int mPosition;
	/**
	 * Sent to the server as "state" only when task is my_vouchers; on the claim tab the value 3
	 * only drives row styling.
	 */
	private int state;// 0-未使用， 1-已使用，2-已过期，3-领取用户优惠券
	private String task="/voucher/my_vouchers";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must hold "position", which VoucherTabActivity sets in getItem. Positions map
		// as 0→state 0, 1→state 2, 2→state 1, 3→list_for_user with state 3; any other value keeps
		// the default path and state 0.
		mPosition = getArguments().getInt("position");
		if (mPosition == 0) {
			task = "/voucher/my_vouchers";
			state = 0;
		} else if (mPosition == 1) {
			task = "/voucher/my_vouchers";
			state = 2;
		} else if (mPosition == 2) {
			task = "/voucher/my_vouchers";
			state = 1;
		} else if (mPosition == 3) {
			state =3;
			task="/voucher/list_for_user";
			
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pull_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initView reads views from mainView, so it has to run here, after the view exists;
		// initListener then attaches handlers to those same views.
		initView();
		initListener();
		showLoading();
		// First load and refresh() pass POLICY_ON_NET_ERROR. Pull-down and the retry buttons pass
		// POLICY_NET_ONLY, and paging passes POLICY_NOCACHE.
		getVouchers(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
	}

	/**
	 * Called by VoucherTabActivity when page 0 is shown again after a voucher was claimed.
	 */
	public void refresh() {
		getVouchers(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
	}

	protected void initView() {
		mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mListView.setDoMoreEnable(true);
		mAdapter = new VoucherAdapter(mActivity, new ArrayList<Voucher>());
		mListView.setAdapter(mAdapter);
	}

	private void initListener() {
		mPullFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				getVouchers(0, 0, CachePolicy.POLICY_NET_ONLY);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});

		mListView.setOnMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Paging sends direction 1 with the id of the last row shown; getLastId gives 0
				// for an empty list.
				getVouchers(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});
	}

	/**
	 * 获取优惠卷
	 */
	private void getVouchers(final int direction, final int voucher_id,CachePolicy cachePolicy) {
		// The listener's list and listSize fields carry the parsed rows from doInBackground to
		// doInUI; they stay null and 0 when the status is below STATUS_SUCCESS.
		new HttpHelper(mActivity).post(
				Request.getRequset(task), cachePolicy,
				new AbstractHttpListener() {
					List<Voucher> list;
					int listSize;

					@Override
					public void doInBackground(Request r, Response resp) {
						if (resp.getSuccess() >= Constants.STATUS_SUCCESS) {
							list = resp.listFrom(Voucher.class, "vouchers");
							if (list == null)
								list = new ArrayList<Voucher>();
							listSize = list.size();
						}
					};

					@Override
					public void doInUI(Request r, Response resp) {
						int s = resp.getSuccess();
						if (s >= Constants.STATUS_SUCCESS) {
							if (direction == 0) {
								// A first-page result replaces the adapter's list reference, so
								// rows from earlier pages are dropped.
								mAdapter.list = list;
								if (listSize == 0) {
									showEmpty();
								} else{
									hideLoading();
								}
									
								mPullFrame.refreshComplete();
							} else {
								mAdapter.list.addAll(list);
							}
							// A page with fewer than 10 rows, or a STATUS_NO_DATA reply, is
							// treated as the last one. For example, 7 rows calls doneNoData, while
							// 10 rows calls doneMore.
							if (s == Constants.STATUS_NO_DATA || listSize < 10) {
								mListView.doneNoData();
							} else {
								mListView.doneMore();
							}
							mAdapter.notifyDataSetChanged();
						} else {
							AppUtils.showMsgCenter(mActivity, resp.getMsg());
							// A failed first-page load shows the error view only when no rows are
							// on screen; rows already shown stay put.
							if (direction == 0) {
								mPullFrame.refreshComplete();
								if (mAdapter.getCount() == 0)
									showError();
							} else {
								mListView.doneError();
							}
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request r) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("token", loginUser.tk);
						// The first-page request carries only the token (plus state for
						// my_vouchers); direction and voucher_id are added only for paging.
						if(task.equals("/voucher/my_vouchers")){
							params.put("state", state);
						}
						if (direction != 0) {
							params.put("direction", direction);
							params.put("voucher_id", voucher_id);
						}
						return params;
					}
				});
	}

	class VoucherAdapter extends SimpleBaseAdapter<Voucher> {

		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd",
				Locale.getDefault());
		/**
		 * Text sizes for the price line: the currency sign in a grade 1 price, then one size for
		 * each grade.
		 */
		private int fontPreSize = 21;
		private int gradeSize1 = 27;
		private int gradeSize2 = 15;
		private int gradeSize3 = 21;
		/**
		 * Starts as red and becomes greylittle once a state 2 row is inflated; grade 1 prices
		 * colour their currency sign with it.
		 */
		private int color =   getResources().getColor(R.color.red);

		public VoucherAdapter(Activity context, List<Voucher> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// 缓存
			final Voucher voucher = list.get(position);
			ViewHolder holder = null;
			// State styling is applied only when a row view is first inflated. Recycled views keep
			// it, which holds because state is fixed for the whole fragment.
			if (view == null) {
				view = inflater.inflate(R.layout.item_voucher, null);
				holder = new ViewHolder();
				holder.itemView = view.findViewById(R.id.item_layout);
				holder.lineView = view.findViewById(R.id.line_view);
				holder.voucherView = view.findViewById(R.id.voucher_layout);
				holder.markImage = (ImageView) view
						.findViewById(R.id.mark_image);
				holder.priceText = (TextView) view
						.findViewById(R.id.price_text);
				holder.usageText = (TextView) view
						.findViewById(R.id.usage_text);
				holder.prePriceText = (TextView) view
						.findViewById(R.id.price_text);
				holder.platformText = (TextView) view
						.findViewById(R.id.platform_text);
				holder.timeText = (TextView) view.findViewById(R.id.time_text);
				holder.getButton = (TextView) view.findViewById(R.id.get_button);
				view.setTag(holder);
				if(task.equals("/voucher/my_vouchers")){
					holder.getButton.setVisibility(View.GONE);
				}
				// State 0 sets the mark image, state 2 greys the text, line and background and
				// hides the mark, state 3 hides the mark, and state 1 keeps the layout defaults.
				if (state == 0) {
					holder.markImage
							.setImageResource(R.drawable.voucher_item_mark_ic);
				} else if (state == 2) {
					color =  getResources().getColor(R.color.greylittle);
					holder.timeText.setTextColor(color);
					holder.priceText.setTextColor(color);
					holder.usageText.setTextColor(color);
					holder.lineView.setBackgroundColor(color);
					holder.platformText.setBackgroundColor(color);
					holder.platformText.setTextColor(Color.WHITE);
					holder.voucherView
							.setBackgroundResource(R.drawable.voucher_item_grey_bg);
					holder.markImage.setVisibility(View.GONE);
				} else if (state == 1) {

				} else if (state == 3) {
					holder.markImage.setVisibility(View.GONE);
				}
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Shows the validity range as two yyyy.MM.dd dates joined by "-".
			holder.timeText.setText(sdf.format(voucher.start_time) + "-"
					+ sdf.format(voucher.end_time));
			// Platform codes 1, 2 and 3 each get a label; any other value leaves the label text
			// unchanged.
			if (voucher.platform == 1) {
				holder.platformText.setText("全平台");
			} else if (voucher.platform == 2) {
				holder.platformText.setText("移动端");
			} else if (voucher.platform == 3) {
				holder.platformText.setText("PC端");
			}
			// 价格
			if (voucher.grade == 1) {
				// Grade 1 is a fixed amount: a grade_value of "5" renders as "￥5", with only the
				// sign sized and coloured by getPriceSpan.
				holder.priceText.setTextSize(gradeSize1);
				holder.priceText.setText(getPriceSpan(voucher.grade_value,color, fontPreSize));
			} else if (voucher.grade == 2) {
				// Grade 2 is a threshold offer: "100-20" renders as "满100" over "减20". A value
				// that does not split into exactly two parts leaves the text unchanged.
				String[] args = voucher.grade_value.split("-");
				if (args.length == 2) {
					holder.priceText.setTextSize(gradeSize2);
					holder.priceText.setText("满" + args[0] + "\n减" + args[1]);
				}
			} else if (voucher.grade == 3) {
				try {
					holder.priceText.setTextSize(gradeSize3);
					// Grade 3 is a discount: "85" becomes 8.5 followed by "折". An unparsable value
					// leaves the text as it was, though the size is already set.
					float discount = Float.parseFloat(voucher.grade_value) / 10;
					holder.priceText.setText(discount + "折");
				} catch (NumberFormatException e) {
				}
			}
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					switch (view.getId()) {
					case R.id.get_button:
						getVoucher(voucher);
						break;

					default:
						break;
					}

				}
			};
			// The listener is rebuilt on every bind, so a recycled row's button claims the voucher
			// now at this position.
			holder.getButton.setOnClickListener(onClickListener);
			return view;
		}

		/**
		 * Spans cover only the one-character currency sign: AbsoluteSizeSpan with a single int
		 * argument sizes it in pixels, and the price digits keep the TextView's own size.
		 */
		public SpannableString getPriceSpan(String price,int color,int fontPreSize) {
			String prePrice = "￥";
			String discountPrice = price;
			String str = prePrice + discountPrice;
			int start = 0;
			int end = start + prePrice.length();

			SpannableString ss = new SpannableString(str);
			ss.setSpan(new AbsoluteSizeSpan(fontPreSize), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(color), start, end,
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			return ss;
		}

		public int getLastId() {
			int listSize = list.size();
			return listSize > 0 ? list.get(listSize - 1).id : 0;
		}
		/**
		 * Posts /voucher/get with a progress text. Only an exact STATUS_SUCCESS counts here,
		 * unlike list loading, which accepts any status at or above it. On success it removes this
		 * voucher object from the list and updates the host activity's counts.
		 */
		private void getVoucher(final Voucher voucher) {
			new HttpHelper(mActivity).post(Request.getRequset("/voucher/get"),
					"领取中...", new AbstractHttpListener() {
						@Override
						public void doInUI(Request r, Response resp) {
							if (resp.getSuccess() == Constants.STATUS_SUCCESS) {
								AppUtils.showMsgCenter(mActivity, "领取成功");
								list.remove(voucher);
								notifyDataSetChanged();
								if(mActivity instanceof VoucherTabActivity){
									((VoucherTabActivity)mActivity).minusVoucherCount();
								}
							} else {
								AppUtils.showMsgCenter(mActivity,
										resp.getMsg());
							}
						}
						@Override
						public TreeMap<String, Object> getParams(Request r) {
							TreeMap<String, Object> params = new TreeMap<String, Object>();
							params.put("token", loginUser.tk);
							params.put("voucher_id", voucher.id);
							return params;
						}
					});
		}

	}

	/**
	 * Holds the row's child views, stored as the view tag so that recycled rows skip findViewById.
	 */
	final class ViewHolder {
		View itemView;// 外层view
		View lineView;
		View voucherView;
		ImageView markImage;

		TextView timeText;
		TextView platformText;
		TextView priceText;
		TextView prePriceText;
		TextView usageText;
		TextView getButton;
	}

	@Override
	protected View getLoadingTargetView() {
		// The loading, empty and error views all cover the pull frame.
		return mPullFrame;
	}

	/**
	 * The retry button on the error view reloads the first page from the network.
	 */
	public void showError() {
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				getVouchers(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				getVouchers(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
		}, R.drawable.voucher_empty_ic);
	}
}
