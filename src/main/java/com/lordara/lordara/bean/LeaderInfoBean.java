package com.lordara.lordara.bean;

/**
 * A leader's profile (leader_info).
 */
public class LeaderInfoBean extends BaseSerializableBean implements Cloneable {
    private String id;
    private String name;
    private String icon;
    private String gender;
    private String introduction;

    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getIcon() {
        return icon;
    }
    public String getGender() {
        return gender;
    }
    public String getIntroduction() {
        return introduction;
    }

    /**
     * Every field is a String, so the copy shares no mutable state. Returns null if
     * CloneNotSupportedException is thrown.
     */
    @Override
    public LeaderInfoBean clone() {
        LeaderInfoBean clone = null;
        try {
            clone = (LeaderInfoBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
}
