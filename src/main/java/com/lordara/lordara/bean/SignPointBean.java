package com.lordara.lordara.bean;

/**
 * A GPS sign-in point of a line (sign_list entry): its place, map icon, name, scenery text and
 * picture.
 */
public class SignPointBean {
    private double point_latitude;
    private double point_longitude;
    private String icon;
    private String name;
    private String scenery_introduce;
    private String picture;

    public double getPoint_latitude() {
        return point_latitude;
    }
    public double getPoint_longitude() {
        return point_longitude;
    }
    public String getIcon() {
        return icon;
    }
    public String getName() {
        return name;
    }
    public String getScenery_introduce() {
        return scenery_introduce;
    }
    public String getPicture() {
        return picture;
    }
}
