package com.lordara.lordara.bean;

/**
 * One row of the outdoors list (model_list entry): type 1 a line (OutdoorsInfo), 2 an outing
 * (OutdoorsActiveInfo), and the id of that item.
 */
public class OutdoorsListInfo {
    private String id;
    private int type;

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
}
