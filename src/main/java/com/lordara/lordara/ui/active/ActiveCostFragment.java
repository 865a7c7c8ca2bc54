/*
 * Splits an Active's cost_info entries by type into three numbered text blocks: type 1 goes to the
 * include view, 2 to the exclusive view and 3 to the give view. Entries of any other type are not
 * shown. Nothing is fetched; all data comes from the Active passed to getInstance.
 */
package com.lordara.lordara.ui.active;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveCost;
import com.lordara.lordara.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 费用说明
 *
 */
public class ActiveCostFragment extends BaseFragment {

    private TextView includeText;
    private TextView exclusiveText;
    private TextView giveText;

    private Active active;

    /**
     * Stores the Active directly; if it is null, onActivityCreated leaves the three text views
     * empty.
     */
    public static ActiveCostFragment getInstance(Active active) {
        ActiveCostFragment feedFragment = new ActiveCostFragment();
        feedFragment.active = active;
        return feedFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_active_cost, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (active == null) {
            return;
        }
        initView();
    }

    private void initView() {
        includeText = (TextView) mainView.findViewById(R.id.cost_include_text);
        exclusiveText = (TextView) mainView.findViewById(R.id.cost_exclusive_text);
        giveText = (TextView) mainView.findViewById(R.id.cost_give_text);

        List<String> include = new ArrayList<String>();
        List<String> exclusive = new ArrayList<String>();
        List<String> give = new ArrayList<String>();
        // cost_info is read in order, so each block keeps the order of the entries in the Active.
        for (int i = 0; i < active.cost_info.size(); i++) {
            ActiveCost ac = active.cost_info.get(i);
            if (ac.type == 1) {
                include.add(ac.name);
            } else if (ac.type == 2) {
                exclusive.add(ac.name);
            } else if (ac.type == 3) {
                give.add(ac.name);
            }
        }
        addText(includeText, include);
        addText(exclusiveText, exclusive);
        addText(giveText, give);
    }

    /**
     * Writes numbered lines: ["A","B"] becomes "1.A\n2.B". An empty list sets empty text.
     */
    private void addText(TextView textView, List<String> list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String text = list.get(i);
            if (i != 0) {
                builder.append("\n");
            }
            builder.append((i + 1) + ".").append(text);
        }
        textView.setText(builder.toString());
    }

    @Override
    protected View getLoadingTargetView() {
        // No loading target is given, since this fragment issues no requests.
        return null;
    }

}
