package com.lordara.lordara.bean;

import android.content.Context;
import android.text.TextUtils;

import com.lordara.libs.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture of a travel note: path is the local file, url the uploaded address.
 */
public class ImageTravel extends Travel {
    private String path;
    private String url;

    @Override
    public String createContentHtml(Context context) {
        // Like TextTravel: no uploaded url yields null rather than an empty template.
        if (TextUtils.isEmpty(url)) return null;
        InputStream inputstream = null;
        try {
            inputstream = context.getAssets().open("youji_content_image.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String youji_image = FileUtil.read(inputstream);
        return youji_image.replace("$url$", url);
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
}
