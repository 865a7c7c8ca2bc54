/*
 * A plain holder for one stock entry: its price, picture, count, deletion flag and specification,
 * with attribute_dict as its raw attribute text.
 */
package com.lordara.lordara.bean;

/**
 * One stock entry (specification) of a goods, from goods_stock_list. attribute_dict holds the
 * attribute JSON text.
 */
public class GoodsStockBean {
    private String goods_id;
    /**
     * Kept as raw text, so the same string can serve as a map key; the same attributes written in
     * different JSON text give different keys.
     */
    private String attribute_dict;
    private int is_del;
    private int num;
    private String picture;
    private String specification;
    private float price;

    public String getGoods_id() {
        return goods_id;
    }
    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }
    public String getAttribute_dict() {
        return attribute_dict;
    }
    public void setAttribute_dict(String attribute_dict) {
        this.attribute_dict = attribute_dict;
    }
    public void setIs_del(int is_del) {
        this.is_del = is_del;
    }
    public void setNum(int num) {
        this.num = num;
    }
    public String getPicture() {
        return picture;
    }
    public void setPicture(String picture) {
        this.picture = picture;
    }
    public void setSpecification(String specification) {
        this.specification = specification;
    }
    /**
     * Read as a float, so it carries the usual float rounding for prices.
     */
    public float getPrice() {
        return price;
    }
    public void setPrice(float price) {
        this.price = price;
    }
}
