/*
 * Groups the four parts of a survey and compares them by value, handing each part to its own
 * equals and hashCode. For the parts shown with their own equals, two surveys built from the same
 * data are equal even as separate objects.
 */
package com.lordara.lordara.bean;

/**
 * A member's course survey (survey_info): insurance, clothes, urgent contact and other info.
 * Equal when all four parts are equal, a null part matching only another null.
 */
public class CourseSurveyInfo {
    private InsuranceInfo buy_insurance;
    private ClothesInfo clothing;
    private UrgentContactInfo urgency_linkman;
    private OtherInfo other_info;

    public InsuranceInfo getBuy_insurance() {
        return buy_insurance;
    }
    public void setBuy_insurance(InsuranceInfo buy_insurance) {
        this.buy_insurance = buy_insurance;
    }
    public ClothesInfo getClothing() {
        return clothing;
    }
    public void setClothing(ClothesInfo clothing) {
        this.clothing = clothing;
    }
    public UrgentContactInfo getUrgency_linkman() {
        return urgency_linkman;
    }
    public void setUrgency_linkman(UrgentContactInfo urgency_linkman) {
        this.urgency_linkman = urgency_linkman;
    }
    public OtherInfo getOther_info() {
        return other_info;
    }
    public void setOther_info(OtherInfo other_info) {
        this.other_info = other_info;
    }

    /**
     * Null-aware equality: null matches only null; otherwise a's own equals decides, so a part
     * whose class does not override equals compares by identity.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CourseSurveyInfo that = (CourseSurveyInfo) o;
        // All four parts must agree, and the && chain stops at the first mismatch.
        return same(buy_insurance, that.buy_insurance) && same(clothing, that.clothing)
                && same(urgency_linkman, that.urgency_linkman) && same(other_info, that.other_info);
    }

    @Override
    public int hashCode() {
        // Combines the part hashes in field order with the 31 multiplier; a null part adds 0,
        // consistent with same(), so equal surveys hash equally.
        int result = buy_insurance != null ? buy_insurance.hashCode() : 0;
        result = 31 * result + (clothing != null ? clothing.hashCode() : 0);
        result = 31 * result + (urgency_linkman != null ? urgency_linkman.hashCode() : 0);
        result = 31 * result + (other_info != null ? other_info.hashCode() : 0);
        return result;
    }
}
