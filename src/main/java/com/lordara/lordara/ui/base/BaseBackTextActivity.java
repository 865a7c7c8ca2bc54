/*
 * Base for screens whose layout has left_button, title_text and a TextView right_button.
 * initBackView must run after setContentView; it finds these views and makes the left button call
 * finish.
 */
package com.lordara.lordara.ui.base;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordara.lordara.R;

public class BaseBackTextActivity extends BaseActionBarActivity {

    protected ImageButton leftButton;
    protected TextView titleText;
    protected TextView rightButton;

    protected void initBackView() {
        setSystemBarStyle();
        leftButton = (ImageButton) findViewById(R.id.left_button);
        rightButton = (TextView) findViewById(R.id.right_button);
        titleText = (TextView) findViewById(R.id.title_text);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returning null makes the inherited loading and error methods throw unless a subclass
     * overrides this.
     */
    @Override
    protected View getLoadingTargetView() {
        return null;
    }

}
