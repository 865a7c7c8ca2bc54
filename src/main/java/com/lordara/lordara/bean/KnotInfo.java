package com.lordara.lordara.bean;

import java.util.List;

/**
 * A knot tutorial (knot_list entry) with its main video and the users' practice videos.
 */
public class KnotInfo {
    private String id;
    private String title;
    private KnotApplyVideoInfo main_video;
    private List<KnotApplyVideoInfo> apply_videos;

    public String getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public KnotApplyVideoInfo getMain_video() {
        return main_video;
    }
    public List<KnotApplyVideoInfo> getApply_videos() {
        return apply_videos;
    }
}
