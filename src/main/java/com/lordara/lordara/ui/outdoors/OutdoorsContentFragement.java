/*
 * Shows one line's introduction and its scenery, intensity and difficulty descriptions, all read
 * once from the "outdoorsInfo" argument when the activity is created. A back icon passes the click
 * on to the host activity's back handling.
 */
package com.lordara.lordara.ui.outdoors;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.ui.base.BaseFragment;

public class OutdoorsContentFragement extends BaseFragment implements
        OnClickListener {

    private TextView contentText;
    private OutdoorsInfo outdoorsInfo;
    private TextView sceneryDesText;
    private TextView intensityDesText;
    private TextView difficultyDesText;

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.outdoors_info_detail_layout,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs an arguments bundle with a serializable "outdoorsInfo"; the views are filled from
        // it only once, in initData.
        outdoorsInfo = (OutdoorsInfo) getArguments().getSerializable(
                "outdoorsInfo");
        initView();
        initListener();
        initData();
    }

    protected void initView() {
        contentText = (TextView) findViewById(R.id.outdoors_content_detail_content_tv);
        sceneryDesText = (TextView) findViewById(R.id.outdoors_content_scenery_des_tv);
        intensityDesText = (TextView) findViewById(R.id.outdoors_content_intensity_des_tv);
        difficultyDesText = (TextView) findViewById(R.id.outdoors_content_difficulty_des_tv);
    }

    private void initListener() {
        findViewById(R.id.outdoors_content_detail_back_iv).setOnClickListener(
                this);
    }

    /**
     * Each description gets a bullet prefix; because the texts are joined with +, a null
     * description shows as "● null".
     */
    private void initData() {
        contentText.setText(outdoorsInfo.getIntroduce());
        sceneryDesText.setText("● " + outdoorsInfo.getScenery_des());
        intensityDesText.setText("● " + outdoorsInfo.getIntensity_des());
        difficultyDesText.setText("● " + outdoorsInfo.getDifficulty_des());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.outdoors_content_detail_back_iv:
            // Back handling is left to the host activity, so this fragment pops or finishes
            // however that activity decides.
            mActivity.onBackPressed();
            break;
        default:
            break;
        }

    }

}
