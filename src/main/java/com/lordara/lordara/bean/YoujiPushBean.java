/*
 * Holds one travel note while it is written or kept as a draft, with a setter and getter for each
 * field. It implements Serializable, so it can be written by Java serialization; every element of
 * travelList must then be serializable as well, or writing fails.
 */
package com.lordara.lordara.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A travel note being written or kept as a draft. time (milliseconds) is set when the draft is
 * saved and tells drafts apart: two beans are equal when their times match.
 */
public class YoujiPushBean implements Serializable {
    /**
     * A fixed id lets drafts saved earlier still be read after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String coverImagePath;
    private String coverImageUrl;
    private String categoryId;
    private String categoryName;
    private long time;
    private List<Travel> travelList;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getCoverImagePath() {
        return coverImagePath;
    }
    public void setCoverImagePath(String coverImagePath) {
        this.coverImagePath = coverImagePath;
    }
    public String getCoverImageUrl() {
        return coverImageUrl;
    }
    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }
    public String getCategoryId() {
        return categoryId;
    }
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
    public String getCategoryName() {
        return categoryName;
    }
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public List<Travel> getTravelList() {
        return travelList;
    }
    public void setTravelList(List<Travel> travelList) {
        this.travelList = travelList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only time is compared, so title and content play no part. Two beans that were never
        // saved both have time 0 and count as equal.
        return time == ((YoujiPushBean) o).time;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits, so beans that are equal by time always share a hash;
        // e.g. time 1 gives 1.
        return (int) (time ^ (time >>> 32));
    }
}
