/*
 * Holds a tag with an icon, text, numeric type and id, and treats id 0 as no id. Tags with id 0
 * are compared by their content; all others are compared by id alone.
 */
package com.lordara.lordara.bean;

import android.text.TextUtils;

public class TagInfo extends BaseSerializableBean {

    private String icon_url;
    private String text;
    private int type;
    private int id;

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        TagInfo tagInfo = (TagInfo) o;

        // The content comparison applies only when both ids are 0. If just one id is 0, the ids
        // differ and the tags are unequal.
        if(id == 0 && tagInfo.getId() == 0){
            if(type != tagInfo.type) return false;
            if(!TextUtils.equals(text, tagInfo.text)) return false;
            return TextUtils.equals(icon_url, tagInfo.icon_url);
        }else{
            return id == tagInfo.id;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: with id 0 it hashes the joined string, so text "a", type 1 and a null
        // icon give "a1null". Otherwise the id itself is the hash.
        return id == 0 ? (text + type + icon_url).hashCode() : id;
    }

    @Override
    public String toString() {
        return "TagInfoBean{" +
                "icon_url='" + icon_url + '\'' +
                ", text='" + text + '\'' +
                ", type=" + type +
                ", id=" + id +
                '}';
    }
}
