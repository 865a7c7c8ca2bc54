package com.lordara.lordara.bean;

import java.util.HashMap;

/**
 * A goods line of an order. goodsStockBeanHashMap holds the goods' stock entries keyed by their
 * attribute_dict JSON text.
 */
public class OrderGoodsInfo extends GoodsInfo implements Cloneable {
    private double price;
    private double salePrice;
    private String attributeShow;
    private String sale_id;
    private int num;
    private HashMap<String, GoodsStockBean> goodsStockBeanHashMap = new HashMap<String, GoodsStockBean>();

    public void setPrice(double price) {
        this.price = price;
    }
    public void setSalePrice(double salePrice) {
        this.salePrice = salePrice;
    }
    public String getAttributeShow() {
        return attributeShow;
    }
    public void setAttributeShow(String attributeShow) {
        this.attributeShow = attributeShow;
    }
    public void setSale_id(String sale_id) {
        this.sale_id = sale_id;
    }
    public int getNum() {
        return num;
    }
    public void setNum(int num) {
        this.num = num;
    }
    public HashMap<String, GoodsStockBean> getGoodsStockBeanHashMap() {
        return goodsStockBeanHashMap;
    }

    /**
     * Shallow copy: the clone shares goodsStockBeanHashMap. Returns null if
     * CloneNotSupportedException is thrown.
     */
    @Override
    public OrderGoodsInfo clone() {
        OrderGoodsInfo clone = null;
        try {
            clone = (OrderGoodsInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
}
