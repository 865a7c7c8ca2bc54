/*
 * Edits an ordered list of scenic spots, each shown as an ActiveScenicView row in scenicLayout.
 * The "scenics" extra fills the rows at start. The add button opens AddActiveScenicInfoActivity,
 * and its result either refreshes the row at the returned position or adds a new row at the end.
 * On save, the list is rebuilt from the rows' getScenic values in layout order and returned as
 * "scenics", so what is saved comes from the rows, not from the field.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.model.ActiveScenic;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.view.ActiveScenicView;

import java.util.ArrayList;

/**
 * 添加活动景点
 * 
 */
public class AddActiveScenicActivity extends BaseBackImageActivity {
	private TextView addButton;
	private LinearLayout scenicLayout;
	private ArrayList<ActiveScenic> scenics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scenics = getIntent().getParcelableArrayListExtra("scenics");
		setContentView(R.layout.activity_add_active_scenic);
		initView();
		if (scenics != null) {
			for (int i = 0; i < scenics.size(); i++) {
				ActiveScenic as = scenics.get(i);
				addScenicLayout(as);
			}
		}
	}

	private void initView() {
		initBackView();
		titleText.setText("景点介绍");
		rightButton.setImageResource(R.drawable.top_save_ic);
		addButton = (TextView) findViewById(R.id.add_scenic_button);
		scenicLayout = (LinearLayout) findViewById(R.id.scenic_layout);

		addButton.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
	}

	private void addScenicLayout(ActiveScenic as) {
		ActiveScenicView scenicView = new ActiveScenicView(this);
		// A row's index is the number of rows before it, so the first row gets 0; a later result
		// uses this index to find the row again through getChildAt.
		int position = scenicLayout.getChildCount();
		scenicView.initData(as, position);
		scenicLayout.addView(scenicView);
		if (scenics == null) {
			scenics = new ArrayList<ActiveScenic>();
		}
		// Items passed in at start are already in scenics, so this check keeps them from being
		// added twice.
		if (!scenics.contains(as)) {
			scenics.add(as);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == Constants.CODE_ADD_SCENIC) {
			if (data != null) {
				ActiveScenic as = data.getParcelableExtra("scenic");
				// A missing position (-1) means a new scenic spot, which is added as a new row; a
				// position of zero or more updates the existing row at that index.
				int position = data.getIntExtra("position", -1);
				if (position >= 0) {
					ActiveScenicView scenicView = (ActiveScenicView) scenicLayout.getChildAt(position);
					scenicView.initData(as, position);
				} else
					addScenicLayout(as);
			}
		}
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.add_scenic_button:
				intent = new Intent(AddActiveScenicActivity.this,AddActiveScenicInfoActivity.class);
				startActivityForResult(intent, Constants.CODE_ADD_SCENIC);
				break;
			case R.id.right_button:
				intent = new Intent();
				// The list is emptied and refilled from the rows, so any edits made to the rows
				// are what gets returned.
				if (scenics != null)
					scenics.clear();
				else
					scenics = new ArrayList<ActiveScenic>();
				for (int i = 0; i < scenicLayout.getChildCount(); i++) {
					ActiveScenicView scenicView = (ActiveScenicView) scenicLayout.getChildAt(i);
					scenics.add(scenicView.getScenic());
				}
				intent.putParcelableArrayListExtra("scenics", scenics);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	};

	/**
	 * closeInput runs after super.finish() on every way of closing this screen, including the save
	 * button.
	 */
	@Override
	public void finish() {
		super.finish();
		closeInput();
	}
}
