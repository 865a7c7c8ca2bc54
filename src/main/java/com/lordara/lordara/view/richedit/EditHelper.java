/*
 * Runs an editor screen made of one leading text field followed by a vertical list of
 * ContentImageView blocks, each holding an image and the text that follows it. New media goes in
 * at the focused position, and the focused field's text is split at the cursor. Deleting a block
 * merges its text into the field above it. A LinkedList mirrors the child order of the content
 * layout, so list indexes also serve as layout positions. One shared touch listener tells taps
 * from drags to move focus and the soft keyboard, and getTravelList and initTravleList turn the
 * blocks into an ordered list of Travel entries and back.
 */
package com.lordara.lordara.view.richedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.model.PicSizeInfo;
import com.lordara.lordara.model.Travel;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditHelper {
    /**
     * The format bar is shown while an editor text field has focus and hidden when that field
     * loses it.
     */
    RelativeLayout formatBar;
    LinearLayout smallEditorWrap;
    /**
     * Set by the touch listener when a move of more than 2 pixels is seen, and cleared on the next
     * release or cancel, or after the scroll view hides the keyboard; both views using that
     * listener share it.
     */
    public Boolean scrollDetected = false;
    protected EditText contentEdit;
    /**
     * Holds either contentEdit or the ContentImageView whose field last gained focus; addImage
     * uses its type to pick where a new block goes, and null means append at the end.
     */
    private View currentFocusView;
    private LinearLayout contentParentView;
    private LinearLayout contentLayout; // 内容布局，用于添加图片，文字用
    private ImageView photoButton;
    private ImageView videoButton;
    private Activity mActivity;
    private ScrollView scrollView;
    /**
     * Y position of the previous touch event, used to measure movement between events.
     */
    float lastYPos = 0;
    /**
     * Holds the same blocks in the same order as contentLayout's children, so an index found here
     * is used directly as a layout position; both must be changed together.
     */
    private LinkedList<ContentImageView> contentLink = new LinkedList<ContentImageView>();

    public EditHelper(Activity mActivity) {
        this.mActivity = mActivity;
        scrollView = (ScrollView) mActivity.findViewById(R.id.scrollView);
        photoButton = (ImageView) mActivity.findViewById(R.id.photo_button);
        videoButton = (ImageView) mActivity.findViewById(R.id.video_button);
        // Opens the photo picker for one photo with a camera option; the result is delivered to
        // the activity's onActivityResult under Constants.CODE_ALBUM.
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPickerIntent intent = new PhotoPickerIntent(
                        EditHelper.this.mActivity);
                intent.setPhotoCount(1);
                intent.setShowCamera(true);
                EditHelper.this.mActivity.startActivityForResult(intent, Constants.CODE_ALBUM);
            }
        });
        videoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        initView();
    }

    private void initView() {
        contentParentView.setOnTouchListener(onTouchListener);
        scrollView.setOnTouchListener(onTouchListener);
        // When the leading field gains focus, the format bar appears and the field becomes the
        // insert target. 300 ms later, if the cursor line is under 10, the scroll view moves to
        // smallEditorWrap's measured height minus contentParentView's measured height.
        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    formatBar.setVisibility(View.VISIBLE);
                    currentFocusView = v;
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int l = AppUtils.getCurrentCursorLine(contentEdit);
                            if (l < 10) {
                                scrollView.scrollTo(
                                        0,
                                        smallEditorWrap.getMeasuredHeight()
                                                - contentParentView
                                                .getMeasuredHeight());
                            }
                        }
                    }, 300);
                } else {
                    formatBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Attached to both the scroll view and contentParentView, this listener tells a tap from a
     * drag by comparing Y positions between events.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() { // 整个内容编辑部分的点击事件
        @Override
        public boolean onTouch(final View v, MotionEvent event) {

            final float pos = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastYPos = pos;
            }
            // Action codes above ACTION_UP include ACTION_MOVE and ACTION_CANCEL. A change of more
            // than 2 pixels either way, for example from 100 to 103, counts as a drag.
            if (event.getAction() > MotionEvent.ACTION_UP) {
                if (lastYPos - pos > 2 || pos - lastYPos > 2) {
                    scrollDetected = true;
                }
            }
            // This is updated on every event, so the 2-pixel test compares consecutive events
            // rather than the distance from the press.
            lastYPos = pos;

            // Returning false lets the scroll view still scroll. A detected drag hides the
            // keyboard once and clears the flag.
            if (v instanceof ScrollView) {
                if (scrollDetected) {
                    scrollDetected = false;
                    closeInput();
                }
                return false;
            }
            // A release without a drag is a tap. With no blocks it focuses the leading field;
            // otherwise it focuses the text field of the last block.
            if (event.getAction() == MotionEvent.ACTION_UP && !scrollDetected) {
                if (contentLayout.getChildCount() == 0) {
                    contentEdit.requestFocus();
                    openInput(contentEdit);
                    formatBar.setVisibility(View.VISIBLE);
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int l = AppUtils.getCurrentCursorLine(contentEdit);
                            if (l < 10) {
                                scrollView.scrollTo(
                                        0,
                                        smallEditorWrap.getMeasuredHeight()
                                                - contentParentView
                                                .getMeasuredHeight()
                                );
                            }
                        }
                    }, 300);
                } else {
                    ContentImageView view = contentLink.getLast();
                    view.getEditText().requestFocus();
                    openInput(view.getEditText());
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                scrollDetected = false;
            }

            // Returning true marks the gesture as handled, so the later events of the same gesture
            // keep coming to this listener.
            return true;
        }
    };

    /**
     * 关闭输入框
     */
    public void closeInput() {
        InputMethodManager imm = ((InputMethodManager) mActivity
                .getSystemService(mActivity.INPUT_METHOD_SERVICE));
        // The keyboard is hidden through the focused view's window token, so with no focused view
        // nothing is hidden.
        View focusView = mActivity.getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * 打开输入框
     */
    public void openInput(EditText editText) {
        InputMethodManager imm = ((InputMethodManager) mActivity
                .getSystemService(mActivity.INPUT_METHOD_SERVICE));
        // SHOW_IMPLICIT asks for the keyboard without forcing it; both callers request focus on
        // the field first.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 添加媒体数据显示（图片或视频）
     */
    public void addMedia(String type, String path) {
        addMedia(type, path, null);
    }

    /**
     * 添加媒体数据显示（图片或视频）
     */
    public void addMedia(String type, String path, String videoPath) {// 这里的path
        // 即是图像的路径，也是视频的封面图片路径

        contentEdit.setHint("");

        // The display box is as wide as the screen and half as tall, which gives a height-to-width
        // ratio of 0.5.
        int maxWidth = AppUtils.getScreenWidth();
        int maxHeight = maxWidth / 2;
        Bitmap bitmap = BitmapUtil.ResizeBitmapFromPath(path, maxWidth,
                maxHeight);
        if (bitmap == null) {
            AppUtils.showMsgCenter(mActivity, "无法识别图片");
            return;
        }
        int pw = bitmap.getWidth();
        int ph = bitmap.getHeight();
        // The recorded size is that of the bitmap returned by ResizeBitmapFromPath, taken before
        // it is fitted to the box.
        PicSizeInfo picSizeInfo = new PicSizeInfo(pw, ph);
        float p1 = (float) ph / (float) pw;
        float p2 = (float) maxHeight / (float) maxWidth; // 设置的imageView的宽高比
        int w;
        int h;
        // The bitmap is fitted by its limiting side. With maxWidth 1080 and maxHeight 540, an
        // 800x600 bitmap (ratio 0.75 > 0.5) gets h=540 and w=720, while a 1000x400 one (ratio 0.4)
        // gets w=1080 and h=432.
        if (p1 > p2) {
            h = maxHeight;
            w = (int) ((float) pw * (float) h / (float) ph);
        } else {
            w = maxWidth;
            h = (int) ((float) ph * (float) w / (float) pw);
        }

        bitmap = BitmapUtil.ResizeBitmap(bitmap, w, h);
        final ContentImageView addContentView = new ContentImageView(mActivity);
        addContentView.setSizeInfo(picSizeInfo);
        addContentView.setImagePath(path);
        // type must not be null. Only "video" keeps videoPath, while path is always used for the
        // image.
        if (type.equals("video")) {
            addContentView.setVideoPath(videoPath);
        }
        addContentView.setBitmap(bitmap);
        // Focus in the block's text field shows the format bar and makes this block the insert
        // target.
        addContentView
                .setViewOnFocusListener(new ContentImageView.ViewOnFocusListener() {
                    @Override
                    public void onFocus(ContentImageView v, boolean hasFocus) {
                        if (hasFocus) {
                            formatBar.setVisibility(View.VISIBLE);
                            currentFocusView = v;
                        } else {
                            formatBar.setVisibility(View.GONE);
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
     * 向内容布局中插入图片
     */
    private void addImage(final ContentImageView addContentView) {
        // Placement follows the last focused view: with none it appends at the end, the leading
        // field puts the block first, and a block puts the new one right after it.
        if (currentFocusView == null) {
            contentLayout.addView(addContentView);
            contentLink.add(addContentView);
        } else if (currentFocusView instanceof EditText) {
            contentLayout.addView(addContentView, 0);
            contentLink.add(0, addContentView);

            // Text after the cursor moves into the new block, which now follows the leading field.
            // For example, "abcdef" with the cursor at 2 leaves "ab" and gives the block "cdef". A
            // cursor at the start or end leaves the text whole.
            int selectPosition = contentEdit.getSelectionEnd();// 分割字符串
            if (selectPosition > 0
                    && selectPosition < contentEdit.getText().length()) {
                String str = contentEdit.getText().toString();
                contentEdit.setText(str.substring(0, selectPosition));
                addContentView.setText(str.substring(selectPosition));
            }
        } else if (currentFocusView instanceof ContentImageView) {
            ContentImageView contentView = (ContentImageView) currentFocusView;
            EditText currentEdit = contentView.getEditText();
            // This index is also the layout position, because contentLink follows contentLayout's
            // order; the new block goes at that index plus one.
            int currentIndex = contentLink.indexOf(currentFocusView);
            contentLayout.addView(addContentView, currentIndex + 1);
            contentLink.add(currentIndex + 1, addContentView);

            int selectPosition = currentEdit.getSelectionEnd();// 分割字符串
            if (selectPosition > 0
                    && selectPosition < currentEdit.getText().length()) {
                String str = currentEdit.getText().toString();
                currentEdit.setText(str.substring(0, selectPosition));
                addContentView.setText(str.substring(selectPosition));
            }
        }
        // Focusing the new block's field fires its focus listener, which was set before this call,
        // so the new block becomes the insert target.
        addContentView.getEditText().requestFocus();
    }

    /**
     * 删除图片
     */
    private void delImage(ContentImageView contentView) {
        // The block's text is merged, after a newline, into the field just above it: the leading
        // field for the first block, or the previous block's field otherwise; empty text is not
        // merged. A block not in the list (index -1) merges nothing but is still removed.
        int delIndex = contentLink.indexOf(contentView);
        if (delIndex == 0) {
            String text = contentView.getEditText().getText().toString();// 获取被删除图片里面的文字内容合并到编辑框里
            if (!TextUtils.isEmpty(text)) {
                contentEdit.getText().insert(contentEdit.getText().length(),
                        "\n" + text);
            }
        } else if (delIndex > 0) {
            ContentImageView beforeContent = contentLink.get(delIndex - 1);
            String text = contentView.getEditText().getText().toString();// 获取被删除图片里面的文字内容合并到上一个编辑框里
            if (!TextUtils.isEmpty(text)) {
                EditText beforeEdit = beforeContent.getEditText();
                beforeEdit.getText().insert(beforeEdit.getText().length(),
                        "\n" + text);
            }
        }

        contentLayout.removeView(contentView);
        contentLink.remove(contentView);
    }

    /**
     * 获取编辑信息
     */
    public List<Travel> getTravelList() {
        // Entries are built in screen order: the leading text if it is not empty, then for each
        // block an image entry with its path and stored size, followed by a text entry if its
        // field is not empty. The empty test runs before trim, so whitespace-only text still gives
        // an entry whose text is empty.
        List<Travel> tlist = new ArrayList<Travel>();
        String content = contentEdit.getText().toString();// 获取第一个文字编辑框的内容
        if (!TextUtils.isEmpty(content)) {
            Travel travel = new Travel();
            travel.text = content.trim();
            tlist.add(travel);
        }
        int count = contentLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            // The cast and the sizeInfo read rely on every child being a ContentImageView with
            // size info set, and both addImage paths set it.
            ContentImageView contentView = (ContentImageView) contentLayout.getChildAt(i);
            String url = contentView.getImagePath();
            PicSizeInfo sizeInfo = contentView.getSizeInfo();

            Travel travel = new Travel();
            travel.url = url;
            travel.width = sizeInfo.width;
            travel.height = sizeInfo.height;
            tlist.add(travel);
            content = contentView.getEditText().getText().toString();
            if (!TextUtils.isEmpty(content)) {
                Travel travelTxt = new Travel();
                travelTxt.text = content.trim();
                tlist.add(travelTxt);
            }
        }
        return tlist;
    }

    /**
     * Text at index 0 fills the leading field. Each url entry creates a new block appended at the
     * end, and each later text entry fills the field of the most recently created block. Text that
     * comes after index 0 but before any url entry is dropped.
     */
    public void initTravleList(List<Travel> tmpList) {
        ContentImageView addContentView = null;
        for (int i = 0; i < tmpList.size(); i++) {
            Travel tmpTravle = tmpList.get(i);
            if (i == 0 && tmpTravle.text != null) {
                contentEdit.setText(tmpTravle.text);
            } else if (tmpTravle.text != null) {// 文字总是跟着图片后面
                if (addContentView != null) {
                    addImage(addContentView, tmpTravle);
                }
            } else if (tmpTravle.url != null){
                addContentView = new ContentImageView(mActivity);
                addImage(addContentView, tmpTravle);
            }
        }
    }

    /**
     * Unlike the focus-based addImage, this one always appends. A url entry sets the size and path
     * and fits the image to the half-screen box; if the file cannot be decoded, the block is never
     * added to the layout or the list. A text entry only sets the block's text.
     */
    private void addImage(final ContentImageView addContentView, Travel tmpTravel) {
        if (tmpTravel.url != null) {
            addContentView.setSizeInfo(new PicSizeInfo(tmpTravel.width, tmpTravel.height));
            addContentView.setImagePath(tmpTravel.url);
            // decodeFile loads the file at full size, unlike the ResizeBitmapFromPath call in
            // addMedia, and the fitting below then gives the same box sizes.
            Bitmap bitmap = BitmapFactory.decodeFile(tmpTravel.url);
            if (bitmap == null) {
                return;
            }
            int maxWidth = AppUtils.getScreenWidth();
            int maxHeight = maxWidth/2;
            int pw = bitmap.getWidth();
            int ph = bitmap.getHeight();
            float p1 = (float) ph / (float) pw;
            float p2 = (float) maxHeight / (float) maxWidth; // 设置的imageView的宽高比
            int w;
            int h;
            if (p1 > p2) {
                h = maxHeight;
                w = (int) ((float) pw * (float) h / (float) ph);
            } else {
                w = maxWidth;
                h = (int) ((float) ph * (float) w / (float) pw);
            }

            bitmap = BitmapUtil.ResizeBitmap(bitmap, w, h);
            addContentView.setBitmap(bitmap);
            addContentView
                    .setViewOnFocusListener(new ContentImageView.ViewOnFocusListener() {
                        @Override
                        public void onFocus(ContentImageView v, boolean hasFocus) {
                            if (hasFocus) {
                                formatBar.setVisibility(View.VISIBLE);
                                currentFocusView = v;
                            } else {
                                formatBar.setVisibility(View.GONE);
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
        } else if (tmpTravel.text != null) {
            addContentView.getEditText().setText(tmpTravel.text);
        }
    }
}
