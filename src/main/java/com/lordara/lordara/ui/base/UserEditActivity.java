/*
 * Shows a single-field text editor whose title, hint and input type depend on the "field" extra,
 * and hands the trimmed text back to the caller. initView runs before the starting value is set,
 * so the optional length watcher already counts that text. Saving is blocked while the weighted
 * count is over the limit; otherwise the text goes through WordCheckHelper. Only a passing check
 * sets RESULT_OK with the field and value and finishes the activity.
 */
package com.lordara.lordara.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.WordErrorData;
import com.lordara.lordara.helper.WordCheckHelper;
import com.lordara.lordara.utils.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserEditActivity extends BaseBackTextActivity {

	private EditText editText;
	private String field, value;
	/**
	 * currentLenght is written only by the watcher, so when maxLenght is 0 or missing it stays 0
	 * and the save check never blocks.
	 */
	private int currentLenght, maxLenght;
	private TextView numTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The field string is dereferenced in initView, so the caller must supply it; it is also
		// returned unchanged with the result.
		field = getIntent().getStringExtra("field");
		value = getIntent().getStringExtra("value");
		maxLenght = getIntent().getIntExtra("maxLenght", 0);

		if (value == null) {//防止出现null
			value = "";
		}

		setContentView(R.layout.activity_edit);

		initView();

		// The watcher is already attached, so this setText fires onTextChanged and the counter
		// shows the starting length before any typing.
		editText.setText(value);
		editText.setSelection(value.length());
	}

	private void initView() {
		initBackView();

		editText = (EditText) findViewById(R.id.edit_text);

		// The keys "usd", "un", "password", "repassword", "youji_content" and
		// "youji_title_content" have fixed texts; any other key uses the "title" and "hint"
		// extras, or generic defaults when those are empty.
		if (field.equals("usd")) {
			titleText.setText("个性签名");
			editText.setHint("个性签名");
		} else if (field.equals("un")) {
			titleText.setText("昵称");
			editText.setHint("输入昵称");
		} else if (field.equals("password")) {
			titleText.setText("密码");
			editText.setHint("输入密码");
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (field.equals("repassword")) {
			titleText.setText("重复密码");
			editText.setHint("输入重复密码");
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
		} else if (field.equals("youji_content")) {
			titleText.setText("猩球猎奇");
			editText.setHint("输入猎奇内容");
		} else if (field.equals("youji_title_content")) {
			titleText.setText("猩球猎奇");
			editText.setHint("输入猎奇标题");
		} else {
			String title = getIntent().getStringExtra("title");
			if (!TextUtils.isEmpty(title)) {
				titleText.setText(title);
			} else {
				titleText.setText("编辑");
			}

			String hintText = getIntent().getStringExtra("hint");
			if (!TextUtils.isEmpty(hintText)) {
				editText.setHint(hintText);
			} else {
				editText.setHint("输入编辑内容");
			}
		}

		rightButton.setText("保存");

		numTv = (TextView) findViewById(R.id.edit_text_num);
		// The counter and the watcher exist only when a positive limit was passed.
		if (maxLenght > 0) {
			numTv.setVisibility(View.VISIBLE);

			editText.addTextChangedListener(new TextWatcher() {
				String regEx = "[\\u4e00-\\u9fa5]";//汉字Unicode范围
				
				// The pattern has no groups, so groupCount() is 0 and the inner loop adds one per
				// match, giving the number of characters in the range.
				private int getChineseCount(String str) {
					int count = 0;
					Pattern p = Pattern.compile(regEx);
					Matcher m = p.matcher(str);
					while (m.find()) {
						for (int i = 0; i <= m.groupCount(); i++) {
							count++;
						}
					}
					return count;
				}

				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					int sourceCount = getChineseCount(s.toString());
					// Characters in the range count twice: "ab你好" has length 4 plus 2 matches,
					// giving 6.
					currentLenght = s.toString().length() + sourceCount; //总字符个数
					if (currentLenght > maxLenght) {
						numTv.setTextColor(ContextCompat.getColor(UserEditActivity.this, R.color.red));
					} else {
						numTv.setTextColor(ContextCompat.getColor(UserEditActivity.this, R.color.grey));
					}
					numTv.setText(currentLenght + "/" + maxLenght);
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}

		leftButton.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.left_button:
					finish();
					break;
				case R.id.right_button:
					// With a limit of 5, a count of 6 shows the message and returns before any
					// check or result.
					if (currentLenght > maxLenght) {
						AppUtils.showMsg(UserEditActivity.this, "最大可输入" + maxLenght + "个字符");
						return;
					}

					value = editText.getText().toString().trim();

					if (value.length() == 0) {
						value = " ";
					}

					value = editText.getText().toString().trim();//删除首尾空格

					// The button stays disabled until the check calls back, so repeated taps
					// cannot start a second check.
					showProgressDialog("加载中...");
					rightButton.setEnabled(false);
					WordCheckHelper.checkText(UserEditActivity.this, value, new WordCheckHelper.WordCheckCallBack() {
						@Override
						public void checkPass() {
							dismissProgressDialog();
							rightButton.setEnabled(true);

							Intent intent = new Intent();
							intent.putExtra("field", field);
							intent.putExtra("value", value);

							// The starting activity receives the trimmed text under "value" and
							// the key it sent under "field".
							setResult(RESULT_OK, intent);

							finish();
						}

						@Override
						public void checkError(WordErrorData wordErrorData) {
							// A failed check only clears the busy state; the activity stays open
							// so the text can be edited.
							dismissProgressDialog();
							rightButton.setEnabled(true);
						}
					});
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void finish() {
		// Both the back button and a successful save go through here, so closeInput runs on every
		// exit path.
		super.finish();

		closeInput();
	}
}
