/*
 * Reads the device's video rows through the content resolver into VideoInfo objects, for the
 * AbstructProvider interface. getList runs a new query on each call and keeps no cache, so each
 * call sees the media store as it is then.
 */
package com.lordara.lordara.helper;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lordara.lordara.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The videos on the device, newest first, as the media store lists them; files that are gone are
 * left out.
 */
public class VideoProvider implements AbstructProvider {

    private final Context context;

    public VideoProvider(Context context) {
        this.context = context;
    }

    @Override
    public List<VideoInfo> getList() {
        List<VideoInfo> list = new ArrayList<VideoInfo>();
        String[] columns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
        // Sorted by date added, newest first. The resolver can return null, for instance when the
        // provider is unavailable, and then the list is empty.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                // Indexes 0 and 1 follow the order of the columns array above.
                String path = cursor.getString(0);
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                VideoInfo video = new VideoInfo();
                video.setPath(path);
                // The media store gives the duration in milliseconds.
                video.setDuration(cursor.getLong(1));
                list.add(video);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
