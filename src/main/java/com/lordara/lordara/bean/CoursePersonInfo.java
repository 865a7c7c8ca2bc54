/*
 * A value holder for a person's name and id card, compared by both fields, so InsuranceInfo can
 * compare its people by value.
 */
package com.lordara.lordara.bean;

import android.text.TextUtils;

/**
 * Name and id card of an insured adult or child.
 */
public class CoursePersonInfo {
    private String name;
    private String idCard;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getIdCard() {
        return idCard;
    }
    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CoursePersonInfo that = (CoursePersonInfo) o;
        // Both fields must match; TextUtils.equals lets null match null, so two blank entries are
        // equal.
        return TextUtils.equals(name, that.name) && TextUtils.equals(idCard, that.idCard);
    }

    @Override
    public int hashCode() {
        // A null field adds 0, keeping the hash consistent with equals.
        return 31 * (name != null ? name.hashCode() : 0) + (idCard != null ? idCard.hashCode() : 0);
    }
}
