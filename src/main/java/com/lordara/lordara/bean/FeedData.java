package com.lordara.lordara.bean;

import com.lordara.lordara.model.Feed;

import java.util.List;

/**
 * A user's feeds. feedNum is stored apart from feedList and is not derived from its size.
 */
public class FeedData {
    private List<Feed> feedList;
    private int feedNum;

    public List<Feed> getFeedList() {
        return feedList;
    }
    public void setFeedList(List<Feed> feedList) {
        this.feedList = feedList;
    }
    public void setFeedNum(int feedNum) {
        this.feedNum = feedNum;
    }
}
