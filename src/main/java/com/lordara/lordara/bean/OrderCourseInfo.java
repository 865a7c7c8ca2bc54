/*
 * A read-only view of a course's activity id, name and picture url; the class offers getters only
 * and no checks.
 */
package com.lordara.lordara.bean;

/**
 * A course of an order (course_list entry).
 */
public class OrderCourseInfo {
    private String activity_id;
    private String activity_name;
    private String activity_pic_url;

    public String getActivity_id() {
        return activity_id;
    }
    public String getActivity_name() {
        return activity_name;
    }
    public String getActivity_pic_url() {
        return activity_pic_url;
    }
}
