package com.lordara.lordara.ui.youji;

import android.os.Bundle;
import android.text.TextUtils;

import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.base.WebViewActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.TreeMap;

/**
 * Shows a collected travel note (the "youji" extra) as a web page under its title: youji_url
 * when the note has one, otherwise the H5 note page for its id.
 */
public class WebViewYoujiActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Youji youji = getIntent().getParcelableExtra("youji");
        String url = "about:blank";
        if (youji != null) {
            url = youji.youji_url;
            if (TextUtils.isEmpty(url)) {
                TreeMap<String, Object> param = new TreeMap<>();
                param.put("youji_id", youji.id);
                url = HttpHelper.createGetUrl("/lordara-h5/web-youji/index.html", param);
            }
            getIntent().putExtra("title", youji.title);
        }
        getIntent().putExtra("url", url);
        super.onCreate(savedInstanceState);
        if (youji == null) {
            AppUtils.showMsg(this, "参数异常");
            finish();
        }
    }
}
