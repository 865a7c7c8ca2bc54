package com.lordara.lordara.bean;

/**
 * A store goods, built from goods_detail (title, subtitle and first picture of attribute_dict).
 * goodsPrice is the lowest stock price and goodsSalePrice the sale price, 0 when not on sale.
 */
public class GoodsInfo {
    private String goods_id;
    private String goodsTitle;
    private String goodsSubTitle;
    private String goodsIconUrl;
    private float goodsPrice;
    private float goodsSalePrice;

    public String getGoods_id() {
        return goods_id;
    }
    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }
    public String getGoodsTitle() {
        return goodsTitle;
    }
    public void setGoodsTitle(String goodsTitle) {
        this.goodsTitle = goodsTitle;
    }
    public void setGoodsSubTitle(String goodsSubTitle) {
        this.goodsSubTitle = goodsSubTitle;
    }
    public String getGoodsIconUrl() {
        return goodsIconUrl;
    }
    public void setGoodsIconUrl(String goodsIconUrl) {
        this.goodsIconUrl = goodsIconUrl;
    }
    public float getGoodsPrice() {
        return goodsPrice;
    }
    public void setGoodsPrice(float goodsPrice) {
        this.goodsPrice = goodsPrice;
    }
    public float getGoodsSalePrice() {
        return goodsSalePrice;
    }
    public void setGoodsSalePrice(float goodsSalePrice) {
        this.goodsSalePrice = goodsSalePrice;
    }
}
