package com.lordara.lordara.bean;

/**
 * One tab of the collection screen: its id, shown name and collect type (0 for all).
 */
public class CollectTypeInfo {
    private String id;
    private String name;
    private int type;

    public CollectTypeInfo(String id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }
    public int getType() {
        return type;
    }
}
