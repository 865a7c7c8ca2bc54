/*
 * A LinearLayout that inflates one editor block of three image views and a text field, and also
 * stores the image path, an optional video path and a picture size that describe the block's
 * media. Focus changes in the text field are passed, together with the whole block, to one
 * registered ViewOnFocusListener, so an owner can track which block is being edited. The bitmap
 * and text are pushed in through setters, while the path and size fields are only held here for
 * callers to read back.
 */
package com.lordara.lordara.view.richedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordara.lordara.R;
import com.lordara.lordara.model.PicSizeInfo;

public class ContentImageView extends LinearLayout {
	private ImageView delImage;
	private EditText editText;
	private ImageView imageView;
	private ImageView playVideoView;

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	private String imagePath;
	private String videoPath;
	private PicSizeInfo sizeInfo;

	/**
	 * At most one listener is kept: a later setter call replaces it, and null means focus changes
	 * are dropped.
	 */
	private ViewOnFocusListener viewOnFocusListener;

	public void setViewOnFocusListener(
			ViewOnFocusListener viewOnFocusListener) {
		this.viewOnFocusListener = viewOnFocusListener;
	}

	public PicSizeInfo getSizeInfo() {
		return sizeInfo;
	}

	public void setSizeInfo(PicSizeInfo sizeInfo) {
		this.sizeInfo = sizeInfo;
	}

	interface ViewOnFocusListener {
		void onFocus(ContentImageView v, boolean hasFocus);
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public ImageView getDelImage() {
		return delImage;
	}

	public EditText getEditText() {
		return editText;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ImageView getPlayVideoView() {
		return playVideoView;
	}

	public void setPlayVideoView(ImageView playVideoView) {
		this.playVideoView = playVideoView;
	}

	public ContentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ContentImageView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Both constructors call this. Inflating with this view as the root attaches the layout's
	 * children directly, and each cast assumes content_image_view defines all four ids.
	 */
	private void initView(Context mContext) {
		LayoutInflater.from(mContext).inflate(R.layout.content_image_view, this);
		editText = (EditText) findViewById(R.id.edit_add_edit);
		imageView = (ImageView) findViewById(R.id.edit_add_image);
		delImage=(ImageView)findViewById(R.id.edit_del_image);
        playVideoView = (ImageView)findViewById(R.id.edit_add_video_play_ico);
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A block can gain focus before an owner registers a listener, so the call is
				// skipped while none is set.
				if (viewOnFocusListener != null) {
					viewOnFocusListener.onFocus(ContentImageView.this, hasFocus);
				}
			}
		});
	}

	/**
	 * 设置图片
	 */
	public void setBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * 设置文本内容
	 */
	public void setText(String content) {
		editText.setText(content);
	}

}
