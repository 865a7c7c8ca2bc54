/*
 * Shows a yes/no questionnaire for one outdoors line and posts the answers back to the server.
 * onActivityCreated reads the line from the "outdoorsInfo" argument and builds a ListView whose
 * footer holds a free-text "other" field and a commit button. It then queues a request for the
 * question list, which fills the adapter. Each row writes the user's choice straight into its
 * QuestionBean as status 1 or 0, so the adapter's list is the shared state that applyQuestion
 * later turns into the answer payload. The "other" text is edited in a separate screen and copied
 * back in onActivityResult.
 */
package com.lordara.lordara.ui.outdoors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.AnswerBean;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.bean.QuestionBean;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.UserEditActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class OutdoorsBottomQAFragement extends BaseFragment implements OnClickListener {

    /**
     * Read only by getQuestionList: when true the fetch shows a loading message, otherwise it runs
     * with no message at all.
     */
    public boolean isVisibile;
    private TextView otherText;
    private ListView listView;
    private OutdoorsInfo outdoorsInfo;
    private View bottomView;
    private TextView titleText;
    private OutdoorsQAAdapter outdoorsQAAdapter;

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.verticalview_list_layout, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be given an arguments bundle holding a serializable "outdoorsInfo";
        // without a bundle getArguments returns null and this line throws.
        outdoorsInfo = (OutdoorsInfo) getArguments().getSerializable(
                "outdoorsInfo");
        initView();
        initListener();
        // The fetch is posted to run on a later turn of the main looper, after initView has
        // attached the adapter that the reply fills.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getQuestionList();
            }
        });
    }

    /**
     * Posts line_id and token, then handles the reply in two steps: doInBackground parses
     * question_list into the listener's own field, and doInUI reads that field, so it relies on
     * doInBackground having run first for the same response.
     */
    private void getQuestionList() {
        String loadingMsg = null;
        if (isVisibile) {
            loadingMsg = "获取问卷列表...";
        }
        new HttpHelper(mActivity)
                .post(Request.getRequset("/outingstrategy/app/line_sys/questionnaire"),
                        loadingMsg, new AbstractHttpListener() {
                            // Carries the parsed list from doInBackground to doInUI; it belongs to
                            // this one request, so a retry gets a fresh list.
                            private List<QuestionBean> questionBeens;

                            @Override
                            public void doInUI(Request request, Response response) {
                                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                                    // A non-empty list replaces the adapter's data wholesale,
                                    // which also drops any answers chosen before a refetch; an
                                    // empty list shows the empty view, whose click retries the
                                    // whole fetch.
                                    if (!questionBeens.isEmpty()) {
                                        outdoorsQAAdapter.list = questionBeens;
                                        outdoorsQAAdapter.notifyDataSetChanged();
                                    } else {
                                        showEmpty(new OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    View v) {
                                                getQuestionList();
                                            }
                                        });
                                    }
                                } else {
                                    // On a failed status the server's message is shown and the
                                    // list is left as it was.
                                    AppUtils.showMsg(mActivity, response.getMsg());
                                }
                            }

                            @Override
                            public void doInBackground(Request request,
                                    Response response) {
                                super.doInBackground(request, response);
                                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                                    questionBeens = response.listFrom(
                                            QuestionBean.class, "question_list");
                                }
                                // After this, questionBeens is never null: a failed status or a
                                // missing question_list key both leave an empty list.
                                if (questionBeens == null)
                                    questionBeens = new ArrayList<QuestionBean>();
                            }

                            @Override
                            public TreeMap<String, Object> getParams(
                                    Request request) {
                                TreeMap<String, Object> map = new TreeMap<String, Object>();
                                map.put("line_id", outdoorsInfo.getId());
                                map.put("token", loginUser.tk);
                                return map;
                            }
                        });
    }

    /**
     * Builds the list once per view: the footer is inflated by hand so its "other" and commit
     * views can be found before listeners are attached. addFooterView comes before setAdapter,
     * which ListView requires on older Android versions.
     */
    protected void initView() {
        bottomView = LayoutInflater.from(mActivity).inflate(
                R.layout.outdoors_info_bottom_qa_layout, null);
        titleText = (TextView) bottomView
                .findViewById(R.id.outdoors_info_qa_title_tv);
        otherText = (TextView) bottomView
                .findViewById(R.id.outdoors_info_qa_other_tv);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setVerticalScrollBarEnabled(false);
        outdoorsQAAdapter = new OutdoorsQAAdapter(mActivity);
        listView.addFooterView(bottomView);
        listView.setAdapter(outdoorsQAAdapter);
    }

    private void initListener() {
        otherText.setOnClickListener(this);
        bottomView.findViewById(R.id.outdoors_info_qa_commit_tv)
                .setOnClickListener(this);
    }

    /**
     * Binds QuestionBean rows, reusing each row's ViewHolder through the view tag so recycled rows
     * skip inflation and lookups.
     */
    static class OutdoorsQAAdapter extends SimpleBaseAdapter<QuestionBean> {
        public OutdoorsQAAdapter(Activity context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A null convertView means no row can be recycled, so a new row is inflated and its
            // holder stored as the tag; otherwise the stored holder is reused.
            if (convertView == null) {
                viewHolder = ViewHolder.initView(mActivity);
                convertView = viewHolder.itemView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rebinding on every call points a recycled holder at this position's bean, so its
            // icons and clicks no longer belong to the row it showed before.
            viewHolder.initData((QuestionBean) getItem(position));
            return convertView;
        }
    }

    /**
     * Holds one row's views plus the bean it currently shows; the click listeners read
     * mQuestionBean at click time rather than capturing a bean.
     */
    static class ViewHolder {
        public TextView conentText;
        public CheckedTextView yesImage;
        public CheckedTextView noImage;
        public View itemView;
        /**
         * Replaced on every initData, so a click always updates the question now in the row, not
         * one it showed before recycling.
         */
        private QuestionBean mQuestionBean;

        public static ViewHolder initView(Context context) {
            ViewHolder viewHolder = new ViewHolder();
            View view = LayoutInflater.from(context).inflate(
                    R.layout.outdoors_info_qa_item_layout, null);
            viewHolder.itemView = view;
            viewHolder.conentText = (TextView) view
                    .findViewById(R.id.outdoors_info_qa_content_tv);
            viewHolder.yesImage = (CheckedTextView) view
                    .findViewById(R.id.outdoors_info_qa_yes_tv);
            viewHolder.noImage = (CheckedTextView) view
                    .findViewById(R.id.outdoors_info_qa_no_tv);
            return viewHolder;
        }

        /**
         * Icons follow status: 1 marks yes, 0 marks no, and any other value, such as -1 for an
         * unanswered question, shows both unmarked.
         */
        public void initData(QuestionBean questionBean) {
            mQuestionBean = questionBean;
            conentText.setText(questionBean.getQuestion());
            yesImage.setCompoundDrawablesWithIntrinsicBounds(
                    questionBean.getStatus() == 1 ? R.drawable.outdoors_info_equipment_has_ico
                            : R.drawable.outdoors_info_equipment_no_ico, 0, 0, 0);
            noImage.setCompoundDrawablesWithIntrinsicBounds(
                    questionBean.getStatus() == 0 ? R.drawable.outdoors_info_equipment_has_ico
                            : R.drawable.outdoors_info_equipment_no_ico, 0, 0, 0);
            // Clicks write status into the bean and swap the two icons directly without
            // notifyDataSetChanged, so the choice survives scrolling only because it lives in the
            // bean that applyQuestion later reads.
            yesImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQuestionBean.setStatus(1);
                    yesImage.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.outdoors_info_equipment_has_ico, 0, 0,
                            0);
                    noImage.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.outdoors_info_equipment_no_ico, 0, 0, 0);
                }
            });
            noImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQuestionBean.setStatus(0);
                    yesImage.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.outdoors_info_equipment_no_ico, 0, 0, 0);
                    noImage.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.outdoors_info_equipment_has_ico, 0, 0,
                            0);
                }
            });
        }
    }

    /**
     * Walks the adapter's list in order and stops at the first question whose status is -1,
     * showing a message and sending nothing. For example, statuses 1, 0, 1 give three AnswerBeans
     * with those values, while 1, -1, 0 sends nothing. An empty list passes the loop and submits
     * no answers.
     */
    private void applyQuestion() {
        // Declared final so the request listener's getParams can read it when the request is
        // built.
        final List<AnswerBean> questionAnswers = new ArrayList<>();
        for (QuestionBean questionBean : outdoorsQAAdapter.list) {
            if (questionBean.getStatus() == -1) {
                AppUtils.showMsg(mActivity, "问卷未完成");
                return;
            }
            AnswerBean answerBean = new AnswerBean();
            answerBean.setId(questionBean.getId());
            answerBean.setValue(questionBean.getStatus());
            questionAnswers.add(answerBean);
        }
        new HttpHelper(mActivity)
                .post(Request.getRequset("/outingstrategy/app/line_sys/answer"),
                        "提交中...", new AbstractHttpListener() {

                            @Override
                            public void doInUI(Request request, Response response) {
                                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                                    AppUtils.showMsg(mActivity, "提交完成");
                                } else {
                                    AppUtils.showMsg(mActivity, response.getMsg());
                                }
                            }

                            @Override
                            public TreeMap<String, Object> getParams(
                                    Request request) {
                                // The "answer" parameter is a JSON object text whose "answers"
                                // value is the Gson output stored as a JSON string, so the answer
                                // array is encoded twice, as in {"answers":"[...]"}.
                                TreeMap<String, Object> map = new TreeMap<String, Object>();
                                map.put("token", loginUser.tk);
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("answers",
                                            new Gson().toJson(questionAnswers));
                                    // "other" is added only when the footer text is non-empty, so
                                    // a blank field leaves the key out entirely.
                                    if (!TextUtils.isEmpty(otherText.getText()
                                            .toString()))
                                        object.put("other", otherText.getText()
                                                .toString());
                                    map.put("answer", object.toString());
                                } catch (Exception e) {
                                    // If building the JSON throws, the trace is printed and the
                                    // map goes out with the token but without "answer".
                                    e.printStackTrace();
                                }
                                return map;
                            }
                        });
    }

    /**
     * The "other" field opens UserEditActivity with the current text, a title and a 200 character
     * limit; the edited text comes back through onActivityResult under CODE_EDIT.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.outdoors_info_qa_other_tv:
            Intent intent = new Intent(mActivity, UserEditActivity.class);
            intent.putExtra("field", "content");
            intent.putExtra("title", "其它");
            intent.putExtra("maxLenght", 200);
            // A null getText is sent as an empty string, so the editor always receives a value.
            intent.putExtra("value", otherText.getText() != null ? otherText
                    .getText().toString() : "");
            startActivityForResult(intent, Constants.CODE_EDIT);
            break;
        case R.id.outdoors_info_qa_commit_tv:
            // Submission is refused while the adapter has no list at all; an empty list still goes
            // on to applyQuestion.
            if (outdoorsQAAdapter.list == null) {
                AppUtils.showMsg(mActivity, "问卷信息异常");
                break;
            }
            applyQuestion();
            break;
        default:
            break;
        }
    }

    /**
     * Only RESULT_OK replies for CODE_EDIT change anything: the "value" extra replaces the footer
     * text that applyQuestion sends as "other". A null data intent leaves the text as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case Constants.CODE_EDIT:
            if (data != null) {
                String value = data.getStringExtra("value");
                otherText.setText(value);
            }
            break;
        default:
            break;
        }
    }
}
