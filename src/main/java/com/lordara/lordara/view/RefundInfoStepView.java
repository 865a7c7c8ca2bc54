/*
 * One row of a five-step refund timeline. initData fills the step number, a fixed title and a
 * fixed description for steps 1 to 5, and takes the refund time or the refund amount from the
 * Order where a step needs it. setLineGrey switches the step badge and the connecting line to the
 * grey drawable and colour.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.model.Order;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RefundInfoStepView extends LinearLayout {

	TextView stepText;
	TextView titleText;
	TextView contentText;
	TextView timeText;
	View lineView;
	
	/**
	 * This minute-precision pattern is used only for the time shown in step 1.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private Activity mActivity;
	public RefundInfoStepView(Activity context) {
		super(context);
		mActivity = context;
		initView(context);
	}

	public RefundInfoStepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	private void initView(Context context) {

		LayoutInflater.from(context).inflate(R.layout.refund_info_step_view, this);
		lineView = (View)findViewById(R.id.line_view);
		stepText = (TextView)findViewById(R.id.step_text);
		titleText = (TextView)findViewById(R.id.title_text);
		contentText = (TextView)findViewById(R.id.content_text);
		timeText = (TextView)findViewById(R.id.time_text);
	}
	public void setLineGrey(){
		stepText.setBackgroundResource(R.drawable.round_greylittle);
		lineView.setBackgroundResource(R.color.greylittle);
	}
	/**
	 * A step outside 1 to 5 leaves every text untouched. Only step 1 sets the time text, so for
	 * the other steps it keeps whatever the layout gives it.
	 */
	public void initData(int step,Order order){
		if(step == 1)
		{
			stepText.setText(""+step);
			titleText.setText("发起退款");
			contentText.setText("由用户提交退款申请至平台");
			// new Date treats refund_time as milliseconds since the epoch.
			timeText.setText(sdf.format(new Date(order.refund_time)));
		}
		else if(step == 2)
		{
			stepText.setText(""+step);
			titleText.setText("领队审核退款需求");
			contentText.setText("领队需在5日内处理审核，逾期平台将自动退款给您。\n"
					+ "若领队同意退款，平台将自动退款给您。\n"
					+ "若领队不同意退款，您可以与领队协商或联系平台客服解决");
		}
		else if(step == 3)
		{
			stepText.setText(""+step);
			titleText.setText("户外星球审核处理中");
			contentText.setText("您的退款申请已受理，户外星球会尽快完成审核，部分活动需要1-2个工作日。");
		}
		else if(step == 4)
		{
			stepText.setText(""+step);
			titleText.setText("支付平台处理");
			contentText.setText("户外星球审核通过后退款将提至钱包。");
		}
		else if(step == 5)
		{
			stepText.setText(""+step);
			titleText.setText("退款成功");
			// The amount is joined to the text as it is, with no number formatting.
			contentText.setText(order.refund_price+"元退款已打入您的钱包");
		}
	}
}
