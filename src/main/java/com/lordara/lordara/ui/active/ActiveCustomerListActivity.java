/*
 * Shows the user's saved travellers in a pull-to-refresh list where each row can be ticked, edited
 * or deleted, and returns the ticked ones to the caller. selList is seeded from the "enrollList"
 * extra and shared by the adapter's check boxes, the delete callback and the confirm button, which
 * sends it back under the same key. getCustomer loads the list, parsing it in doInBackground and
 * swapping the adapter's data in doInUI. The create button and row taps open
 * ActiveCustomerAddActivity for a result, and a successful save triggers a full reload rather than
 * patching one row.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** 常用旅客列表 */
public class ActiveCustomerListActivity extends BaseBackTextActivity {

    private PullMoreListFrame mPullFrame;
    private LoadMoreListView mListView;
    private ActiveCustomerAdapter mAdapter;

    private TextView confirmButton;
    /**
     * Defaults to true when the extra is absent.
     */
    private boolean showConfirm; // 是否显示 底部的 确认按钮

    /**
     * Holds the ticked travellers; it is never null after onCreate, so the adapter and listeners
     * use it without checks.
     */
    private ArrayList<ActiveEnrollInfo> selList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_choose);
        showConfirm = getIntent().getBooleanExtra("showConfirm",true);
        // A caller can pass its previous selection so those rows start ticked.
        selList = getIntent().getParcelableArrayListExtra("enrollList");
        if(selList == null){
            selList = new ArrayList<>();
        }
        initView();
        initListener();
        showLoading();
        // The first load passes POLICY_ON_NET_ERROR, while every reload on this screen passes
        // POLICY_NET_ONLY.
        getCustomer(CachePolicy.POLICY_ON_NET_ERROR);
    }

    private void initView(){

        initBackView();
        titleText.setText("常用旅客");
        rightButton.setText("创建旅客");

        confirmButton = (TextView) findViewById(R.id.confirm_button);
        if(!showConfirm){
            confirmButton.setVisibility(View.GONE);
        }

        mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
        mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mListView.setDoMoreEnable(true);
                getCustomer(CachePolicy.POLICY_NET_ONLY);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
                                             View header) {
                // A pull only starts a refresh when the list is scrolled to its top, as decided by
                // the library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content,
                        header);
            }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(R.drawable.list_selector_trans);
        // Starts empty; each successful load replaces the adapter's list reference wholesale.
        mAdapter = new ActiveCustomerAdapter(this, new ArrayList<ActiveEnrollInfo>());
        mListView.setAdapter(mAdapter);
    }

    private void initListener() {
        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.confirm_button:
                        // Returns selList itself, reflecting every tick, untick and delete made on
                        // this screen.
                        Intent data = new Intent();
                        data.putParcelableArrayListExtra("enrollList",selList);
                        setResult(Activity.RESULT_OK,data);
                        finish();
                        break;
                    case R.id.right_button:
                        Intent intent = new Intent(ActiveCustomerListActivity.this,ActiveCustomerAddActivity.class);
                        // New and edited travellers share this request code, so onActivityResult
                        // handles both with one reload.
                        startActivityForResult(intent,Constants.CODE_ADD_CUSTOMER);
                        break;
                }
            }
        };
        rightButton.setOnClickListener(myClickListener);
        confirmButton.setOnClickListener(myClickListener);
    }

    /** 获取常用旅客列表 */
    private void getCustomer(CachePolicy cachePolicy) {
        new HttpHelper(this).post(Request.getRequset("/activity/list_customer"),
                cachePolicy,
                new AbstractHttpListener() {
                    int listSize = 0;
                    // list is written in doInBackground and read in doInUI; a fresh listener per
                    // request keeps one load's result separate from another's.
                    List<ActiveEnrollInfo> list;

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<>();
                        params.put("tk", loginUser.tk);
                        return params;
                    }

                    @Override
                    public void doInBackground(Request request, Response response) {
                        super.doInBackground(request, response);
                        // Any status at or above STATUS_SUCCESS counts as success here; a missing
                        // "customer_array" gives an empty list rather than null.
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS){
                            list = response.listFrom(ActiveEnrollInfo.class, "customer_array");
                            if (list == null) list = new ArrayList<>();
                            listSize = list.size();
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {

                            // The old rows are dropped entirely; ticks survive the swap because
                            // getView reads them from selList, not from the list.
                            mAdapter.list = list;
                            mAdapter.notifyDataSetChanged();
                            mPullFrame.refreshComplete();
                            // A successful load with zero rows shows the empty view, whose tap
                            // reloads from the network.
                            if(mAdapter.getCount() == 0){
                                showEmpty();
                            } else {
                                hideLoading();
                            }
                        } else {
                            AppUtils.showMsgCenter(ActiveCustomerListActivity.this, response.getMsg());
                            mPullFrame.refreshComplete();
                            // When rows are already shown, a failed refresh keeps them and only
                            // shows the message; the error view covers the screen only when the
                            // list is empty.
                            if(mAdapter.getCount() == 0) {
                                showError();
                            }
                        }
                    }
                });
    }

    /**
     * Sends the row's acei as id; the local lists change only after the server reports success.
     */
    private void delCustomer(final ActiveEnrollInfo info){
        new HttpHelper(this).post(Request.getRequset("/activity/del_customer"),
                "提交中...",
                new AbstractHttpListener() {
                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<>();
                        params.put("tk", loginUser.tk);
                        params.put("id", info.acei);
                        return params;
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS){
                            // The deleted traveller leaves both the displayed list and selList.
                            mAdapter.list.remove(info);
                            // Removing it here means the confirm button does not return the
                            // deleted traveller.
                            selList.remove(info);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            AppUtils.showMsgCenter(ActiveCustomerListActivity.this, response.getMsg());
                        }
                    }
                });
    }


    @Override
    protected View getLoadingTargetView() {
        // Loading, empty and error views are placed over the pull frame rather than the whole
        // screen.
        return mPullFrame;
    }

    public void showError() {
        // Retry shows the loading view and reloads from the network only.
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getCustomer(CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        // Like the error view, a tap on the empty view shows the loading view and reloads from the
        // network only.
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getCustomer(CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Intent returned by the edit screen is not read; the whole list is fetched again
        // instead.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case Constants.CODE_ADD_CUSTOMER:
                    // An empty screen switches to the full loading view and fetches directly;
                    // otherwise autoRefresh plays the pull animation and runs onRefreshBegin,
                    // which reloads with POLICY_NET_ONLY.
                    if(mAdapter.getCount() == 0) {
                        /** 添加旅客成功，展示“加载中”界面 */
                        showLoading();
                        getCustomer(CachePolicy.POLICY_NET_ONLY);
                    } else {
                        mPullFrame.autoRefresh();
                    }
                    break;
            }
        }
    }

    // =============== 选择旅客 数据支配者
    class ActiveCustomerAdapter extends SimpleBaseAdapter<ActiveEnrollInfo>{

        public ActiveCustomerAdapter(Activity context, List<ActiveEnrollInfo> list) {
            super(context, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // list is the adapter's current data, replaced by getCustomer, and position indexes
            // into it.
            final ActiveEnrollInfo info = list.get(position);
            final ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated once and then reused through the ViewHolder stored in the
                // view's tag.
                convertView = inflater.inflate(R.layout.item_active_customer, null);
                holder = new ViewHolder();
                holder.phoneText = (TextView) convertView.findViewById(R.id.phone_text);
                holder.realnameText = (TextView) convertView.findViewById(R.id.realname_text);
                holder.idcardText = (TextView) convertView.findViewById(R.id.idcard_text);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
                holder.itemLayout = convertView.findViewById(R.id.item_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.realnameText.setText("旅客姓名：" + info.acern);
            holder.phoneText.setText("联系方式：" + info.acec);
            // 复用的 view 上旧的监听不能响应本次的勾选状态
            holder.checkBox.setOnCheckedChangeListener(null);
            // Tick state is recomputed from selList on every bind, so a recycled row shows this
            // traveller's membership and not its previous row's; contains relies on
            // ActiveEnrollInfo's equals.
            if(selList != null && selList.contains(info)){
                holder.checkBox.setChecked(true);
            }else {
                holder.checkBox.setChecked(false);
            }

            // An empty or null aceuin hides the ID line; visibility is set both ways because a
            // recycled row may carry the other state.
            if(TextUtils.isEmpty(info.aceuin)){
                holder.idcardText.setVisibility(View.GONE);
            } else {
                holder.idcardText.setVisibility(View.VISIBLE);
                holder.idcardText.setText("身份证：" + info.aceuin);
            }

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActiveCustomerListActivity.this,ActiveCustomerAddActivity.class);
                    intent.putExtra("enrollInfo",info);
                    // The position goes to the edit screen and comes back in its result, but the
                    // reload on return rebuilds the whole list.
                    intent.putExtra("position",position);
                    startActivityForResult(intent,Constants.CODE_ADD_CUSTOMER);
                }
            });

            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String[] args = {"删除旅客"};
                    // The dialog offers a single entry, and choosing it deletes this row's
                    // traveller.
                    DialogImpl.getInstance().showItemDialog(ActiveCustomerListActivity.this, null, args,
                            new DialogCallBack() {
                                @Override
                                public void onClick(int what) {
                                    delCustomer(info);
                                }
                            });
                    // Returning true consumes the long press.
                    return true;
                }
            });

            // Attached only after setChecked above, so binding a row never adds to or removes from
            // selList; only user taps do.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        selList.add(info);
                    } else {
                        selList.remove(info);
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs once per inflated row instead of on
         * every bind.
         */
        final class ViewHolder {
            TextView phoneText, realnameText, idcardText;
            CheckBox checkBox;
            View itemLayout;
        }
    }

}
