// Stand-in for the EaseMob/Hyphenate IM SDK's EMMessageBody: the common supertype of the text,
// image and voice bodies an EMMessage carries; it also writes and reads them for the parcel.
package com.hyphenate.chat;

import android.os.Parcel;

public abstract class EMMessageBody {
    abstract int kind();

    abstract void write(Parcel out);

    static void write(EMMessageBody body, Parcel out) {
        out.writeInt(body == null ? 0 : body.kind());
        if (body != null) body.write(out);
    }

    static EMMessageBody read(Parcel in) {
        switch (in.readInt()) {
            case EMTextMessageBody.KIND:
                return new EMTextMessageBody(in.readString());
            case EMImageMessageBody.KIND:
                return new EMImageMessageBody(in.readString(), in.readString(), in.readString());
            case EMVoiceMessageBody.KIND:
                return new EMVoiceMessageBody(in.readString(), in.readInt());
            default:
                return null;
        }
    }
}
