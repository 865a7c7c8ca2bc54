/*
 * Shows a paged, pull-to-refresh list of orders, filtered by a status code from 0 (all) to 11. The
 * status field starts from the "status" Intent extra. It labels the filter button and pre-checks
 * the matching popup entry, and getOrders reads it when building request params, so changing it
 * and then refreshing reloads with the new filter. getOrders serves both a full reload (d = 0,
 * which replaces the adapter list) and load-more (d = 1, which appends after the adapter's last
 * id), and sets the loading, empty, error and list-end states from the response. Tapping an order
 * opens its approval screen, and a RESULT_OK return reloads the list and posts a bus event.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.adapter.OrderManageAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class OrderListManageActivity extends BaseActionBarActivity {


	//views
    protected ImageButton leftButton;
    protected CheckedTextView rightButton;
    protected TextView searchText;
	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	
	//datas
	private OrderManageAdapter mAdapter;
	/**
	 * Current filter code, where 0 means all orders; the button label, the popup and the request
	 * params all share it.
	 */
	private int status;//订单状态

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        status = getIntent().getIntExtra("status", 0);
		setContentView(R.layout.activity_order_list_manage);
		initView();
		showLoading();
		// Posting defers listener wiring and the first load until onCreate has returned and the
		// main thread reaches this task. The first load uses POLICY_ON_NET_ERROR, unlike later
		// reloads, which pass NOCACHE or NET_ONLY.
		new Handler().post(new Runnable() {
			public void run() {
				initListener();
				getOrders(0, "", CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}

	private void initView() {
		leftButton = (ImageButton)findViewById(R.id.left_button);
		rightButton = (CheckedTextView) findViewById(R.id.right_button);
		searchText = (TextView)findViewById(R.id.search_text);
		initRightButton();
		mPullFrame = (PullMoreListFrame)findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
	            // Re-enables load-more, then reloads the first page from the network without
	            // cache.
	            mListView.setDoMoreEnable(true);
	            getOrders(0, "", CachePolicy.POLICY_NOCACHE);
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
	            // Load-more sends d = 1 with the adapter's last id as the cursor, so the next page
	            // continues after the last order shown.
	            getOrders(1, mAdapter.getLastId(),CachePolicy.POLICY_NOCACHE);
			}
		});

		// 不显示分隔线
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mAdapter = new OrderManageAdapter(this, new ArrayList<Order>());
		mListView.setAdapter(mAdapter);
    }

	private void initRightButton() {
        // A status outside 0 to 11 leaves the button's layout text unchanged.
        switch (status){
            case 0:
                rightButton.setText("全部");
                break;
            case 1:
                rightButton.setText("待支付");
                break;
            case 2:
                rightButton.setText("待审核");
                break;
            case 3:
                rightButton.setText("已支付");
                break;
            case 4:
                rightButton.setText("待评价");
                break;
            case 5:
                rightButton.setText("已评价");
                break;
            case 6:
                rightButton.setText("待退款");
                break;
            case 7:
                rightButton.setText("退款中");
                break;
            case 8:
                rightButton.setText("已退款");
                break;
            case 9:
                rightButton.setText("退款失败");
                break;
            case 10:
                rightButton.setText("已取消");
                break;
            case 11:
                rightButton.setText("已完结");
                break;
        
        }
	}

	private void initListener() {
		android.view.View.OnClickListener myClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_button:
	                finish();
					break;
				case R.id.right_button:
                    // The checked state marks the button while the popup is open; the popup's
                    // dismiss listener clears it.
                    rightButton.setChecked(true);
                    showFilterWindow();
					break;
				case R.id.search_text:
					startActivity(new Intent(OrderListManageActivity.this, OrderSearchActivity.class));
					break;
				}
			}
		};
		leftButton.setOnClickListener(myClickListener);
		rightButton.setOnClickListener(myClickListener);
		searchText.setOnClickListener(myClickListener);
		// listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				Order item = (Order) parent.getItemAtPosition(position);
				Intent intent = new Intent(OrderListManageActivity.this,
						OrderApproveActivity.class);
				// The order id is passed under "ori" along with the row position. The request code
				// lets onActivityResult reload the list when the screen reports success.
				intent.putExtra("ori", item.id);
                intent.putExtra("position", position);
                startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
			}
		});
	}
    private void showFilterWindow() {
        View popView = View.inflate(this, R.layout.popupwindows_order_filter, null);
        final PopupWindow popupWindow = new PopupWindow(popView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        CheckedTextView orderAllButton = (CheckedTextView)popView.findViewById(R.id.order_all_button);
        CheckedTextView orderWaitPayButton = (CheckedTextView)popView.findViewById(R.id.order_wait_pay_button);
        CheckedTextView orderWaitApproveButton = (CheckedTextView)popView.findViewById(R.id.order_wait_approve_button);
        CheckedTextView orderPayButton = (CheckedTextView)popView.findViewById(R.id.order_pay_button);
        CheckedTextView orderWaitCommentButton = (CheckedTextView)popView.findViewById(R.id.order_wait_comment_button);
        CheckedTextView orderCommentButton = (CheckedTextView)popView.findViewById(R.id.order_comment_button);
        CheckedTextView orderWaitRefundButton = (CheckedTextView)popView.findViewById(R.id.order_wait_refund_button);
        CheckedTextView orderRefundingButton = (CheckedTextView)popView.findViewById(R.id.order_refunding_button);
        CheckedTextView orderRefundedButton = (CheckedTextView)popView.findViewById(R.id.order_refunded_button);
        CheckedTextView orderRefundFailButton = (CheckedTextView)popView.findViewById(R.id.order_refund_fail_button);
        CheckedTextView orderCancelButton = (CheckedTextView)popView.findViewById(R.id.order_cancel_button);
        CheckedTextView orderFinishButton = (CheckedTextView)popView.findViewById(R.id.order_finish_button);

        //popupWindow消失监听方法
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                rightButton.setChecked(false);
            }
        });
        // The popup fills the whole screen, so its empty area serves as the close target.
        popView.findViewById(R.id.empty_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // A background drawable, together with focus and outside touch enabled, lets touches
        // outside the window and the back key dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置popupWindow弹出窗体可获得焦点
        popupWindow.setFocusable(true);
        //点击popupWindow外部可关闭
        popupWindow.setOutsideTouchable(true);
        
        // Pre-checks the entry that matches the current filter, so the popup opens showing the
        // active choice.
        switch(status){
            case 0:
                orderAllButton.setChecked(true);
                break;
            case 1:
                orderWaitPayButton.setChecked(true);
                break;
            case 2:
                orderWaitApproveButton.setChecked(true);
                break;
            case 3:
                orderPayButton.setChecked(true);
                break;
            case 4:
                orderWaitCommentButton.setChecked(true);
                break;
            case 5:
                orderCommentButton.setChecked(true);
                break;
            case 6:
                orderWaitRefundButton.setChecked(true);
                break;
            case 7:
                orderRefundingButton.setChecked(true);
                break;
            case 8:
                orderRefundedButton.setChecked(true);
                break;
            case 9:
                orderRefundFailButton.setChecked(true);
                break;
            case 10:
                orderCancelButton.setChecked(true);
                break;
            case 11:
                orderFinishButton.setChecked(true);
                break;
        
        }

        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.order_all_button:
                        status = 0;
                        break;
                    case R.id.order_wait_pay_button:
                        status = 1;
                        break;
                    case R.id.order_wait_approve_button:
                        status = 2;
                        break;
                    case R.id.order_pay_button:
                        status = 3;
                        break;
                    case R.id.order_wait_comment_button:
                        status = 4;
                        break;
                    case R.id.order_comment_button:
                        status = 5;
                        break;
                    case R.id.order_wait_refund_button:
                        status = 6;
                        break;
                    case R.id.order_refunding_button:
                        status = 7;
                        break;
                    case R.id.order_refunded_button:
                        status = 8;
                        break;
                    case R.id.order_refund_fail_button:
                        status = 9;
                        break;
                    case R.id.order_cancel_button:
                        status = 10;
                        break;
                    case R.id.order_finish_button:
                        status = 11;
                        break;


                }
                // The button label is copied from the tapped entry's text, which keeps the label
                // and status in step.
                CheckedTextView textView = (CheckedTextView) v;
                rightButton.setText(textView.getText().toString());
                popupWindow.dismiss();
                // With an empty list, a loading view is shown and the first page is fetched
                // network-only. Otherwise autoRefresh runs the pull handler, which reloads with
                // the new status.
                if (mAdapter.getCount() == 0) {
                    showLoading();
                    getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
                } else {
                    mPullFrame.autoRefresh();
                }
                popupWindow.dismiss();
            }
        };
        orderAllButton.setOnClickListener(buttonOnClickListener);
        orderWaitPayButton.setOnClickListener(buttonOnClickListener);
        orderWaitApproveButton.setOnClickListener(buttonOnClickListener);
        orderPayButton.setOnClickListener(buttonOnClickListener);
        orderWaitCommentButton.setOnClickListener(buttonOnClickListener);
        orderCommentButton.setOnClickListener(buttonOnClickListener);
        orderWaitRefundButton.setOnClickListener(buttonOnClickListener);
        orderRefundingButton.setOnClickListener(buttonOnClickListener);
        orderRefundedButton.setOnClickListener(buttonOnClickListener);
        orderRefundFailButton.setOnClickListener(buttonOnClickListener);
        orderCancelButton.setOnClickListener(buttonOnClickListener);
        orderFinishButton.setOnClickListener(buttonOnClickListener);


        popupWindow.showAsDropDown(rightButton);
    }
	
	private void getOrders(final int d, final String ori,final CachePolicy cachePolicy) {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/order/order_for_leader  "),cachePolicy, new AbstractHttpListener() {
			// Set in doInBackground and read in doInUI. They stay unset when the response is not a
			// success, and doInUI reads them only on success.
			List<Order> list;
			int listSize;

			public void doInBackground(Request request, Response response) {
				if(response.getSuccess() >= Constants.STATUS_SUCCESS){
					list = response.listFrom(Order.class,"ora");
					// A missing "ora" array is treated as an empty page, so the size checks below
					// never see null.
					if(list == null)list = new ArrayList<Order>();
					listSize = list.size(); 
				}
			}
			
			@Override
			public void doInUI(Request request, Response response) {
				// This local status is the response code; inside this method it hides the filter
				// field of the same name.
				int status = response.getSuccess();
				if (status >= Constants.STATUS_SUCCESS) {
					// A full reload replaces the adapter list and ends the pull-to-refresh
					// animation, and an empty first page shows the empty view instead of the list.
					if (d == 0) {
						mAdapter.list = list;
						if(listSize == 0){
							showEmpty();
						}else{
							hideLoading();
						}
                        mListView.setDoMoreEnable(true);
						mPullFrame.refreshComplete();
					} else {
						// Load-more appends to the existing list. For example, ten orders shown
						// plus a returned page of ten gives twenty rows, and doneMore.
						mAdapter.list.addAll(list);
					}
					// A no-data status or an empty page calls doneNoData to mark the end of the
					// list; any other page calls doneMore.
					if(status == Constants.STATUS_NO_DATA || listSize == 0){
						mListView.doneNoData();
					}else{
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					AppUtils.showMsgCenter(OrderListManageActivity.this, response.getMsg());
					// When a reload fails, the pull animation stops and the error view appears
					// only if no rows remain. A failed load-more reports through doneError on the
					// list instead.
					if(d == 0) {
						mPullFrame.refreshComplete();
						if (mAdapter.getCount() == 0) {
							showError();
						}
					} else
						mListView.doneError();
				}
			}

			@Override
			public TreeMap<String, Object> getParams(final Request request) {
				TreeMap<String, Object> params = new TreeMap<>();
				params.put("tk", loginUser.tk);
				// ortp is sent as a fixed 1 on every request.
				params.put("ortp", 1);
                // Status 0 means all orders, so ors is left out; for example, status 3 sends ors =
                // 3.
                if(status > 0)
                    params.put("ors", status);
				// Paging params are sent only for load-more; a reload omits both d and ori.
				if (d != 0) {
					params.put("d", d);
					params.put("ori", ori);
				}
				return params;
			}
		});

	}

	public void showError() {
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
                mListView.setDoMoreEnable(true);
				// Retry reloads the first page network-only. The "0" id is ignored, because with d
				// = 0 ori is never added to the params.
				getOrders(0, "0", CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
                mListView.setDoMoreEnable(true);
				// Same retry as the error view: a network-only reload of the first page, with
				// load-more re-enabled.
				getOrders(0, "0", CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return with the refresh request code reloads the list and posts
        // AppBusEvent.RedIconNew(6) on the default EventBus.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case Constants.CODE_ORDER_REFRESH:
                    getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
                	EventBus.getDefault().post(
    						new AppBusEvent.RedIconNew(6));
                    break;
            }
        }
    }
	
}
