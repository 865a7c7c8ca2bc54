/*
 * Shows one youji in YoujiInfoFragment, taking it either from the parcelable "youji" extra or by
 * fetching it from the server using the "youji_id" extra. Whichever path yields the object,
 * initData puts it in the fragment's arguments and adds the fragment. With neither extra, the
 * screen shows a message and closes. Once the fragment exists, back presses go to it.
 */
package com.lordara.lordara.ui.youji;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.lordara.lordara.R;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.listener.YoujiListGetListener;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class YoujiInfoActivity extends BaseBackImageActivity {

    private String youji_id;
    private Youji youji;
    private Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youjiinfo_layout);

        // A passed object takes priority, and the id is read only when no parcelable was supplied.
        youji = getIntent().getParcelableExtra("youji");
        if (youji == null) {
            youji_id = getIntent().getStringExtra("youji_id");
            if (!TextUtils.isEmpty(youji_id)) {
                reqeustData();
            } else {
                AppUtils.showMsg(YoujiInfoActivity.this, "参数异常");
                finish();
            }
        } else {
            initData();
        }
    }

    private void reqeustData() {
        // The request sends a list holding just this one id, along with the logged-in user's
        // token. Only the first returned item is used, and a null or empty result leaves the
        // screen without a fragment.
        ModelGetHelper modelGetHelper = new ModelGetHelper(this, new Handler());
        ArrayList<String> youji_ids = new ArrayList<>();
        youji_ids.add(youji_id);
        modelGetHelper.getYoujiList(youji_ids, loginUser.tk, new YoujiListGetListener() {
            @Override
            public void onGetYoujiList(List<Youji> youjiList) {
                if (youjiList != null && youjiList.size() > 0) {
                    youji = youjiList.get(0);
                    initData();
                }
            }
        });
    }

    private void initData() {
        fragment = new YoujiInfoFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("youji", youji);
        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.youjiinfo_content_frame, fragment);
        ft.addToBackStack(fragment.getClass().getName());
        // commitAllowingStateLoss lets this commit run from the network callback even after the
        // activity state was saved, where a plain commit would throw.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Until a fragment has been added, back falls through to the normal activity behaviour.
        if (fragment != null) {
            ((YoujiInfoFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
