package com.qd.recorder;

/**
 * Declares no members, so it adds no behaviour beyond Object.
 */
public class FFmpegRecorderActivity {
}
