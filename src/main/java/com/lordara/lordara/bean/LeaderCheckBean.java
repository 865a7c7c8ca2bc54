/*
 * Holds one user's leader id and role; clone returns a field-by-field copy, or null if
 * CloneNotSupportedException is thrown.
 */
package com.lordara.lordara.bean;

/**
 * Leader check of one user (check_result entry). role 1 marks a leader.
 */
public class LeaderCheckBean implements Cloneable {
    private String leader_id;
    private int role;

    public String getLeader_id() {
        return leader_id;
    }
    public int getRole() {
        return role;
    }

    @Override
    public LeaderCheckBean clone() {
        LeaderCheckBean clone = null;
        try {
            // The class implements Cloneable, so Object.clone succeeds here; a String and an int
            // leave no mutable state shared with the copy.
            clone = (LeaderCheckBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
}
