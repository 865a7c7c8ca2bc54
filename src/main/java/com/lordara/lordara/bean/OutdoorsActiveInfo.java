/*
 * Carries one outdoor activity as listed to the user: its ids, texts, cover, price, capacity,
 * timing and status. The three time fields store whatever their setters receive and are scaled by
 * 1000 only when read. deadline and lastdays stay as plain strings. clone returns a copy through
 * the superclass clone, or null if that call fails, and toString dumps the stored values for
 * logging.
 */
package com.lordara.lordara.bean;

public class OutdoorsActiveInfo extends BaseSerializableBean implements Cloneable{
    private int enroll_num;
    private String contact;
    private String assemble_place;//集合地点
    private String line_id;
    private String id;
    private String title;
    private String sub_title;
    private String cover_url;
    private String lastdays;
    /**
     * start_time, end_time and assemble_time hold the raw values passed to their setters; only the
     * getters scale them.
     */
    private long start_time;
    private long end_time;
    private double price;
    private String location;
    private int upper;
    private String deadline;
    private long assemble_time;
    private int status;
    public int getEnroll_num() {
        return enroll_num;
    }
    public void setEnroll_num(int enroll_num) {
        this.enroll_num = enroll_num;
    }
    public String getContact() {
        return contact;
    }
    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getAssemble_place() {
        return assemble_place;
    }
    public void setAssemble_place(String assemble_place) {
        this.assemble_place = assemble_place;
    }
    public long getAssemble_time() {
        // Multiplies by 1000 on each read, so 1500000000 comes back as 1500000000000. That result
        // needs long arithmetic, which the long field provides; an int would overflow here.
        return assemble_time*1000;
    }
    public void setAssemble_time(long assemble_time) {
        this.assemble_time = assemble_time;
    }
    public String getCover_url() {
        return cover_url;
    }
    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }
    public String getDeadline() {
        return deadline;
    }
    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }
    public long getEnd_time() {
        // Same scaling as getAssemble_time, applied to end_time; getStart_time below does the same
        // for start_time.
        return end_time*1000;
    }
    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getLastdays() {
        return lastdays;
    }
    public void setLastdays(String lastdays) {
        this.lastdays = lastdays;
    }
    public String getLine_id() {
        return line_id;
    }
    public void setLine_id(String line_id) {
        this.line_id = line_id;
    }
    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public double getPrice() {
        return price;
    }
    public void setPrice(double price) {
        this.price = price;
    }
    public long getStart_time() {
        return start_time*1000;
    }
    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public String getSub_title() {
        return sub_title;
    }
    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public int getUpper() {
        return upper;
    }
    public void setUpper(int upper) {
        this.upper = upper;
    }
    @Override
    public OutdoorsActiveInfo clone(){
        OutdoorsActiveInfo clone = null;
        try {
            // On CloneNotSupportedException the stack trace is printed and null is returned, so
            // callers must check for null.
            clone = (OutdoorsActiveInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
    @Override
    public String toString() {
        // Prints the stored time values unscaled, so they are 1000 times smaller than what the
        // getters return. enroll_num and contact are not included.
        return "OutdoorsActiveInfo{" +
                "assemble_place='" + assemble_place + '\'' +
                ", line_id='" + line_id + '\'' +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", sub_title='" + sub_title + '\'' +
                ", cover_url='" + cover_url + '\'' +
                ", lastdays='" + lastdays + '\'' +
                ", start_time='" + start_time + '\'' +
                ", end_time='" + end_time + '\'' +
                ", price=" + price +
                ", location='" + location + '\'' +
                ", upper=" + upper +
                ", deadline='" + deadline + '\'' +
                ", assemble_time='" + assemble_time + '\'' +
                ", status=" + status +
                '}';
    }
}
