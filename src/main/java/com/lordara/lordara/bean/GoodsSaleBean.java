package com.lordara.lordara.bean;

/**
 * A store sale (sale_list entry). type 3 is a discount (parameters {"x": rate}), type 4 a fixed
 * price (parameters {"x": price}); type 1 changes no price. parameters is JSON text.
 */
public class GoodsSaleBean {
    private String id;
    private int type;
    private String parameters;

    public String getId() {
        return id;
    }
    public int getType() {
        return type;
    }
    public String getParameters() {
        return parameters;
    }
}
