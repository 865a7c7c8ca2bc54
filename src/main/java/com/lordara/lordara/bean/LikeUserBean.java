/*
 * Keeps the liker's id and the raw seconds value, converting only on read, so setLike_time takes
 * seconds, not the milliseconds that getLike_time returns.
 */
package com.lordara.lordara.bean;

import android.text.TextUtils;

/**
 * One liker. like_time is in seconds; getLike_time returns it in milliseconds, e.g. 1.5 gives
 * 1500. Equal when like_uid matches.
 */
public class LikeUserBean {
    private String like_uid;
    private double like_time;

    public String getLike_uid() {
        return like_uid;
    }
    public void setLike_uid(String like_uid) {
        this.like_uid = like_uid;
    }
    public long getLike_time() {
        // The cast truncates after scaling, so 1.2345 gives 1234 and any sub-millisecond part is
        // lost.
        return (long) (like_time * 1000);
    }
    public void setLike_time(double like_time) {
        this.like_time = like_time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return TextUtils.equals(like_uid, ((LikeUserBean) o).like_uid);
    }

    @Override
    public int hashCode() {
        // Hashes only like_uid, matching equals, so a HashSet of likers keeps one entry per user.
        return like_uid != null ? like_uid.hashCode() : 0;
    }
}
