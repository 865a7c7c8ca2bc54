/*
 * Holds three free-text notes for a trip (lodging, meeting place, taboos) and defines value
 * equality over them.
 */
package com.lordara.lordara.bean;

public class OtherInfo {
    private String hotel_address;//住宿安排
    private String family_address;//	集合地点
    private String taboo;//禁忌
    public String getTaboo() {
        return taboo;
    }
    public void setTaboo(String taboo) {
        this.taboo = taboo;
    }
    public String getHotel_address() {
        return hotel_address;
    }
    public void setHotel_address(String hotel_address) {
        this.hotel_address = hotel_address;
    }
    public String getFamily_address() {
        return family_address;
    }
    public void setFamily_address(String family_address) {
        this.family_address = family_address;
    }

    /**
     * Compares field by field and handles nulls: two nulls in the same field count as equal, while
     * a null against a value does not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OtherInfo otherInfo = (OtherInfo) o;

        if (taboo != null ? !taboo.equals(otherInfo.taboo) : otherInfo.taboo != null) return false;
        if (hotel_address != null ? !hotel_address.equals(otherInfo.hotel_address) : otherInfo.hotel_address != null)
            return false;
        return family_address != null ? family_address.equals(otherInfo.family_address) : otherInfo.family_address == null;

    }

    @Override
    public int hashCode() {
        // Folds the three field hashes with the usual 31 multiplier and takes 0 for a null field.
        // An instance with all fields null therefore hashes to 0, which keeps it consistent with
        // equals.
        int result = taboo != null ? taboo.hashCode() : 0;
        result = 31 * result + (hotel_address != null ? hotel_address.hashCode() : 0);
        result = 31 * result + (family_address != null ? family_address.hashCode() : 0);
        return result;
    }
}
