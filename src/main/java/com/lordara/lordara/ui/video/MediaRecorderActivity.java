package com.lordara.lordara.ui.video;

import com.lordara.lordara.ui.videopicker.VideoPickerActivity;

/**
 * The video source of the feed, travel-note and knot screens, started for a result. No camera
 * recorder is available, so the user picks one of the device's videos from the local video grid;
 * it comes back with RESULT_OK as the VideoInfo extra "video" (path, duration, thumbnail path).
 */
public class MediaRecorderActivity extends VideoPickerActivity {
}
