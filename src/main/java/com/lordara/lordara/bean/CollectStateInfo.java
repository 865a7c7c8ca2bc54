package com.lordara.lordara.bean;

/**
 * Whether a target is collected: state 1 collected (collectInfo is the stored entry), 2 not
 * collected (collectInfo is the probe with the asked type and id).
 */
public class CollectStateInfo {
    private int state;
    private CollectInfo collectInfo;

    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    public void setCollectInfo(CollectInfo collectInfo) {
        this.collectInfo = collectInfo;
    }
}
