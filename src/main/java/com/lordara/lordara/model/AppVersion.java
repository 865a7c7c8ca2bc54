/*
 * Describes an app release (id, name, integer version, description, timestamps, download URL and a
 * force flag) and can travel two ways. It is Parcelable for Android component passing and
 * Serializable for Java serialization. The Parcel path writes and reads fields in a fixed order
 * through writeToParcel and CREATOR. toString prints every field, which is useful for logging.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lordara.libs.db.ann.NoColumn;

import java.io.Serializable;

public class AppVersion implements Parcelable,Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized instances readable as long as the field
     * layout stays compatible. It is static, so it is never one of the parcelled or serialized
     * instance fields.
     */
    @Expose
    @NoColumn
    private static final long serialVersionUID = 1L;

    /**
     * An int flag rather than a boolean. Callers compare its value themselves; this class does not
     * interpret it.
     */
    public int force;
    public int id;

    public String name;
    public int version;
    public String description;
    public long create_time;
    public long update_time;
    public String url;

    public static final Creator<AppVersion> CREATOR = new Creator<AppVersion>() {

        @Override
        public AppVersion createFromParcel(Parcel source) {
            AppVersion appVersion = new AppVersion();
            // Fields are read in exactly the order writeToParcel writes them: force, id, name,
            // version, description, create_time, update_time, url.
            appVersion.force = source.readInt();
            appVersion.id = source.readInt();

            appVersion.name = source.readString();
            appVersion.version = source.readInt();
            appVersion.description = source.readString();
            appVersion.create_time = source.readLong();
            appVersion.update_time = source.readLong();
            appVersion.url = source.readString();
            return appVersion;
        }

        @Override
        public AppVersion[] newArray(int size) {
            return new AppVersion[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.force);
        dest.writeInt(this.id);

        dest.writeString(this.name);
        dest.writeInt(this.version);
        dest.writeString(this.description);
        dest.writeLong(this.create_time);
        dest.writeLong(this.update_time);
        dest.writeString(this.url);
    }

    /**
     * String fields are wrapped in single quotes, so a null field shows as 'null' and an empty one
     * as ''.
     */
    @Override
    public String toString() {
        return "AppVersion{" +
                "force=" + force +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", version=" + version +
                ", description='" + description + '\'' +
                ", create_time=" + create_time +
                ", update_time=" + update_time +
                ", url='" + url + '\'' +
                '}';
    }
}
