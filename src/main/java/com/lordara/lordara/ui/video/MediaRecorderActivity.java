package com.lordara.lordara.ui.video;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lordara.lordara.ui.videopicker.VideoPickerActivity;

/**
 * The video source of the feed, travel-note and knot screens, started for a result. No camera
 * recorder is available, so the user picks one of the device's videos from the local video grid;
 * it comes back with RESULT_OK as the VideoInfo extra "video" (path, duration, thumbnail path).
 * Without the permission to read videos it asks for it first, and lists again once granted.
 */
public class MediaRecorderActivity extends VideoPickerActivity {
    private static final int REQUEST_READ = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_VIDEO"
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, REQUEST_READ);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }
}
