/*
 * Holds one comment with sender, recipient, floor and sequence numbers, and is serializable as a
 * Java object. create_time is kept in seconds as a double and exposed as milliseconds. Two
 * comments are equal when they have the same sender and the same creation time, and hashCode is
 * built from the same two values.
 */
package com.lordara.lordara.model;

import android.text.TextUtils;

import java.io.Serializable;

public class YouJiComment implements Serializable {
    private static final long serialVersionUID = 1L;
    private String comment;
    private double create_time;
    private String from;
    private String fromName;
    private String to;
    private int floor;
    private int max_seq;
    private int seq;

    public YouJiComment() {
    }


    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getCreate_time() {
        // Treats the stored value as seconds, so 1.5 becomes 1500 ms. The cast truncates, so
        // 1.0009 yields 1000.
        return (long) (create_time * 1000);
    }

    public void setCreate_time(double create_time) {
        this.create_time = create_time;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setMax_seq(int max_seq) {
        this.max_seq = max_seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getFloor() {
        return floor;
    }

    public int getMax_seq() {
        return max_seq;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * 发送者与创建时间相同即视为同一条评论
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        YouJiComment that = (YouJiComment) o;

        // The doubles are compared with ==, so a NaN create_time never matches. TextUtils.equals
        // treats two null senders as equal.
        return that.create_time == create_time && TextUtils.equals(from, that.from);
    }

    @Override
    public int hashCode() {
        // Concatenating from and create_time keeps hashCode consistent with equals. A null from
        // contributes the text "null".
        return (from + create_time).hashCode();
    }

}
