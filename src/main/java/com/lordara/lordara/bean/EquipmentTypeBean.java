package com.lordara.lordara.bean;

import android.text.TextUtils;

/**
 * An equipment class (own empty) or an equipment item (own holds its class id). status 1 means
 * the user owns it, 0 not. Equal when the ids match.
 */
public class EquipmentTypeBean {
    private String id;
    private String own;
    private String name;
    private String icon;
    private int status;

    public String getId() {
        return id;
    }
    public String getOwn() {
        return own;
    }
    public String getName() {
        return name;
    }
    public String getIcon() {
        return icon;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return TextUtils.equals(id, ((EquipmentTypeBean) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
