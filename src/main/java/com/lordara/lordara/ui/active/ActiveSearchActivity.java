/*
 * Searches activities by keyword and shows the results in a paged list. Typing shows a "搜索:" row,
 * and tapping that row or pressing the keyboard's search action runs doSearch. doSearch fixes the
 * keyword and requests the first page. Scrolling to the end asks for the next page after the
 * adapter's last id. getActivities parses the reply off the UI thread, then replaces or extends
 * the adapter list and switches the loading, empty, error and load-more states.
 */
package com.lordara.lordara.ui.active;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.ui.adapter.ActiveAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ActiveSearchActivity extends BaseActionBarActivity {
	private LoadMoreListView mListView;
	private ActiveAdapter mAdapter;
	private EditText searchEdit;
	private TextView searchButton;
	private View searchView;
	private TextView cancelButton;

	/**
	 * The keyword is fixed when a search starts, so load-more and retry reuse it even if the edit
	 * text has changed since.
	 */
	private String keyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activesearch);

		initView();

		initListener();
	}

	private void initView() {
		searchButton = (TextView) findViewById(R.id.search_button);	
		cancelButton = (TextView) findViewById(R.id.cancel_button);
		
		searchView = findViewById(R.id.search_layout);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		mListView = (LoadMoreListView) findViewById(R.id.list_view);		
		mListView.setOnMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// A non-zero d marks a follow-up page, which doInUI appends instead of replacing
				// the list.
				getActivities(1, mAdapter.getLastId());
			}
		});

		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);

		mAdapter = new ActiveAdapter(this, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
	}

	private void initListener() {
		View.OnClickListener myClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.search_layout:
					doSearch();
					break;
				case R.id.cancel_button:
					finish();
					break;
				}
			}
		};

		cancelButton.setOnClickListener(myClickListener);		
		searchView.setOnClickListener(myClickListener);

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
				}
				// Returning false leaves the event unconsumed, so the default editor handling
				// still runs after the search.
				return false;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String key = s.toString().trim();
				// The check uses the trimmed text but the label shows the raw text. Input of only
				// spaces hides the row, while " ab" shows "搜索:  ab".
				if (key.length() > 0) {
					searchView.setVisibility(View.VISIBLE);
					searchButton.setText("搜索: " + s.toString());
				} else {
					searchView.setVisibility(View.GONE);
				}
			}
		});
	}

	private void doSearch() {
		keyword = searchEdit.getText().toString().trim();

		// An empty or blank keyword sends no request and leaves the current results as they are.
		if (keyword.length() > 0) {
			closeInput();
			showLoading();
			getActivities(0, 0);
		}
	}

	/**
	 * d selects the mode: 0 replaces the list, and any other value appends to it. aci is the id to
	 * continue after. Both are sent only when aci is non-zero, so a first page has no paging
	 * parameters.
	 */
	private void getActivities(final int d, final int aci) {

		new HttpHelper(this).post(Request.getRequset("/activity/activity_of_keyword"), new AbstractHttpListener() {
			// These hold the parsed page between doInBackground and doInUI. They stay unset when
			// the status is below STATUS_SUCCESS, and doInUI reads them only on success.
			List<Active> list;
			int listSize;

			@Override
			public void doInBackground(Request req, Response response) {
				super.doInBackground(req, response);
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					// Items are read from the "aca" field, and a missing array becomes an empty
					// list so that later size and addAll calls work.
					list = response.listFrom(Active.class, "aca");
					if (list == null)
						list = new ArrayList<Active>();
					listSize = list.size();
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request req) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("ackw", keyword);

				if (aci != 0) {
					params.put("d", d);
					params.put("aci", aci);
				}

				return params;
			}

			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				if (status >= Constants.STATUS_SUCCESS) {
					if (d == 0) {
						mAdapter.list = list;

						// An empty first page switches to the empty view, whose retry repeats the
						// search. Otherwise the suggestion row is hidden, since the results now
						// fill the list.
						if (mAdapter.getCount() == 0) {
							showEmpty();
						} else {
							hideLoading();
							searchView.setVisibility(View.GONE);
						}

						mListView.setDoMoreEnable(true);
					} else {
						mAdapter.list.addAll(list);

					}

					// An empty page also stops load-more, so a final page of zero items ends
					// paging even when the status is success.
					if (status == Constants.STATUS_NO_DATA || listSize == 0) {
						mListView.doneNoData();
					} else {
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					AppUtils.showMsgCenter(ActiveSearchActivity.this, response.getMsg());

					// A failed first page shows the retry view only if nothing is listed yet.
					// Existing results stay visible and just lose the loading overlay.
					if (d == 0) {
						if (mAdapter.getCount() == 0) {
							showError();
						} else {
							hideLoading();
						}
					} else {
						mListView.doneError();
					}
				}
			}
		});

	}

	@Override
	protected View getLoadingTargetView() {
		return mListView;
	}

	public void showError() {
		super.showError(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				// Load-more is turned back on before the retry, because the failed or empty load
				// may have left it off.
				mListView.setDoMoreEnable(true);
				getActivities(0, 0);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0, 0);
			}
		});
	}
}
