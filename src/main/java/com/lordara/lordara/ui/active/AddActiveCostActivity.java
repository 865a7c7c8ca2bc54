/*
 * Edits the cost notes of an activity, each an ActiveCost whose type picks its section: 1 goes to
 * includeLayout, 2 to exclusiveLayout, 3 to giveLayout. Costs from the "costs" extra become one
 * ActiveCostEditView each, and the add buttons append blank rows. Save rebuilds the list from the
 * rows, drops empty texts, and returns it as "costs" with RESULT_OK.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.model.ActiveCost;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.view.ActiveCostEditView;

import java.util.ArrayList;

public class AddActiveCostActivity extends BaseBackImageActivity {
    private TextView addIncludeButton, addExclusiveButton, addGiveButton;
    private LinearLayout includeLayout, exclusiveLayout, giveLayout;
    /**
     * The list from the intent, or null when none was sent; save reuses it after clearing it.
     */
    private ArrayList<ActiveCost> costs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        costs = getIntent().getParcelableArrayListExtra("costs");
        setContentView(R.layout.activity_add_active_cost);
        initView();
        if (costs != null) {
            for (int i = 0; i < costs.size(); i++) {
                ActiveCost ac = costs.get(i);
                // A cost with any other type gets no row, so it is not in the list that save
                // rebuilds.
                if (ac.type == 1)
                    addItem(ac, includeLayout);
                else if (ac.type == 2)
                    addItem(ac, exclusiveLayout);
                else if (ac.type == 3)
                    addItem(ac, giveLayout);
            }
        }
    }

    private void initView() {
        initBackView();
        titleText.setText("费用说明");
        rightButton.setImageResource(R.drawable.top_save_ic);
        addIncludeButton = (TextView) findViewById(R.id.add_include_button);
        addExclusiveButton = (TextView) findViewById(R.id.add_exclusive_button);
        addGiveButton = (TextView) findViewById(R.id.add_give_button);
        includeLayout = (LinearLayout) findViewById(R.id.cost_include_layout);
        exclusiveLayout = (LinearLayout) findViewById(R.id.cost_exclusive_layout);
        giveLayout = (LinearLayout) findViewById(R.id.cost_give_layout);

        addIncludeButton.setOnClickListener(buttonOnClickListener);
        addExclusiveButton.setOnClickListener(buttonOnClickListener);
        addGiveButton.setOnClickListener(buttonOnClickListener);
        rightButton.setOnClickListener(buttonOnClickListener);
    }

    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_include_button:
                    addItem(null, includeLayout);
                    break;
                case R.id.add_exclusive_button:
                    addItem(null, exclusiveLayout);
                    break;
                case R.id.add_give_button:
                    addItem(null, giveLayout);
                    break;
                case R.id.right_button:
                    Intent intent = new Intent();
                    // The incoming list is cleared and refilled, not copied.
                    if (costs == null)
                        costs = new ArrayList<ActiveCost>();
                    else
                        costs.clear();
                    // Sections are read in turn, so the result is grouped by type: costs that came
                    // in as types 2, 1, 3 go back as 1, 2, 3.
                    for (int i = 0; i < includeLayout.getChildCount(); i++) {
                        ActiveCostEditView editText = (ActiveCostEditView) includeLayout.getChildAt(i);
                        ActiveCost ac = new ActiveCost();
                        ac.name = editText.getText().toString();
                        ac.type = 1;
                        // Blank rows are skipped, so an added row left empty adds nothing to the
                        // result.
                        if (!TextUtils.isEmpty(ac.name))
                            costs.add(ac);
                    }

                    for (int i = 0; i < exclusiveLayout.getChildCount(); i++) {
                        ActiveCostEditView editText = (ActiveCostEditView) exclusiveLayout.getChildAt(i);
                        ActiveCost ac = new ActiveCost();
                        ac.name = editText.getText().toString();
                        ac.type = 2;
                        if (!TextUtils.isEmpty(ac.name))
                            costs.add(ac);
                    }

                    for (int i = 0; i < giveLayout.getChildCount(); i++) {
                        ActiveCostEditView editText = (ActiveCostEditView) giveLayout.getChildAt(i);
                        ActiveCost ac = new ActiveCost();
                        ac.name = editText.getText().toString();
                        ac.type = 3;
                        if (!TextUtils.isEmpty(ac.name))
                            costs.add(ac);
                    }
                    intent.putExtra("costs", costs);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    /**
     * The second value given to initData is the row's index in its section, taken before addView,
     * so the first row gets 0.
     */
    private void addItem(ActiveCost ac, LinearLayout linearLayout) {
        ActiveCostEditView editText = new ActiveCostEditView(this);
        editText.initData(ac != null ? ac.name : "", linearLayout.getChildCount());
        linearLayout.addView(editText);
    }

    @Override
    public void finish() {
        super.finish();
        closeInput();
    }
}
