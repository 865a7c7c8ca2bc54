/*
 * Describes one outdoor route: names and texts, tags, a coordinate string, a route image, and
 * three rated aspects (scenery, difficulty, intensity). Each aspect is kept as a number paired
 * with a description, and total_level is stored alongside them. All values are stored and returned
 * exactly as set; nothing checks that a level fits its description or that total_level relates to
 * the other levels. clone returns a copy through the superclass clone, and toString serves for
 * logging.
 */
package com.lordara.lordara.bean;

public class OutdoorsInfo extends BaseSerializableBean implements Cloneable{
    private String difficulty_des;
    private String name;
    private String id;
    private String title;
    private String sub_title;
    private String travel_time;
    private String introduce;
    /**
     * Held as one string; this class does no splitting into separate tags.
     */
    private String tags;
    /**
     * scenery_level, difficulty_level, intensity_level and total_level are all 0 until their
     * setters are called.
     */
    private int scenery_level;
    private String scenery_des ;
    private int difficulty_level ;
    private int total_level ;
    private String notice;
    private String position;//经纬度坐标
    private String line_img;
    private String intensity_des;
    private int intensity_level;

    public String getIntensity_des() {
        return intensity_des;
    }
    public void setIntensity_des(String intensity_des) {
        this.intensity_des = intensity_des;
    }
    public int getIntensity_level() {
        return intensity_level;
    }
    public void setIntensity_level(int intensity_level) {
        this.intensity_level = intensity_level;
    }
    public String getDifficulty_des() {
        return difficulty_des;
    }
    public void setDifficulty_des(String difficulty_des) {
        this.difficulty_des = difficulty_des;
    }
    public int getDifficulty_level() {
        return difficulty_level;
    }
    public void setDifficulty_level(int difficulty_level) {
        this.difficulty_level = difficulty_level;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getIntroduce() {
        return introduce;
    }
    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getNotice() {
        return notice;
    }
    public void setNotice(String notice) {
        this.notice = notice;
    }
    public String getScenery_des() {
        return scenery_des;
    }
    public void setScenery_des(String scenery_des) {
        this.scenery_des = scenery_des;
    }
    public int getScenery_level() {
        return scenery_level;
    }
    public void setScenery_level(int scenery_level) {
        this.scenery_level = scenery_level;
    }

    public String getSub_title() {
        return sub_title;
    }
    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }
    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        this.tags = tags;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public int getTotal_level() {
        return total_level;
    }
    public void setTotal_level(int total_level) {
        this.total_level = total_level;
    }
    public String getTravel_time() {
        return travel_time;
    }
    public void setTravel_time(String travel_time) {
        this.travel_time = travel_time;
    }
    public String getPosition() {
        return position;
    }
    public void setPosition(String position) {
        this.position = position;
    }
    public String getLine_img() {
        return line_img;
    }
    public void setLine_img(String line_img) {
        this.line_img = line_img;
    }
    @Override
    public OutdoorsInfo clone(){
        OutdoorsInfo clone = null;
        try {
            // On CloneNotSupportedException the stack trace is printed and null is returned, so
            // callers must check for null.
            clone = (OutdoorsInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
    @Override
    public String toString() {
        // Leaves out line_img, intensity_des and intensity_level, so those values do not appear in
        // logged output.
        return "OutdoorsInfo{" +
                "difficulty_des='" + difficulty_des + '\'' +
                ", name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", sub_title='" + sub_title + '\'' +
                ", travel_time='" + travel_time + '\'' +
                ", introduce='" + introduce + '\'' +
                ", tags='" + tags + '\'' +
                ", scenery_level=" + scenery_level +
                ", scenery_des='" + scenery_des + '\'' +
                ", difficulty_level=" + difficulty_level +
                ", total_level=" + total_level +
                ", notice='" + notice + '\'' +
                ", position='" + position + '\'' +
                '}';
    }
}
