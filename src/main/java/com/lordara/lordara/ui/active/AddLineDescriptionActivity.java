/*
 * Edits a line description as an ordered list of labels. The incoming "description" extra is split
 * on "-" into LineLabelView rows inside labelLayout. Typed text is previewed in addView and
 * becomes a new row when addView is tapped. Saving joins the rows back with "-" and returns the
 * text with the unchanged "position" extra, so the caller knows which entry changed.
 * setContentView and initView must run before initListener and the label loop, because both use
 * the views initView looks up.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.LineLabelView;

public class AddLineDescriptionActivity extends BaseBackImageActivity {
	private EditText descriptionEdit;
	/**
	 * add text
	 */
	private View addView;
	private TextView addText;
	private LinearLayout labelLayout;
	/**
	 * Index handed in by the caller and returned untouched on save; it defaults to 0.
	 */
	private int position;
    private String description;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getIntent().getIntExtra("position", 0);
		description = getIntent().getStringExtra("description");
		setContentView(R.layout.activity_add_line_description);
		initView();
		initListener();
		
        // Splitting "a--b-" gives "a", "" and "b", because trailing empties are dropped;
        // addLabelView skips the empty piece, so only two rows appear.
        String[] labels = description.split("-");
        if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
			    addLabelView(labels[i]);
			}
		}
        
	}
	

	private void initView() {
		initBackView();
		rightButton.setImageResource(R.drawable.top_save_ic);
		titleText.setText("线路描述");
		descriptionEdit = (EditText) findViewById(R.id.description_edit);
		addView = (View) findViewById(R.id.add_view);
		addText = (TextView) findViewById(R.id.add_text);
		labelLayout = (LinearLayout)findViewById(R.id.label_layout);
		setDesEditHint();
	}
	/**
	 * set hint text size
	 */
	private void setDesEditHint() {
        SpannableString ss = new SpannableString("请添加“景点名称/项目名称/目的地/”为线路标签。\n例：阿坝县，青海久治");
        // Applies a 12 dp size (second argument true) to the whole hint string only, leaving the
        // size of typed text alone.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12,true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        descriptionEdit.setHint(new SpannedString(ss));
	}

	private void initListener() {
		descriptionEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Visibility follows the trimmed text, so whitespace-only input hides the add
				// button, while the preview shows the untrimmed text.
				String str = s.toString().trim();
				if (str.length() > 0) {
					addView.setVisibility(View.VISIBLE);
					addText.setText(s.toString());
				} else {
					addView.setVisibility(View.GONE);
				}
			}
		});
		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_button:
					finish();
					break;
				case R.id.right_button:
					// Rebuilds the description from the rows in on-screen order, e.g. labels "a"
					// and "b" give "a-b"; every child of labelLayout is cast to LineLabelView, so
					// nothing else may be added to it.
					StringBuilder stringBuilder = new StringBuilder();
					for (int i = 0; i < labelLayout.getChildCount(); i++) {
						LineLabelView lineLabelView = (LineLabelView) labelLayout.getChildAt(i);
						if (i != 0) {
							stringBuilder.append("-");
						}
						stringBuilder.append(lineLabelView.getLabelText());
					}
					// No rows give an empty string, so a message is shown and the screen stays
					// open.
					if (TextUtils.isEmpty(stringBuilder)) {
						AppUtils.showMsgCenter(AddLineDescriptionActivity.this, "线路描述不能为空");
					} else {
						Intent intent = new Intent();
						intent.putExtra("description", stringBuilder.toString());
						intent.putExtra("position", position);
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				case R.id.add_view:
					// Added as typed, without trimming; clearing the edit afterwards also hides
					// addView through the text watcher.
					String label = descriptionEdit.getText().toString();
					if (TextUtils.isEmpty(label)) {
						AppUtils.showMsgCenter(AddLineDescriptionActivity.this, "线路标签不能为空");
					} else {
					    addLabelView(label);
						descriptionEdit.setText("");
					}
					break;
				default:
					break;
				}
			}
		};
		leftButton.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
		addView.setOnClickListener(buttonOnClickListener);
	}
	/**
	 * add Label View to layout
	 * @param text
	 */
	private void addLabelView(String text) {
		if (!TextUtils.isEmpty(text)) {
			LineLabelView lineLabelView = new LineLabelView(this);
			lineLabelView.setLabelText(text);
			labelLayout.setVisibility(View.VISIBLE);
			// Only a row added into an empty layout hides its separator, keeping the first row
			// free of one.
			if (labelLayout.getChildCount() == 0) {
				lineLabelView.setSeparateViewVisible(View.GONE);
			}
			labelLayout.addView(lineLabelView);
			lineLabelView.setParentView(labelLayout);
			lineLabelView.setOnViewRemoveListener(new ViewRemoveListener() {
				
				@Override
				public void onViewRemove() {
					// After a removal, the row now at index 0 may still show its separator, so it
					// is hidden here; an empty layout is left as is.
					if (labelLayout.getChildCount() > 0) {
						LineLabelView lineLabelView = (LineLabelView) labelLayout.getChildAt(0);
						lineLabelView.setSeparateViewVisible(View.GONE);
					}
				}
			});
		}
	}
	
	
	private void commit() {

	}


	@Override
	public void finish() {
		// closeInput runs after super.finish(), so both the back and save paths call it.
		super.finish();
		closeInput();
	}
	
}
