/*
 * Holds the adult and child sizes as value data that compares and hashes by content, so two
 * separately built copies with the same sizes count as equal.
 */
package com.lordara.lordara.bean;

import android.text.TextUtils;

/**
 * Clothes sizes of a course survey.
 */
public class ClothesInfo {
    private String adult_size;
    private String child_size;

    public String getAdult_size() {
        return adult_size;
    }
    public void setAdult_size(String adult_size) {
        this.adult_size = adult_size;
    }
    public String getChild_size() {
        return child_size;
    }
    public void setChild_size(String child_size) {
        this.child_size = child_size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClothesInfo that = (ClothesInfo) o;
        // TextUtils.equals lets null match null, so a survey with no sizes set equals another
        // empty one.
        return TextUtils.equals(adult_size, that.adult_size) && TextUtils.equals(child_size, that.child_size);
    }

    @Override
    public int hashCode() {
        // A null field hashes as 0, matching equals; e.g. both sizes null gives 0.
        return 31 * (adult_size != null ? adult_size.hashCode() : 0) + (child_size != null ? child_size.hashCode() : 0);
    }
}
