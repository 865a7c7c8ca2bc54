/*
 * Ties a sale entry to a goods id and an optional GoodsInfo object. goods_id and goodsInfo are set
 * separately, and nothing here checks that they refer to the same goods.
 */
package com.lordara.lordara.bean;

public  class SeckillContentSaleInfoBean {
	private String sale_id;
    private String goods_id;
    private GoodsInfo goodsInfo;
    public GoodsInfo getGoodsInfo() {
        return goodsInfo;
    }
    public void setGoodsInfo(GoodsInfo goodsInfo) {
        this.goodsInfo = goodsInfo;
    }
    public String getSale_id() {
        return sale_id;
    }
    public void setSale_id(String sale_id) {
        this.sale_id = sale_id;
    }
    public String getGoods_id() {
        return goods_id;
    }
    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }
    @Override
    public String toString() {
        // Embeds goodsInfo through its own toString, or prints null when none is set.
        return "SeckillContentSaleInfoBean{" +
                "sale_id='" + sale_id + '\'' +
                ", goods_id='" + goods_id + '\'' +
                ", goodsInfo=" + goodsInfo +
                '}';
    }


}
