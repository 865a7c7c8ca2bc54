package com.lordara.lordara.bean;

import android.text.TextUtils;

/**
 * Like count of one item (num_list entry). title names the item, e.g. "youji_12"; is_like is 1
 * when the current user liked it.
 * Equal when the titles match.
 */
public class LikeNumBean {
    private String title;
    private int is_like;
    private int like_count;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public int getIs_like() {
        return is_like;
    }
    public void setIs_like(int is_like) {
        this.is_like = is_like;
    }
    public int getLike_count() {
        return like_count;
    }
    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return TextUtils.equals(title, ((LikeNumBean) o).title);
    }

    @Override
    public int hashCode() {
        return title != null ? title.hashCode() : 0;
    }
}
