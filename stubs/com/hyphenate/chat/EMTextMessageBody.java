// Stand-in for the EaseMob/Hyphenate IM SDK's EMTextMessageBody: the text of a chat message.
package com.hyphenate.chat;

import android.os.Parcel;

public class EMTextMessageBody extends EMMessageBody {
    static final int KIND = 1;
    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    int kind() {
        return KIND;
    }

    @Override
    void write(Parcel out) {
        out.writeString(message);
    }
}
