/*
 * Edits one scheduled session (ActiveArrange) of an activity and returns it to the caller. The
 * launching intent supplies the arrange, its index ("position") and the required day span ("day").
 * Start, end and enrollment-deadline pickers write into arrange at once, while gathering points
 * live as ActiveSetView rows in setLayout. Each row picks its place by starting
 * AddActiveSetActivity with CODE_ADDRESS, and onActivityResult sends the place back to the row at
 * the returned index, so row order in setLayout is the key both sides share. On save, set_info is
 * rebuilt from the rows and validated before RESULT_OK carries the arrange and position back.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.helper.DateChooseHelper;
import com.lordara.lordara.listener.DateChooseListener;
import com.lordara.lordara.model.ActiveArrange;
import com.lordara.lordara.model.ActiveSet;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.ActiveSetView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AddActiveArrangeActivity extends BaseBackImageActivity {
    /**
     * Edited in place: the date fields change as soon as a picker reports a value, but set_info
     * changes only when save is tapped.
     */
    private ActiveArrange arrange;

    /**
     * acst and acet are shown as dates only, while acert is shown with hours and minutes through
     * sdfTime.
     */
    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private TextView startTimeText, endTimeText, enrollTimeText, addButton;
    private View startTimeView, endTimeView, enrollTimeView;
    private LinearLayout setLayout;
    /**
     * position is the session's index, echoed back in the result and used in the title; day is the
     * exact span TimeUtil.daysOfTwo must report between end and start.
     */
    private int position, day;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are -1 for position and 1 for day; a missing arrange is replaced by a new one
        // so the form opens empty.
        arrange = getIntent().getParcelableExtra("arrange");
        position = getIntent().getIntExtra("position", -1);
        day = getIntent().getIntExtra("day", 1);
        if (arrange == null)
            arrange = new ActiveArrange();
        setContentView(R.layout.activity_add_active_arrange);
        initView();
        // A value of 0 or less counts as unset, and the label keeps its layout text.
        if (arrange.acst > 0)
            startTimeText.setText(sdfDate.format(new Date(arrange.acst)));
        if (arrange.acet > 0)
            endTimeText.setText(sdfDate.format(new Date(arrange.acet)));
        if (arrange.acert > 0)
            enrollTimeText.setText(sdfTime.format(new Date(arrange.acert)));
        // Without saved gathering points one blank row is added, so a new session opens with a row
        // to fill.
        if (arrange.set_info != null) {
            for (int i = 0; i < arrange.set_info.size(); i++) {
                addSetView(arrange.set_info.get(i));
            }
        } else {
            addSetView(null);
        }
    }

    private void initView() {
        initBackView();
        // The title numbers sessions from one, so index 0 becomes the first session; the number
        // text comes from NumberText.
        titleText.setText("排期" + NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(position + 1)
                + "活动");
        rightButton.setImageResource(R.drawable.top_save_ic);
        startTimeText = (TextView) findViewById(R.id.active_start_time_text);
        endTimeText = (TextView) findViewById(R.id.active_end_time_text);
        enrollTimeText = (TextView) findViewById(R.id.active_enroll_time_text);
        startTimeView = findViewById(R.id.active_start_time_view);
        endTimeView = findViewById(R.id.active_end_time_view);
        enrollTimeView = findViewById(R.id.active_enroll_time_view);

        addButton = (TextView) findViewById(R.id.add_set_button);
        setLayout = (LinearLayout) findViewById(R.id.set_layout);

        rightButton.setOnClickListener(buttonOnClickListener);
        addButton.setOnClickListener(buttonOnClickListener);
        startTimeView.setOnClickListener(buttonOnClickListener);
        endTimeView.setOnClickListener(buttonOnClickListener);
        enrollTimeView.setOnClickListener(buttonOnClickListener);
    }

    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.active_start_time_view:
                    new DateChooseHelper(AddActiveArrangeActivity.this, DateChooseHelper.TYPE_DATE)
                            .showDialog(new DateChooseListener() {
                                @Override
                                public void onDateChoose(long chooseDate) {
                                    arrange.acst = chooseDate;
                                    startTimeText.setText(sdfDate.format(new Date(chooseDate)));
                                }
                            });
                    break;
                case R.id.active_end_time_view:
                    new DateChooseHelper(AddActiveArrangeActivity.this, DateChooseHelper.TYPE_DATE)
                            .showDialog(new DateChooseListener() {
                                @Override
                                public void onDateChoose(long chooseDate) {
                                    arrange.acet = chooseDate;
                                    endTimeText.setText(sdfDate.format(new Date(chooseDate)));
                                }
                            });
                    break;
                case R.id.active_enroll_time_view:
                    new DateChooseHelper(AddActiveArrangeActivity.this).showDialog(new DateChooseListener() {
                        @Override
                        public void onDateChoose(long chooseDate) {
                            arrange.acert = chooseDate;
                            enrollTimeText.setText(sdfTime.format(new Date(chooseDate)));
                        }
                    });
                    break;
                case R.id.add_set_button:
                    addSetView(null);
                    break;
                case R.id.right_button:
                    // The list is emptied before checks so each save rebuilds it from the current
                    // rows and repeated taps add no duplicates.
                    if (arrange.set_info == null)
                        arrange.set_info = new ArrayList<>();
                    arrange.set_info.clear();
                    // Checks run in order and only the first failure is shown; acert equal to acst
                    // passes, since only a later deadline is refused.
                    if (arrange.acst <= 0)
                        AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动开始时间不能为空");
                    else if (arrange.acst <= System.currentTimeMillis())
                        AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动开始时间必须在当前时间之后");
                    else if (arrange.acet <= 0)
                        AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动结束时间不能为空");
                    else if (arrange.acet < arrange.acst)
                        AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动结束时间必须在活动开始时间之后");
                    else if (TimeUtil.daysOfTwo(new Date(arrange.acet), new Date(arrange.acst)) != day)
                        AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动结束时间到活动开始时间必须为" + day + "天");
                    else if (arrange.acert <= 0)
                        AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动截止报名时间不能为空");
                    else if (arrange.acert > arrange.acst)
                        AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动截止报名时间必须在活动开始时间之前");
                    else {
                        // Rows are read in layout order, so set_info keeps the on-screen order.
                        for (int i = 0; i < setLayout.getChildCount(); i++) {
                            ActiveSetView setView = (ActiveSetView) setLayout.getChildAt(i);
                            arrange.set_info.add(setView.getActiveSet());
                        }
                        // Each gathering needs a positive city and a time no later than acst and
                        // no earlier than acert; the first bad row stops the save via return, so
                        // no result is set.
                        for (int j = 0; j < arrange.set_info.size(); j++) {
                            ActiveSet as = arrange.set_info.get(j);
                            if (as.city <= 0) {
                                AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动集合地点不能为空");
                                return;
                            } else if (as.time > arrange.acst) {
                                AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动集合时间必须在活动开始时间之前");
                                return;
                            } else if (as.time < arrange.acert) {
                                AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动集合时间必须在活动截止报名时间之后");
                                return;
                            } else if (as.time <= 0) {
                                AppUtils.showMsgCenter(AddActiveArrangeActivity.this, "活动集合时间不能为空");
                                return;
                            }
                        }
                        // The caller gets the same position it sent, so it can put the arrange
                        // back in the right slot.
                        Intent intent = new Intent();
                        intent.putExtra("position", position);
                        intent.putExtra("arrange", arrange);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Appends a gathering row, filled from as when given. The captured count is taken after
     * addView, so position - 1 is this row's index: for the third row the count is 3 and index 2
     * is sent. The extras are added only when the row returns an ActiveSet; onActivityResult needs
     * the echoed "position" to find the row.
     */
    public void addSetView(ActiveSet as) {
        final ActiveSetView setView = new ActiveSetView(this);
        if (as != null)
            setView.initData(as);
        setView.setPosition(setLayout.getChildCount());
        setLayout.addView(setView);
        final int position = setLayout.getChildCount();
        setView.getPlaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddActiveArrangeActivity.this, AddActiveSetActivity.class);
                ActiveSet set = setView.getActiveSet();
                if (set != null) {
                    intent.putExtra("cid", set.city);
                    intent.putExtra("position", position - 1);
                    intent.putExtra("address", set.address);
                }
                startActivityForResult(intent, Constants.CODE_ADDRESS);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results for CODE_ADDRESS are handled; missing extras give cid 1 and coordinates
        // 0.0.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_ADDRESS:
                    if (data != null) {
                        String city = data.getStringExtra("city");
                        String address = data.getStringExtra("address");
                        int cid = data.getIntExtra("cid", 1);
                        int position = data.getIntExtra("position", -1);
                        double lat = data.getDoubleExtra("lat", 0.0);
                        double lng = data.getDoubleExtra("lng", 0.0);
                        // The index is the one addSetView sent for the row that opened the picker.
                        ActiveSetView setView = (ActiveSetView) setLayout.getChildAt(position);
                        setView.setPlaceInfo(cid, city, address, lat, lng);
                    }
                    break;

            }
        }
    }
}
