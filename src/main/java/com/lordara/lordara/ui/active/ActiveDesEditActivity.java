package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

/**
 * Edits one block of text for the caller. The "title" extra names the screen and "value" is the
 * current text. Saving returns RESULT_OK with the trimmed text under "value" and the same
 * "title", which callers sharing one request code use to tell the fields apart.
 */
public class ActiveDesEditActivity extends BaseBackTextActivity {
	private EditText editText;
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		String value = getIntent().getStringExtra("value");
		setContentView(R.layout.activity_edit);
		initBackView();
		titleText.setText(TextUtils.isEmpty(title) ? "编辑" : title);
		rightButton.setText("保存");
		editText = (EditText) findViewById(R.id.edit_text);
		editText.setHint("输入编辑内容");
		if (value != null) {
			editText.setText(value);
			editText.setSelection(value.length());
		}
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("title", title);
				intent.putExtra("value", editText.getText().toString().trim());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		closeInput();
	}
}
