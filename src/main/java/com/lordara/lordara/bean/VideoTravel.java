package com.lordara.lordara.bean;

import android.content.Context;
import android.text.TextUtils;

/**
 * A video of a travel note: path and url are the local file and uploaded address of the video,
 * imagePath and imageUrl those of its cover picture.
 */
public class VideoTravel extends Travel {
    private String path;
    private String url;
    private String imagePath;
    private String imageUrl;

    @Override
    public String createContentHtml(Context context) {
        // Like TextTravel: no uploaded video url yields null rather than an empty template.
        if (TextUtils.isEmpty(url)) return null;
        String youji_video = template(context, "youji_content_video.txt");
        return youji_video.replace("$url$", url).replace("$imageUrl$", imageUrl == null ? "" : imageUrl);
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
    public String getImagePath() {
        return imagePath;
    }
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
