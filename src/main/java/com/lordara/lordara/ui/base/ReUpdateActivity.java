package com.lordara.lordara.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lordara.lordara.service.UpdateService;

/**
 * Opened from the "download failed" notification: starts the update download again with the same
 * "url" and "versionName" and closes at once.
 */
public class ReUpdateActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("url", getIntent().getStringExtra("url"));
        intent.putExtra("versionName", getIntent().getStringExtra("versionName"));
        startService(intent);
        finish();
    }
}
