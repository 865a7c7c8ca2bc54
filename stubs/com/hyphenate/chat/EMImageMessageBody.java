// Stand-in for the EaseMob/Hyphenate IM SDK's EMImageMessageBody: a picture message. The
// in-memory stand-in uploads nothing, so once the message is sent its remote and thumbnail
// URLs name the local file.
package com.hyphenate.chat;

import android.os.Parcel;

import java.io.File;

public class EMImageMessageBody extends EMMessageBody {
    static final int KIND = 2;
    private final String localUrl;
    private String remoteUrl;
    private String thumbnailUrl;

    public EMImageMessageBody(File file) {
        this(file == null ? null : file.getAbsolutePath(), null, null);
    }

    EMImageMessageBody(String localUrl, String remoteUrl, String thumbnailUrl) {
        this.localUrl = localUrl;
        this.remoteUrl = remoteUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /** Called when the message is sent: the file stays where it is. */
    void sent() {
        remoteUrl = localUrl;
        thumbnailUrl = localUrl;
    }

    @Override
    int kind() {
        return KIND;
    }

    @Override
    void write(Parcel out) {
        out.writeString(localUrl);
        out.writeString(remoteUrl);
        out.writeString(thumbnailUrl);
    }
}
