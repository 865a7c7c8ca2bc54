package com.lordara.lordara.bean;

import android.text.TextUtils;

/**
 * One favourite. type: 1 youji, 2 strategy, 3 outing plan, 4 user, 5 leader, 6 line, 7 camel line,
 * 8 activity. time is kept in seconds; getTime gives milliseconds. Equal when the ids match, whatever the type or time.
 */
public class CollectInfo {
    private String id;
    private int type;
    private double time;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    /** The time in milliseconds. */
    public long getTime() {
        return (long) (time * 1000);
    }
    public void setTime(double time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return TextUtils.equals(id, ((CollectInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
