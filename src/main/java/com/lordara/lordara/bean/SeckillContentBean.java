package com.lordara.lordara.bean;

import java.util.List;

/**
 * One flash sale: its goods, whether it is on (is_on 1) and its start and end in seconds.
 */
public class SeckillContentBean {
    private List<SeckillContentSaleInfoBean> sale_array;
    private int is_on;
    private long start_time;
    private long end_time;

    public List<SeckillContentSaleInfoBean> getSale_array() {
        return sale_array;
    }
    public int getIs_on() {
        return is_on;
    }
    public long getStart_time() {
        return start_time;
    }
    public long getEnd_time() {
        return end_time;
    }
}
