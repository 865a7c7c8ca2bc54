/*
 * Lets the user pick or type a label of the type given by the "lty" extra, then sends the choice
 * back as an AddLabel event on EventBus and closes. With the box empty, the list shows label
 * history cached per type in ACacheUtil. Typing starts a /feed/suggest search, and isRefresh and
 * shouldRefresh keep at most one search running: text typed meanwhile is remembered and searched
 * when the reply comes. A chosen or typed label is saved to history before the event is posted.
 */
package com.lordara.lordara.ui.feed;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.LabelInfo;
import com.lordara.lordara.ui.adapter.SearchLabelAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class FeedLabelSearchActivity extends BaseActionBarActivity{

	private EditText searchEdit;
	private TextView cancelButton;
	private TextView currentText;
	private ListView mListView;
	private SearchLabelAdapter mAdapter;
	/**
	 * True while a search request is running; set in startRefresh and cleared when the reply is
	 * handled.
	 */
	private boolean isRefresh;
	/**
	 * Set when text changes during a running search; shouldRefreshText then holds the newest raw
	 * text to search once the reply comes.
	 */
	private boolean shouldRefresh;
	private String shouldRefreshText;
	private int lty;//标签类型 1装备  2路线 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lty = getIntent().getIntExtra("lty", 0);
		setContentView(R.layout.activity_feedlabelsearch);
		initView();
	}
	
	private void initView(){
		searchEdit = (EditText)findViewById(R.id.label_edit);
		cancelButton= (TextView)findViewById(R.id.cancel_button);
		currentText = (TextView)findViewById(R.id.current_text);
		mListView = (ListView)findViewById(R.id.listview);
		mAdapter = new SearchLabelAdapter(this, new ArrayList<LabelInfo>());
		mListView.setAdapter(mAdapter);
		searchEdit.addTextChangedListener(textWatcher);
		cancelButton.setOnClickListener(buttonOnClickListener);
		currentText.setOnClickListener(buttonOnClickListener);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				LabelInfo labelInfo = (LabelInfo)mAdapter.getItem(position);
				saveLabelHistory(labelInfo);
				// Sends lbt when present and otherwise lbs as the label text, with the label's id
				// and this screen's type.
				EventBus.getDefault().post(new AppBusEvent.AddLabel(labelInfo.lbt != null ? labelInfo.lbt : labelInfo.lbs, labelInfo.lbi, lty));
				closeInput();
				finish();
			}
		});
		setAdapterHistory();
		if( lty == LabelInfo.TYPE_EQUIP ){
			searchEdit.setHint("搜索装备");
		} else if( lty == LabelInfo.TYPE_LOCATION ){
			searchEdit.setHint("搜索路线");
		} else {
			searchEdit.setHint("其他");
		}
	}
	
	private void setAdapterHistory(){
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("tk", loginUser.tk);
		params.put("lty", lty);
		// The history list replaces whatever suggestions were shown, and the header appears only
		// when that history is non-empty.
		mAdapter.list = ACacheUtil.getInstance().getLabelHistorys(lty);
		mAdapter.notifyDataSetChanged();
		if(mAdapter.getCount()>0){
			currentText.setText("搜索过的标签");
			currentText.setEnabled(false);
			currentText.setVisibility(View.VISIBLE);
		}else{
			currentText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts the query to /feed/suggest; parsing happens in doInBackground, and doInUI updates the
	 * list and starts any search that was queued meanwhile.
	 */
	private void doSearch(final String lsi){
		new HttpHelper(this).post(Request.getRequset("/feed/suggest"), "加载中...", new AbstractHttpListener() {

			// These carry the parsed "lsa" list from doInBackground to doInUI; result stays null
			// when the list is empty.
			int listSize;
			List<LabelInfo> result;
			@Override
			public void doInBackground(Request request, Response response){
				if(response.getSuccess() >= Constants.STATUS_SUCCESS){
					List<LabelInfo> list = response.listFrom(LabelInfo.class, "lsa");
					listSize = list.size();
					if(listSize>0){
						result = list;
					}
				}
			}
			
			@Override
			public void doInUI(Request request, Response response){
				if(response.getSuccess() >= Constants.STATUS_SUCCESS){
					// Suggestions are applied only if some were found and the box still holds
					// text, so clearing the box during a request keeps the history list.
					if(listSize>0 && searchEdit.getText().toString().trim().length()>0){
						mAdapter.list = result;
						mAdapter.notifyDataSetChanged();
					}
					isRefresh = false;
					// Searches the text typed while the request was running, so only the latest
					// text is sent, not every change.
					if(shouldRefresh){
						startRefresh(shouldRefreshText);
					}
				}else{
					AppUtils.showMsgCenter(FeedLabelSearchActivity.this, response.getMsg());
					// On failure the flags are reset only for this request id, dropping any queued
					// search.
					if(request.requestId.equals("/feed/suggest")){
						isRefresh = false;shouldRefresh = false;
					}
				}
			}
			
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("lty", lty);
				params.put("lsi", lsi);
				return params;
			}
		});
	}
	  
	/**
	 * Marks a request as running and clears the queue before sending, so edits during the request
	 * are queued, not sent.
	 */
	private void startRefresh(String text){
		isRefresh = true;shouldRefresh = false;
		doSearch(text);
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString().trim();
			if(str.length()>0){
				currentText.setText("选择标签："+str);
				currentText.setEnabled(true);
				currentText.setVisibility(View.VISIBLE);
				// With no request running, old suggestions are cleared and a search starts;
				// otherwise the text is only queued.
				if(!isRefresh){
					mAdapter.list = new ArrayList<LabelInfo>();
					mAdapter.notifyDataSetChanged();
					startRefresh(str);
				}else{
					shouldRefresh = true;shouldRefreshText = searchEdit.getText().toString();
				}
			}else{
				// An empty box cancels any queued search and shows the history again.
				shouldRefresh = false;
				setAdapterHistory();
			}
		}
	};
	
  /** 按钮监听器 */
	View.OnClickListener buttonOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			switch (v.getId()) {
				case R.id.cancel_button:
					finish();
					closeInput();
					// Cancel posts an AddLabel event built with no arguments, as the back key
					// does.
					EventBus.getDefault().post(new AppBusEvent.AddLabel());
					break;
				case R.id.current_text:
					String text = searchEdit.getText().toString().trim();
					if(text.length()>0){
						finish();
						closeInput();
						LabelInfo labelInfo = new LabelInfo();
						// A typed label has no server id, so it is saved with lbt only and posted
						// with id 0.
						labelInfo.lty = lty; labelInfo.lbt = text;
						saveLabelHistory(labelInfo);
						EventBus.getDefault().post(new AppBusEvent.AddLabel(text, 0, lty));
					}
					break;
				default:
					break;
			}
		}
	};
	
	public void saveLabelHistory(LabelInfo labelInfo){
		// Stamps the screen's type on the label so history is stored under the same lty that
		// setAdapterHistory reads.
		labelInfo.lty = lty;
		ACacheUtil.getInstance().saveLabelHistory(labelInfo);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			closeInput();
			EventBus.getDefault().post(new AppBusEvent.AddLabel());
		}
		// Returns false for every key, after handling back the same way as the cancel button.
		return false;
	}	

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.zoom_out_enter, R.anim.zoom_out_exit);
	}
	
}
