/*
 * Pairs the adult's and the child's CoursePersonInfo and compares them by value through
 * CoursePersonInfo.equals, so CourseSurveyInfo can in turn compare its insurance part.
 */
package com.lordara.lordara.bean;

/**
 * Insurance data of a course survey: the adult and, for family courses, the child.
 */
public class InsuranceInfo {
    private CoursePersonInfo adult_info;
    private CoursePersonInfo child_info;

    public CoursePersonInfo getAdult_info() {
        return adult_info;
    }
    public void setAdult_info(CoursePersonInfo adult_info) {
        this.adult_info = adult_info;
    }
    public CoursePersonInfo getChild_info() {
        return child_info;
    }
    public void setChild_info(CoursePersonInfo child_info) {
        this.child_info = child_info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InsuranceInfo that = (InsuranceInfo) o;
        // A null adult_info matches only a null one; otherwise the adult comparison decides, and a
        // mismatch ends the check early.
        if (adult_info != null ? !adult_info.equals(that.adult_info) : that.adult_info != null) return false;
        // Two surveys that both leave child_info null still match here.
        return child_info != null ? child_info.equals(that.child_info) : that.child_info == null;
    }

    @Override
    public int hashCode() {
        // Mixes both person hashes with 31, nulls as 0; e.g. adult hash 2 and no child gives 62.
        return 31 * (adult_info != null ? adult_info.hashCode() : 0) + (child_info != null ? child_info.hashCode() : 0);
    }
}
