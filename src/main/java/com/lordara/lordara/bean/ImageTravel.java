package com.lordara.lordara.bean;

import android.content.Context;
import android.text.TextUtils;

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
        String youji_image = template(context, "youji_content_image.txt");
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
