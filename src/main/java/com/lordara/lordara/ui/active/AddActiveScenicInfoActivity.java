/*
 * An activity for editing one scenic entry (a title, a description and one picture), which it
 * hands back to the activity that started it. onCreate takes an optional ActiveScenic and a
 * position from the intent. When an entry is given, it fills the fields from it. A text watcher
 * cuts the description to maxLen characters and keeps the counter up to date. Tapping the picture
 * opens a one-photo picker. The chosen photo is cropped to 4:3 into a draft file, and that file's
 * path becomes pic_url. Save writes the fields into the entry and returns it with the same
 * position.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.crop.Crop;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.ActiveScenic;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;

import java.io.File;
import java.util.List;

public class AddActiveScenicInfoActivity extends BaseBackImageActivity {
	/**
	 * The entry passed under "scenic". It is null for a new entry, and save creates one then.
	 */
	private ActiveScenic scenic;

	private EditText titleEdit, descriptionEdit;
	private ImageView picImage;
	private TextView limitText;

	/**
	 * The picture path: it starts as the passed entry's pic_url and is replaced by the crop output
	 * path. It is copied into the entry on save.
	 */
	private String pic_url;
	/**
	 * maxLen caps the description length. position is only passed back to the caller, and is -1
	 * when the intent has none.
	 */
	private int maxLen = 200, position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scenic = getIntent().getParcelableExtra("scenic");
		position = getIntent().getIntExtra("position", -1);
		setContentView(R.layout.activity_add_active_scenic_info);
		initView();
		initListener();
		if (scenic != null) {
			titleEdit.setText(scenic.title);
			descriptionEdit.setText(scenic.description);
			pic_url = scenic.pic_url;
			ImageCacheUtil.bindImage(this, picImage, scenic.pic_url);
		}
	}

	private void initView() {
		initBackView();
		titleText.setText("景色介绍");
		rightButton.setImageResource(R.drawable.top_save_ic);

		titleEdit = (EditText) findViewById(R.id.title_edit);
		descriptionEdit = (EditText) findViewById(R.id.description_edit);
		picImage = (ImageView) findViewById(R.id.pic_image);
		limitText = (TextView) findViewById(R.id.limit_text);
	}

	private void initListener() {
		descriptionEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable editable = descriptionEdit.getText();
				int len = editable.length();
				// Example: pasting text that makes the description 205 characters keeps the first
				// 200. setText fires this watcher again, but with length 200 nothing more is cut.
				// The cursor is then clamped so it cannot pass the new end.
				if (len > maxLen) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					String newStr = str.substring(0, maxLen);
					descriptionEdit.setText(newStr);
					// setText installs new text, so it is fetched again before the selection is
					// set on it.
					editable = descriptionEdit.getText();
					int newLen = editable.length();
					if (selEndIndex > newLen) {
						selEndIndex = editable.length();
					}
					Selection.setSelection(editable, selEndIndex);
				}
				limitText.setText(editable.length() + "/" + maxLen);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.right_button:
					// Editing with no incoming entry creates the entry here, on first save.
					if (scenic == null) {
						scenic = new ActiveScenic();
					}
					String title = titleEdit.getText().toString();
					String description = descriptionEdit.getText().toString();
					scenic.title = title;
					scenic.description = description;
					scenic.pic_url = pic_url;
					// The fields are written into scenic before this check. An empty title shows a
					// message and keeps the activity open, but the entry already holds the new
					// values.
					if (TextUtils.isEmpty(title)) {
						AppUtils.showMsgCenter(AddActiveScenicInfoActivity.this, "景点名称不能为空");
						return;
					}
					Intent intent = new Intent();
					intent.putExtra("scenic", scenic);
					// The position comes back unchanged, so the caller can tell which entry was
					// edited.
					intent.putExtra("position", position);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case R.id.pic_image:
					PhotoPickerIntent picIntent = new PhotoPickerIntent(
							AddActiveScenicInfoActivity.this);
					picIntent.setPhotoCount(1);
					picIntent.setShowCamera(true);
					startActivityForResult(picIntent, Constants.CODE_ALBUM);
					break;
				default:
					break;
				}

			}
		};
		picImage.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_ALBUM:
				List<String> photos = null;
				if (data != null) {
					photos = data
							.getStringArrayListExtra("SELECTED_PHOTOS");
				}
				if (photos != null && photos.size() > 0) {
					// Only the first selected path is used. This local name hides the field until
					// the crop result assigns it.
					String pic_url = photos.get(0);
					File file = new File(pic_url);
					Uri uri = Uri.fromFile(file);
					// The crop target is a new file in the draft directory, named by the current
					// time in milliseconds plus ".jpg".
					File outFile = new File(FileUtil.getDraftDir()
							.getAbsolutePath(),
							System.currentTimeMillis() + ".jpg");
					Uri outUri = Uri.fromFile(outFile);
					Crop.of(uri, outUri).withAspect(4, 3)
					.start(AddActiveScenicInfoActivity.this);

				}
				break;
			// crop result
			case Crop.REQUEST_CROP:
				Uri resultUri = Crop.getOutput(data);
				// The crop output's file path becomes the new picture, and it is shown at once.
				pic_url = resultUri.getPath();
				ImageCacheUtil.bindImage(this, picImage, pic_url);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		closeInput();
	}
}
