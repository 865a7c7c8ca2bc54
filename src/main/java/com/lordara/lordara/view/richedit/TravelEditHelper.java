/*
 * Runs a travel-story editor made of one leading text field followed by a vertical run of media
 * blocks, each a ContentImageView holding a picture, an optional video path and its own trailing
 * text. The photo and video buttons start picker or recorder activities, and the host activity
 * then calls addMedia with the result, which inserts a block after whichever view last had focus
 * and splits that view's text at the cursor. contentLink keeps the same blocks in the same order
 * as the children of contentLayout, so the two must always be changed together. getTravelList
 * flattens the editor into Travel items, and initTravleList rebuilds the editor from such a list.
 */
package com.lordara.lordara.view.richedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.ImageTravel;
import com.lordara.lordara.bean.TextTravel;
import com.lordara.lordara.bean.Travel;
import com.lordara.lordara.bean.VideoTravel;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;
import com.qd.recorder.FFmpegRecorderActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Must be built after the activity's content view is set, because every view comes from
 * findViewById and a missing id makes the listener setup throw.
 */
public class TravelEditHelper {
	private Activity mActivity;
	private LinearLayout contentLayout;
	private ImageView photoButton;
	private ImageView videoButton;
	private ImageView textButton;
	protected EditText contentEdit;
	private View currentFocusView;
	/**
	 * Y position of the previous touch event, used to tell a drag from a tap.
	 */
	float lastYPos = 0;
	/**
	 * Set once a drag is seen and cleared by the ACTION_UP that ends that gesture, so lifting a
	 * finger after scrolling does not pop the keyboard.
	 */
	public Boolean scrollDetected = false;
	private LinkedList<ContentImageView> contentLink = new LinkedList<ContentImageView>();

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			float pos = event.getY();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastYPos = pos;
			}

			// Any action code above ACTION_UP, such as ACTION_MOVE, counts as movement; for
			// example, a last Y of 100 and a current Y of 103 differ by 3, which is more than 2,
			// so it counts as a scroll.
			if (event.getAction() > MotionEvent.ACTION_UP) {
				if ((lastYPos - pos > 2) || (pos - lastYPos > 2)) {
					scrollDetected = true;
				}
			}
			// Updated on every event, so the 2-pixel test compares consecutive events rather than
			// the distance from the down point.
			lastYPos = pos;
			if (event.getAction() == MotionEvent.ACTION_UP && !scrollDetected) {
				// Taps on a text field are left to that field; a tap on empty layout space focuses
				// the last text, which is contentEdit when there are no blocks and otherwise the
				// last block's text.
				if (!(v instanceof EditText)) {
					if (contentLayout.getChildCount() == 0) {
						contentEdit.requestFocus();
						openInput(contentEdit);
					} else {
						ContentImageView contentView = contentLink.getLast();
						contentView.getEditText().requestFocus();
						openInput(contentView.getEditText());
					}
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				scrollDetected = false;
			}
			// Returning false lets the touched view keep its own handling, such as cursor
			// placement and scrolling.
			return false;
		}

	};

	public TravelEditHelper(Activity activity) {
		mActivity = activity;
		contentLayout = (LinearLayout) mActivity.findViewById(R.id.content_layout);
		contentEdit = (EditText) mActivity.findViewById(R.id.story_edit);
		photoButton = (ImageView) mActivity.findViewById(R.id.photo_button);
		videoButton = (ImageView) mActivity.findViewById(R.id.video_button);
		textButton = (ImageView) mActivity.findViewById(R.id.txt_button);
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PhotoPickerIntent intent = new PhotoPickerIntent(mActivity);
				// Limits the picker to one photo; the result comes back through the activity under
				// CODE_ALBUM.
				intent.setPhotoCount(1);
				intent.setShowCamera(true);
				mActivity.startActivityForResult(intent, Constants.CODE_ALBUM);
			}
		});

		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Activity of VideoRecorder
                Intent intent = new Intent(mActivity, FFmpegRecorderActivity.class);
                mActivity.startActivityForResult(intent, Constants.CODE_SELECT_VIDEO);
			}
		});

		textButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		initEdit();
	}

	/**
	 * Only contentEdit reports focus here; each block reports its own focus through the
	 * ViewOnFocusListener set when it is created.
	 */
	private void initEdit() {
		contentLayout.setOnTouchListener(onTouchListener);
		contentEdit.setOnTouchListener(onTouchListener);
		contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				// Records the view on both gaining and losing focus, unlike the block listeners,
				// which record only a gain.
				currentFocusView = view;
			}
		});
	}

	public void closeInput() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView = mActivity.getCurrentFocus();
		// When nothing has focus it falls back to contentLayout's token, which belongs to the same
		// window.
		imm.hideSoftInputFromWindow((focusView != null ? focusView : contentLayout).getWindowToken(), 0);
	}

	public void openInput(EditText editText) {
		InputMethodManager inputMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
    /**
     * Image-only overload; no video path is attached.
     */
    public void addMedia(final String type, final String imagePath) {
        addMedia(type, imagePath, null);
    }

	/**
	 * Any type other than "video" is treated as an image; for a video, imagePath is the picture
	 * shown on the block and path is what gets played. Clearing the hint keeps the placeholder
	 * from showing once media exists.
	 */
	public void addMedia(final String type, final String imagePath, final String path) {
		contentEdit.setHint("");
		final ContentImageView addContentView = new ContentImageView(mActivity);
		addContentView.setImagePath(imagePath);
		ImageCacheUtil.bindImage(mActivity, addContentView.getImageView(), imagePath);
        if (type.equals("video")) {
            addContentView.setVideoPath(path);
            addContentView.getPlayVideoView().setVisibility(View.VISIBLE);
            addContentView.getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, VideoPlayerActivity.class);
                    intent.putExtra("playUrl", path);
                    mActivity.startActivity(intent);
                }
            });
        }
		// Records the block only when it gains focus, so the next insert lands after it.
		addContentView.setViewOnFocusListener(new ContentImageView.ViewOnFocusListener() {
			@Override
			public void onFocus(ContentImageView child, boolean b) {
				if (b) {
					currentFocusView = child;
				}
			}
		});
		addContentView.getDelImage().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delImage(addContentView);
			}
		});
		addImage(addContentView);
	}

	/**
	 * Chooses where the new block goes from the last recorded focus, then keeps contentLayout and
	 * contentLink in step.
	 */
	private void addImage(ContentImageView addContentView) {
		// No focus has been recorded yet, so the block is appended at the end.
		if (currentFocusView == null) {
			contentLayout.addView(addContentView);
			contentLink.add(addContentView);
		} else if (currentFocusView instanceof EditText) {//在标题或者文字编辑框后插入图片
			contentLayout.addView(addContentView, 0);
			contentLink.add(0, addContentView);
			int selectPosition = contentEdit.getSelectionEnd();
			if (selectPosition > 0 && selectPosition < contentEdit.getText().length()) {
				String text = contentEdit.getText().toString();
				contentEdit.setText(text.substring(0, selectPosition));
				addContentView.setText(text.substring(selectPosition));
			}
		} else if (currentFocusView instanceof ContentImageView) {
			ContentImageView contentView = (ContentImageView) currentFocusView;
			EditText currentEdit = contentView.getEditText();
			// The block goes directly after the focused one, and that block's text is split at its
			// cursor in the same way.
			int currentIndex = contentLink.indexOf(currentFocusView);
			contentLayout.addView(addContentView, currentIndex + 1);
			contentLink.add(currentIndex + 1, addContentView);
			int selectPosition = currentEdit.getSelectionEnd();
			if (selectPosition > 0 && selectPosition < currentEdit.getText().length()) {
				String text = currentEdit.getText().toString();
				currentEdit.setText(text.substring(0, selectPosition));
				addContentView.setText(text.substring(selectPosition));
			}
		}
		// Moves focus into the new block's text so typing continues below the new media.
		addContentView.getEditText().requestFocus();

	}


	/**
	 * Before removing a block, its text is appended after a newline to the text above it:
	 * contentEdit for the first block, otherwise the previous block. A block not found in
	 * contentLink (index -1) is removed without merging.
	 */
	private void delImage(ContentImageView contentView) {
		int delIndex = contentLink.indexOf(contentView);
		if (delIndex == 0) {
			String text = contentView.getEditText().getText().toString();
			if (!TextUtils.isEmpty(text)) {
				contentEdit.getText().insert(contentEdit.getText().length(), "\n" + text);
			}
		} else if (delIndex > 0) {
			ContentImageView beforeContent = contentLink.get(delIndex - 1);
			String text = contentView.getEditText().getText().toString();
			if (!TextUtils.isEmpty(text)) {
				EditText beforeEdit = beforeContent.getEditText();
				beforeEdit.getText().insert(beforeEdit.getText().length(), "\n" + text);
			}
		}
		contentLayout.removeView(contentView);
		contentLink.remove(contentView);
	}

	/**
	 * The first item is always a TextTravel for contentEdit, with its text left unset when the
	 * field is empty. For example, "Hi" followed by one image block with text "A" gives Text "Hi",
	 * Image, Text "A".
	 */
	public List<Travel> getTravelList() {
		List<Travel> list = new ArrayList<Travel>();
		String content = contentEdit.getText().toString();
		TextTravel travelText = new TextTravel();
		if (!TextUtils.isEmpty(content)) {
			travelText.setText(content.trim());
		}
		list.add(travelText);
		int viewCount = contentLayout.getChildCount();

		for (int i = 0; i < viewCount; i++) {
			// Assumes every child of contentLayout is a ContentImageView.
			ContentImageView contentView = (ContentImageView) contentLayout.getChildAt(i);
            // A block with a video path becomes a VideoTravel carrying its picture; otherwise it
            // becomes an ImageTravel only if it has an image path.
            if (!TextUtils.isEmpty(contentView.getVideoPath())) {
                VideoTravel videoTravel = new VideoTravel();
                videoTravel.setPath(contentView.getVideoPath());
                videoTravel.setImagePath(contentView.getImagePath());
                list.add(videoTravel);
            } else {
                if (!TextUtils.isEmpty(contentView.getImagePath())) {
                    String url = contentView.getImagePath();
                    ImageTravel travelUrl = new ImageTravel();
                    travelUrl.setPath(url);
                    list.add(travelUrl);
                }
            }
			content = contentView.getEditText().getText().toString();
			if (!TextUtils.isEmpty(content)) {
				TextTravel temTravelText = new TextTravel();
				temTravelText.setText(content.trim());
				list.add(temTravelText);
			}
		}
		return list;
	}

	/**
	 * Expects the first item to be a TextTravel, which fills contentEdit. Each later TextTravel
	 * sets the text of the most recently added block, so a text that comes before any media is
	 * dropped, and two texts in a row leave only the second.
	 */
	public void initTravleList(List<Travel> list) {
		ContentImageView beforeAddView = null;
		// Both structures are reset so indices keep matching when the list is rebuilt.
		contentLayout.removeAllViews();
		contentLink.clear();
		for (int i = 0; i < list.size(); i++) {
			Travel travel = list.get(i);
			if (i == 0) {
				contentEdit.setText(((TextTravel) travel).getText());
			} else {
				if (travel instanceof TextTravel) {
					if (beforeAddView != null) {
						// With a TextTravel, addImage only fills the existing block's text and
						// does not add a view.
						addImage(beforeAddView, travel);
					}
				} else if (travel instanceof ImageTravel) {
					beforeAddView = new ContentImageView(mActivity);
					addImage(beforeAddView, travel);
				} else if (travel instanceof VideoTravel) {
                    beforeAddView = new ContentImageView(mActivity);
                    addImage(beforeAddView, travel);
                }
			}


		}
	}

	/**
	 * Image and video items get focus and delete listeners and are appended at the end whatever
	 * the focus is; a text item only fills the text of an already added block. Unlike addMedia,
	 * this does not clear the hint.
	 */
	private void addImage(final ContentImageView addContentView, Travel travel) {
		if (travel instanceof ImageTravel) {
			ImageTravel imageTravel = (ImageTravel) travel;
			addContentView.setImagePath(imageTravel.getPath());
			ImageCacheUtil.bindImage(mActivity, addContentView.getImageView(), imageTravel.getPath());
			addContentView.setViewOnFocusListener(new ContentImageView.ViewOnFocusListener() {
				@Override
				public void onFocus(ContentImageView child, boolean b) {
					if (b) {

						currentFocusView = child;
					}
				}
			});
			addContentView.getDelImage().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delImage(addContentView);
				}
			});
			contentLayout.addView(addContentView);
			contentLink.add(addContentView);
		} else if (travel instanceof VideoTravel) {
            VideoTravel videoTravel = (VideoTravel) travel;
            addContentView.setImagePath(videoTravel.getImagePath());
            addContentView.setVideoPath(videoTravel.getPath());
            ImageCacheUtil.bindImage(mActivity, addContentView.getImageView(), videoTravel.getImagePath());
            addContentView.setViewOnFocusListener(new ContentImageView.ViewOnFocusListener() {
                @Override
                public void onFocus(ContentImageView child, boolean b) {
                    if (b) {

                        currentFocusView = child;
                    }
                }
            });
            addContentView.getDelImage().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delImage(addContentView);
                }
            });
            // Shows the play marker and opens the player on a picture tap, matching what addMedia
            // does for new videos.
            addContentView.getPlayVideoView().setVisibility(View.VISIBLE);
            final String path = videoTravel.getPath();
            addContentView.getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, VideoPlayerActivity.class);
                    intent.putExtra("playUrl", path);
                    mActivity.startActivity(intent);
                }
            });
            contentLayout.addView(addContentView);
            contentLink.add(addContentView);
        } else if (travel instanceof TextTravel) {
			addContentView.getEditText().setText(((TextTravel) travel).getText());
		}

	}
}
