/*
 * Lets a user refuse an order, with a chosen reason and an optional description. onCreate reads
 * the order and list position from the launching Intent. initView fills the reason label from the
 * cached refusal reasons, and initListener wires up the save button, the reason picker and a
 * background touch that hides the keyboard. Saving opens a confirmation dialog, and only its
 * positive button calls approveOrder, which posts the order id, status 2, the reason and the
 * description. On success the activity returns RESULT_OK and finishes; otherwise it shows the
 * server message.
 */
package com.lordara.lordara.ui.active;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.List;
import java.util.TreeMap;

public class OrderApproveRefuseActivity extends BaseBackImageActivity{

	
		/**
		 * Order passed in under the "order" extra; its id is sent with the refusal.
		 */
		private Order order;
	    /**
	     * List position from the "position" extra, or -1 when the extra is absent.
	     */
	    private int position;
		List<SettingData> approveReasonList;
		private TextView reasonTetxt;
		private EditText desEdit;
		/**
		 * Description captured when save is pressed, so the request sends what the field held at
		 * that moment rather than reading the view again later.
		 */
		private String des;
		/**
		 * Reason code sent to the server. initView replaces the default 1 with the first cached
		 * reason's id, and the picker later sets it to the chosen index plus one.
		 */
		private int reason = 1;

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        order = getIntent().getParcelableExtra("order");
	        position = getIntent().getIntExtra("position", -1);
	        setContentView(R.layout.activity_order_approve_refuse);
	        initView();
	        
	        initListener();
	    }

	    private void initView() {
	        initBackView();
	        rightButton.setImageResource(R.drawable.top_save_ic);
	        titleText.setText("活动审核");
	        reasonTetxt = (TextView)findViewById(R.id.reason_text);
	        desEdit = (EditText)findViewById(R.id.des_edit);
			approveReasonList = SettingDataUtil.getInstance(this).getApproveRefuseReasonList();
			// Expects the cached reason list to be non-empty: an empty list makes get(0) throw and
			// the screen fails to open.
			reasonTetxt.setText(approveReasonList.get(0).name);
	        reason = approveReasonList.get(0).id;
	    }

		@Override
		protected View getLoadingTargetView() {
			return findViewById(R.id.root_layout);
		}

	    private void initListener() {
	    	View.OnClickListener myClickListener = new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {
	                    switch (v.getId()) {
	                        case R.id.right_button:
		                    	// A non-positive reason code stops the save: the toast asks the
		                    	// user to pick a refusal reason and no dialog or request follows.
		                    	if(reason <= 0){
		                    		AppUtils.showMsgCenter(OrderApproveRefuseActivity.this, "请选择不通过原因");
		                    		break;
		                    	}
		                    	des = desEdit.getText().toString();
		                    	showApproveDialog();
	                            break;
					        case R.id.reason_text:
					        	final String[] reasons = new String[approveReasonList.size()];
				                for(int i =0;i < approveReasonList.size();i++){
				                    reasons[i] = approveReasonList.get(i).name;
				                }
				            	DialogImpl.getInstance().showItemDialog(OrderApproveRefuseActivity.this, null, reasons, new DialogCallBack(){
				                    @Override
				                    public void onClick(int which) {
				                    	reasonTetxt.setText(reasons[which]);
				                    	// The dialog index is zero-based, so picking the third
				                    	// entry (which = 2) sets reason to 3.
				                    	reason = which + 1;
				                    }
				                });
					        	break;
	                    }
	                }
	            };
	            rightButton.setOnClickListener(myClickListener);
	            reasonTetxt.setOnClickListener(myClickListener);
	            // Touching the background hides the keyboard; returning false lets the touch go on
	            // to other handlers.
	            findViewById(R.id.root_layout).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						closeInput();
						return false;
					}
	            });

	    }
	    protected void showApproveDialog() {
	    	String text = "确定拒绝此订单";
	        DialogImpl.getInstance().showDialog(this,null, text,new DialogCallBack(){
	            @Override
	            public void onClick(int which) {
	                // Any button other than positive falls through and sends nothing.
	                switch (which){
	                    case DialogInterface.BUTTON_POSITIVE:
	                        approveOrder();
	                        break;

	                }
	            }
	        });

	    }
	    private void approveOrder() {
			HttpHelper httpHelper = new HttpHelper(this);
	        httpHelper.post(Request.getRequset("/order/order_approve"),"提交中...",new AbstractHttpListener() {
	            @Override
	            public void doInUI(Request request, Response response) {
	                if(response.getSuccess() == Constants.STATUS_SUCCESS){
	                	// Reports success to the activity that started this one for a result.
	                	setResult(RESULT_OK);
	                    finish();
	                }else {
	                    AppUtils.showMsgCenter(OrderApproveRefuseActivity.this, response.getMsg());
	                }
	            }

	            @Override
				public TreeMap<String, Object> getParams(Request request) {
	                TreeMap<String,Object> params = new TreeMap<>();
	            	params.put("tk", loginUser.tk);
	            	params.put("order_id", order.id);
	            	// Status 2 is sent as a fixed value for every refusal submitted from this
	            	// screen.
	            	params.put("status", 2);
	            	params.put("reason", reason);
	            	params.put("description", des);
	                return params;
	            }
	        });
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	    }

}
