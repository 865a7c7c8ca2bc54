/*
 * Holds a route's starting point (name, longitude, latitude) together with the bus_plan and
 * driving_plan texts, all stored and returned unchanged.
 */
package com.lordara.lordara.bean;

public  class PointBean {
    private String bus_plan;
    private String start_point_name;
    private double start_point_longitude;
    private double start_point_latitude;
    private String driving_plan;
    public String getBus_plan() {
        return bus_plan;
    }
    public void setBus_plan(String bus_plan) {
        this.bus_plan = bus_plan;
    }
    public String getDriving_plan() {
        return driving_plan;
    }
    public void setDriving_plan(String driving_plan) {
        this.driving_plan = driving_plan;
    }
    public double getStart_point_latitude() {

        return start_point_latitude;
    }
    @Override
    public String toString() {
        return "PointBean{" +
                "bus_plan='" + bus_plan + '\'' +
                ", start_point_name='" + start_point_name + '\'' +
                ", start_point_longitude=" + start_point_longitude +
                ", start_point_latitude=" + start_point_latitude +
                ", driving_plan='" + driving_plan + '\'' +
                '}';
    }
    /**
     * Takes a float but stores a double, so the value keeps only float precision: 30.1f is stored
     * as 30.100000381469727, not 30.1. The longitude setter below works the same way.
     */
    public void setStart_point_latitude(float start_point_latitude) {
        this.start_point_latitude = start_point_latitude;
    }
    public double getStart_point_longitude() {
        return start_point_longitude;
    }
    public void setStart_point_longitude(float start_point_longitude) {
        this.start_point_longitude = start_point_longitude;
    }
    public String getStart_point_name() {
        return start_point_name;
    }
    public void setStart_point_name(String start_point_name) {
        this.start_point_name = start_point_name;
    }


}
