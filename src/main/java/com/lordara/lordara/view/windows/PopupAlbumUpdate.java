/*
 * Activity that sets its layout and looks up a confirm image, a confirm label and a container
 * layout. It attaches no listeners or data, so the screen shows only what the layout itself
 * defines.
 */
package com.lordara.lordara.view.windows;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;

public class PopupAlbumUpdate extends AppCompatActivity {

    private ImageView ivconfirm;
    private TextView tvconfirm;
    private LinearLayout llpopupupdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_album_update);
        ivconfirm = (ImageView) findViewById(R.id.iv_confirm);
        tvconfirm = (TextView) findViewById(R.id.tv_confirm);
        llpopupupdate = (LinearLayout) findViewById(R.id.ll_popuo_update);

    }


}
