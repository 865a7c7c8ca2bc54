/*
 * Lets the user ask to join a group, sending a short verification message with the request. The
 * group arrives as a serializable intent extra: its gn fills the title, and its gi is posted to
 * /group/apply together with the login token and the typed text. Either the keyboard's Done action
 * or the right button starts the submission. On success the returned group is written to the model
 * cache on the background callback, a notice is shown, and the screen closes one second later.
 */
package com.lordara.lordara.ui.group;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.List;
import java.util.TreeMap;

public class GroupApplyEditActivity extends BaseBackTextActivity {
	private EditText editText;
	private String info;
	private Group group;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 获取传递参数
		group = (Group) getIntent().getSerializableExtra("group");

		// Callers must put a Group under "group" before this runs, because initView reads group.gn
		// at once and applyGroup later reads group.gi.
		setContentView(R.layout.activity_edit);
		initView();

	}

	private void initView() {
		initBackView();
		editText = (EditText) findViewById(R.id.edit_text);
		editText.setHint("申请加入验证");

		titleText.setText("申请加入 " + group.gn);

		rightButton.setText("提交");
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					info = editText.getText().toString().trim();
					// The Done key submits only when the trimmed text is non-empty, so blank input
					// sends nothing from the keyboard. Returning false leaves the editor's default
					// handling of the action in place.
					if (info.length() > 0) {
						applyGroup();
					}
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

				info = editText.getText().toString().trim();
				// The right button always submits. Empty input becomes a single space, so "gam"
				// still carries a non-empty message.
				if (info.length() == 0) {
					info = " ";
				}

				applyGroup();
				closeInput();
				break;

			}
		}
	};

	private void applyGroup() {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/group/apply"), "申请提交中...",
				new AbstractHttpListener() {

					@Override
					public void doInBackground(Request request,
							Response response) {
						// This runs off the UI thread. Only the first entry of the "gsa" list
						// replaces the group field and is saved to ModelCacheUtil.
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							List<Group> list = response.listFrom(Group.class,
									"gsa");
							if (list.size() > 0) {
								group = list.get(0);

								ModelCacheUtil.getInstance().saveGroup(group);

							}
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(GroupApplyEditActivity.this,
									"申请成功，等待管理员确认");

							// The 1000 ms delay keeps the centred success message visible before
							// the screen closes. Posting through editText runs finish on the UI
							// thread.
							editText.postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, 1000);

						} else {
							AppUtils.showMsgCenter(GroupApplyEditActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> parameters = new TreeMap<String, Object>();
						parameters.put("tk", loginUser.tk);
						parameters.put("gi", group.gi);
						// getParams reads info when the request is built, so it carries whichever
						// text the triggering path stored.
						parameters.put("gam", info);
						return parameters;
					}
				});
	}

	@Override
	public void finish() {
		super.finish();
		// Both the left button and the delayed close after success go through finish, so
		// closeInput runs on every exit path.
		closeInput();
	}

}
