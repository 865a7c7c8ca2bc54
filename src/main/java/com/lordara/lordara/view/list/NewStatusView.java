/*
 * Footer status view inflated from loadmore_list_footer. It shows a progress bar, a text and a
 * no-data image, chosen by one of five RefreshStatus values. setRefreshStatus decides which
 * children are visible and then refreshStatusString sets the text for that status. The string
 * setters run refreshStatusString again, so a new string shows at once. The view measures itself
 * once while being built and keeps that unconstrained size in height and width.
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

public class NewStatusView extends LinearLayout {

	private ProgressBar progressBar = null;
	private TextView textView = null;
	private ImageView nodataImage;
	/**
	 * Starts at none, and initThis then sets error, so a newly built view shows the error text.
	 */
	private RefreshStatus refreshStatus = RefreshStatus.none;
	private String errorString = "发生错误,点击重试";
	private String nodataString = "没有更多了";
	private String refreshingString = "正在加载...";
	private String norString = "加载更多";

	public void setNorString(String norString) {
		this.norString = norString;
		refreshStatusString();
	}

	/**
	 * Filled once in initThis from a measure with UNSPECIFIED specs, which gives the size the
	 * content wants before any parent limits; it is not updated afterwards.
	 */
	public int height;
	public int width;

	private LinearLayout contentView;

	public NewStatusView(Context context) {
		super(context);
		initThis(context);
	}

	public NewStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initThis(context);
	}

	private void initThis(Context context) {
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.loadmore_list_footer, this);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		textView = (TextView) findViewById(R.id.text_view);
		nodataImage = (ImageView) findViewById(R.id.nodata_image);
		contentView = (LinearLayout) findViewById(R.id.content_layout);
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		this.measure(w, h);
		height = this.getMeasuredHeight();
		width = this.getMeasuredWidth();
		// The change from the initial none to error passes the same-status check in
		// setRefreshStatus, so visibility and text are applied during construction.
		setRefreshStatus(RefreshStatus.error);
	}

	public RefreshStatus getRefreshStatus() {
		return refreshStatus;
	}

	public View getContentyView() {
		return contentView;
	}

	public void setRefreshStatus(RefreshStatus refreshStatus) {
		// Setting the current status again does nothing at all, so after that only the string
		// setters change the text.
		if (this.refreshStatus != refreshStatus) {
			this.refreshStatus = refreshStatus;
			// Reset to visible on each change because only nodata_nor hides it; without this
			// reset, leaving nodata_nor would keep the content hidden.
			contentView.setVisibility(View.VISIBLE);

			if (refreshStatus == RefreshStatus.refreshing) {
				progressBar.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				nodataImage.setVisibility(View.GONE);
			} else if (refreshStatus == RefreshStatus.nodata) {
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				nodataImage.setVisibility(View.VISIBLE);
			} else if (refreshStatus == RefreshStatus.nodata_nor) {
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				nodataImage.setVisibility(View.GONE);
				contentView.setVisibility(View.GONE);
			} else {
				// none and error both land here and show only the text.
				progressBar.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				nodataImage.setVisibility(View.GONE);
			}

			refreshStatusString();
			invalidate();
		}
	}

	private void refreshStatusString() {
		// Reads the stored status, so it must run after refreshStatus is assigned; none and error
		// also reset the progress to 0.
		switch (refreshStatus) {
			case none: {
				textView.setText(norString);
				progressBar.setProgress(0);
			}
			break;
			case error: {
				textView.setText(errorString);
				progressBar.setProgress(0);
			}
			break;
			case nodata: {
				textView.setText(nodataString);
			}
			break;
			case nodata_nor: {
				textView.setText("");
			}
			break;
			case refreshing: {
				textView.setText(refreshingString);
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Changes the error, no-data and refreshing texts; the none text is set separately through
	 * setNorString.
	 */
	public void setStatusStrings(String errorString, String nodataString,
								 String refreshingString) {
		this.errorString = errorString;
		this.nodataString = nodataString;
		this.refreshingString = refreshingString;
		refreshStatusString();
	}

	public enum RefreshStatus {
		none, error, nodata, refreshing, nodata_nor
	}
}
