/*
 * A horizontal tab strip with a sliding underline. addTab puts equally weighted text tabs into one
 * screen-wide row; a click recolors the old and new tabs, records the new position, starts an
 * animation that shrinks the underline's offsets frame by frame, and then notifies the listener,
 * while onDraw paints the bar under the current tab shifted by those offsets.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.utils.AppUtils;

/**
 * 带游标的tab滑动类,只要add tab即可
 */
public class TabHorizontalScrollView extends HorizontalScrollView {
	public TabHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	private int currentPosition;// 当前标签的posiotion
	private LinearLayout tabsContainer;
	private int mTabTextColor = Color.BLUE;
	private int mTabTextSize = 14;
	private int tabBackgroundResId = R.drawable.user_tab_select;
	LinearLayout.LayoutParams childParams;
	private int mTabPressTextColor=Color.GRAY;
	private int mViewHeight=100;
	private int underlineHeight=10;
	private Paint mLinePaint=new Paint();
	private void initView(Context context) {
		mLinePaint.setColor(context.getResources().getColor(R.color.green));
		// The size is in pixels, 16 scaled by screen density, so a density of 2 gives 32 px;
		// addTab applies it with COMPLEX_UNIT_PX.
		mTabTextSize=(int) (AppUtils.getDensity()*16);
		// Zero width with weight 1 splits the row equally, e.g. four tabs on a 1080 px wide screen
		// get 270 px each.
		childParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		childParams.weight = 1;
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.getScreenWidth(), LayoutParams.WRAP_CONTENT));
		addView(tabsContainer);
	}

	/**
	 * The position is stored as the tag and later used with getChildAt, so tabs must be added in
	 * order 0, 1, 2 for position and child index to match; since currentPosition starts at 0, the
	 * tab at position 0 gets the pressed color.
	 */
	public void addTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		if(position==currentPosition){
			tab.setTextColor(mTabPressTextColor);
		}else{
			tab.setTextColor(mTabTextColor);
		}
		tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
		tab.setBackgroundResource(tabBackgroundResId);
		tab.setTag(position);
		tabsContainer.addView(tab, childParams);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int thisPosition=Integer.parseInt(view.getTag().toString());
				if (currentPosition != thisPosition) {
					scrollFromTo(currentPosition ,thisPosition);
					if(mOnTabItemClickListener!=null){
						// currentPosition already holds the clicked position here, because
						// scrollFromTo has just updated it.
						mOnTabItemClickListener.onClickTabItem(currentPosition);
					}
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View currentTab=tabsContainer.getChildAt(currentPosition);
		if(currentTab!=null){
			float lineLeft=currentTab.getLeft();
			// The bar covers the bottom underlineHeight pixels of the fixed mViewHeight, rows 90
			// to 100 with the defaults, shifted by the offsets still pending from scrollFromTo.
			canvas.drawRect(lineLeft-detalLeft, mViewHeight - underlineHeight,currentTab.getWidth() + lineLeft-detalRight, mViewHeight, mLinePaint);
		}
	}
	private float detalLeft;
	private float detalRight;
	/**切换选中标签，并让下划线不停地过渡到新位置*/
	private void scrollFromTo(int fromPosition,int toPosition) {
		TextView lastTab=(TextView) tabsContainer.getChildAt(fromPosition);
		lastTab.setTextColor(mTabTextColor);
		TextView currentTab=(TextView) tabsContainer.getChildAt(toPosition);
		currentTab.setTextColor(mTabPressTextColor);
		currentPosition=toPosition;
		float lineLeft=currentTab.getLeft();
		float lineRight=currentTab.getRight();
		// The offsets start as the distance from the old tab to the new one, so the bar is first
		// drawn under the old tab.
		detalLeft=lineLeft-lastTab.getLeft();
		detalRight=lineRight-lastTab.getRight();
		post(new Runnable() {
			@Override
			public void run() {
				// Each run divides any offset above minDetal by 2 and posts itself again; a 300 px
				// move goes 150, 75 and so on down to about 1.2, when a final invalidate ends the
				// loop.
				if(Math.abs(detalLeft)>minDetal||Math.abs(detalRight)>minDetal){
					if(Math.abs(detalLeft)>minDetal){
						detalLeft=detalLeft/minDetal;
					}
					if(Math.abs(detalRight)>minDetal){
						detalRight=detalRight/minDetal;
					}
					invalidate();
					post(this);
				}else{
					invalidate();
				}
			}
		});
	}
	private int minDetal=2;
	private OnTabItemClickListener mOnTabItemClickListener;
	public void setOnTabItemClickListener(OnTabItemClickListener mOnTabItemClickListener) {
		this.mOnTabItemClickListener = mOnTabItemClickListener;
	}
	public interface OnTabItemClickListener{
		public void onClickTabItem(int position);
	}
}
