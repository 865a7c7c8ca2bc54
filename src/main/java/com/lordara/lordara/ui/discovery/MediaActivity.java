package com.lordara.lordara.ui.discovery;

import android.os.Bundle;
import android.view.View;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

/**
 * Media screen opened from the discovery tab: a title bar over MediaFragment.
 */
public class MediaActivity extends BaseBackTextActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        initBackView();
        titleText.setText("媒体");
        rightButton.setVisibility(View.GONE);
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, MediaFragment.getInstance()).commit();
        }
    }
}
