package com.lordara.lordara.bean;

import java.util.ArrayList;

/**
 * Likes of one item: whether the current user liked it (is_like 1), the count and the likers.
 * like_list starts empty, so a new LikeBean can be added to at once.
 */
public class LikeBean {
    private int is_like;
    private int like_count;
    private ArrayList<LikeUserBean> like_list = new ArrayList<LikeUserBean>();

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
    public ArrayList<LikeUserBean> getLike_list() {
        return like_list;
    }
    public void setLike_list(ArrayList<LikeUserBean> like_list) {
        this.like_list = like_list;
    }
}
