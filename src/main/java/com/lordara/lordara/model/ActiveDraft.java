/*
 * Parcelable draft of an activity: id, time, per-session ActiveArrange list, cancel-day limit,
 * status, progress step and the full Active being edited, parceled in that order.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 活动草稿
 */
public class ActiveDraft implements Parcelable {
    public int draft_id;
    public long draftTime;
    public ArrayList<ActiveArrange> arrange_info;
    /*启退限制天数*/
    public int beforeCancelDay;
    public int status;
    /**
     * 1,创建首页
     * 2,场次页
     * 4,路线页
     * 5,独立场次
     */
    public int progress;
    /**
     * The drafted Active itself, nested as a Parcelable and rebuilt through Active.CREATOR.
     */
    public Active draft_info;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.draft_id);
        dest.writeLong(this.draftTime);
        dest.writeList(this.arrange_info);
        dest.writeInt(this.beforeCancelDay);
        dest.writeInt(this.status);
        dest.writeInt(this.progress);
        // The PARCELABLE_WRITE_RETURN_VALUE flag is passed on to Active.writeToParcel, which does
        // not read its flags, so the output matches a write with 0.
        dest.writeParcelable(this.draft_info, PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Parcelable.Creator<ActiveDraft> CREATOR = new Parcelable.Creator<ActiveDraft>() {
        public ActiveDraft createFromParcel(Parcel source) {
            ActiveDraft active = new ActiveDraft();
            active.draft_id = source.readInt();
            active.draftTime = source.readLong();
            // arrange_info elements are built with ActiveArrange's class loader; a list written as
            // null comes back null.
            active.arrange_info = source.readArrayList(ActiveArrange.class.getClassLoader());
            active.beforeCancelDay = source.readInt();
            active.status = source.readInt();
            active.progress = source.readInt();
            active.draft_info = source.readParcelable(Active.class.getClassLoader());
            return active;
        }

        public ActiveDraft[] newArray(int size) {
            return new ActiveDraft[size];
        }
    };
}
