// Stand-in for the EaseMob/Hyphenate IM SDK's EMVoiceMessageBody: a recorded voice message and
// its length in seconds.
package com.hyphenate.chat;

import android.os.Parcel;

import java.io.File;

public class EMVoiceMessageBody extends EMMessageBody {
    static final int KIND = 3;
    private final String localUrl;
    private final int length;

    public EMVoiceMessageBody(File file, int length) {
        this(file == null ? null : file.getAbsolutePath(), length);
    }

    EMVoiceMessageBody(String localUrl, int length) {
        this.localUrl = localUrl;
        this.length = length;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public int getLength() {
        return length;
    }

    @Override
    int kind() {
        return KIND;
    }

    @Override
    void write(Parcel out) {
        out.writeString(localUrl);
        out.writeInt(length);
    }
}
