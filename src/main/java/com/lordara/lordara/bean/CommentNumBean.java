package com.lordara.lordara.bean;

import android.text.TextUtils;

/**
 * Comment count of one commented item (num_list entry). title names the item, e.g. "youji_12";
 * max_floor is its highest comment floor, shown as the count.
 * Equal when the titles match.
 */
public class CommentNumBean {
    private String title;
    private int max_floor;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public int getMax_floor() {
        return max_floor;
    }
    public void setMax_floor(int max_floor) {
        this.max_floor = max_floor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return TextUtils.equals(title, ((CommentNumBean) o).title);
    }

    @Override
    public int hashCode() {
        return title != null ? title.hashCode() : 0;
    }
}
