/*
 * A horizontal footer row that inflates loadmore_list_footer and shows one of five states using a
 * progress bar, a text and a no-data image. setRefreshStatus picks which parts are visible, and
 * refreshStatusString sets the matching text. The three texts from setStatusStrings appear in the
 * error, nodata and refreshing states. The row starts in nodata_nor, where the whole content
 * layout is hidden.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.utils.AppUtils;

public class StatusView extends LinearLayout {
	public enum RefreshStatus {none, error, nodata, refreshing, nodata_nor}; 
	private RefreshStatus refreshStatus = RefreshStatus.none;

	/**
	 * Defaults, replaced through setStatusStrings.
	 */
	private String errorString = "发生错误,点击重试", nodataString = "没有更多了", refreshingString = "正在加载...";
	
	private ProgressBar progressBar = null;
	private TextView textView = null;
	private LinearLayout contentView;
	private ImageView nodataImage;
    public int width;
    public int height;
	
	public StatusView(Context context) {
		super(context);
		initThis(context);
	}

	public StatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initThis(context);
	}
	
	private void initThis(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.loadmore_list_footer, this);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		textView = (TextView) findViewById(R.id.text_view);
		nodataImage = (ImageView)findViewById(R.id.nodata_image);
		contentView = (LinearLayout) findViewById(R.id.content_layout);
		// The field starts at none, so this call differs from it and runs the hiding branch.
		setRefreshStatus(RefreshStatus.nodata_nor);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width is forced to whatever AppUtils.getScreenWidth returns, ignoring the parent's spec;
		// only the measured height is kept.
		int width = AppUtils.getScreenWidth();
		int height = getMeasuredHeight();
		setMeasuredDimension(width, height);
	}

	public RefreshStatus getRefreshStatus() {
		return refreshStatus;
	}
	public View getContentyView() {
		return contentView;
	}
	
	public void setRefreshStatus(RefreshStatus refreshStatus) {
		// Setting the current status again does nothing, so visibility or text changed elsewhere
		// is not reset.
		if (this.refreshStatus != refreshStatus) {
			this.refreshStatus = refreshStatus;
			
			contentView.setVisibility(View.VISIBLE);
			if (refreshStatus == RefreshStatus.refreshing) {
				progressBar.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				nodataImage.setVisibility(View.GONE);
			}
			else if(refreshStatus == RefreshStatus.nodata){
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				nodataImage.setVisibility(View.VISIBLE);
			} else if(refreshStatus == RefreshStatus.nodata_nor){
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				nodataImage.setVisibility(View.GONE);
				contentView.setVisibility(View.GONE);
			}else {
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				nodataImage.setVisibility(View.GONE);
			}

			refreshStatusString();
			
			invalidate();
		}
	}
	
	/**
	 * Only none and error reset the progress. In nodata the text is set, but the text view is
	 * hidden.
	 */
	private void refreshStatusString() {
		switch (refreshStatus) {
			case none:
				textView.setText("");
				progressBar.setProgress(0);
			break;
			
			case error:
				textView.setText(errorString);
				progressBar.setProgress(0);
			break;
			
			case nodata:
				textView.setText(nodataString);
			break;
			
			case nodata_nor:
				textView.setText("");
				break;
			
			case refreshing:
				textView.setText(refreshingString);
			break;
		}
	}
	
	public void setStatusStrings(String errorString, String nodataString, String refreshingString) {
		this.errorString = errorString;
		this.nodataString = nodataString;
		this.refreshingString = refreshingString;
		// Applies the new texts to the current status at once instead of waiting for the next
		// status change.
		refreshStatusString();
	}

}
