/*
 * Edits one text field of a group, selected by the "field" extra ("gn" for the name, "gd" for the
 * description) and prefilled from the "value" extra. The Done key or the save button calls commit,
 * which trims the text, applies the length cap for that field, and posts the field and new value
 * as a type-8 GroupEvent on the EventBus. The screen then closes. No network request is made here;
 * whoever listens for the event applies the change.
 */
package com.lordara.lordara.ui.group;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

public class GroupEditActivity extends BaseBackTextActivity {
	private EditText editText;
	private String field, value;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 获取传递参数
		field = getIntent().getStringExtra("field");
		// Both extras are required: initView calls field.equals and onCreate calls value.length.
		value = getIntent().getStringExtra("value");

		setContentView(R.layout.activity_edit);
		initView();

		editText.setText(value);
		// Puts the cursor after the prefilled text so typing appends to it.
		editText.setSelection(value.length());

	}

	private void initView() {
		initBackView();
		editText = (EditText) findViewById(R.id.edit_text);
		// Any other field value leaves the title and hint unset, yet commit still posts it without
		// a length cap.
		if (field.equals("gn")) {
			titleText.setText("群组名称");
			editText.setHint("输入群组名称");
		} else if (field.equals("gd")) {
			titleText.setText("群组描述");
			editText.setHint("输入群组描述");
		}

		rightButton.setText("保存");
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					commit();

				}
				return false;
			}
		});

		leftButton.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.left_button:
				finish();
				break;
			case R.id.right_button:
				commit();
				break;

			}
		}
	};

	private void commit() {
		// Trimming happens before the length check, so "  abc  " counts as 3.
		value = editText.getText().toString().trim();

		if (field.equals("gn")) {
			// length() counts UTF-16 units. For example, 31 characters are rejected with a
			// message, and the screen stays open for editing.
			if (value.length() > 30) {
				AppUtils.showMsgCenter(GroupEditActivity.this, "群组名称最多30个字");
				return;
			}
		} else if (field.equals("gd")) {
			if (value.length() > 200) {
				AppUtils.showMsgCenter(GroupEditActivity.this, "群组描述最多200个字");
				return;
			}

		}

		// The event carries the field key itself ("gn" or "gd"), in the same type-8 shape that the
		// background picker uses with "gbu".
		EventBus.getDefault().post(new AppBusEvent.GroupEvent(8,field, value));
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// closeInput runs on every exit path, because both the back button and commit end here.
		closeInput();
	}

}
