/*
 * Models a course enrolment: template and course ids and names, status, price, time range, place,
 * settings and a member list. It is parcelled field by field in a fixed order. getSetting turns
 * the string setting into an int with a default of 1. getPlace pulls the "area" entry out of place
 * when place holds JSON, and otherwise hands back the raw text. The status constants give the
 * values that status is compared against.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lordara.libs.net.JSONUtil;

import java.util.List;

import org.json.JSONObject;

public class BearCourse implements Parcelable {


    /**
     * id  : 课程报名ID
     * status  : 状态
     * template_id  : 课程模板ID
     * template_name  : 模板名称
     * course_id  : 课程ID
     * course_name  : 课程名称
     * description  : 课程介绍
     * background  : 封面图片
     * issues  : 课程安排
     * pay  : 课程支付
     * start_time  : 开始时间
     * end_time  : 结束时间
     * place  : 上课地点
     * insurance_no  : 赛乐卡号码
     * live_url  : 直播地址
     * setting  : 课程设置
     * summary_url  : 总结
     * members  : 参加人员
     */

    public String id;
    public int status;
    public String template_id;
    public String template_name;
    public String course_id;
    public String course_name;
    public String description;
    public String background;
    public String issues;
    public float pay;
    public long start_time;
    public long end_time;
    /**
     * Kept private so readers go through getPlace. The raw value may be a JSON object string or
     * plain text.
     */
    private String place;
    public String insurance_no;
    public String live_url;
    public String setting;
    public String summary_url;
    public String extend;
    public List<CourseMemberInfo> members;

    /**
     * Codes for status, running from 1 to 5. status is an int, so nothing here stops other values.
     */
    public static final int STATUS_WAIT_PAY = 1;
    public static final int STATUS_WAIT_APRRANGE = 2;
    public static final int STATUS_ARRANGE = 3;
    public static final int STATUS_ACTIVITY = 4;
    public static final int STATUS_FINISH = 5;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns 1 when setting is null, empty or not a valid integer, because the parse exception is
     * swallowed. For example, "2" gives 2, "x" gives 1 and null gives 1.
     */
    public int getSetting() {
        int type = 1;
        if (!TextUtils.isEmpty(setting)) {
            try {
                type = Integer.valueOf(setting);
            } catch (Exception e) {
            }
        }
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.status);
        dest.writeString(this.template_id);
        dest.writeString(this.template_name);
        dest.writeString(this.course_id);
        dest.writeString(this.course_name);
        dest.writeString(this.description);
        dest.writeString(this.background);
        dest.writeString(this.issues);
        dest.writeFloat(this.pay);
        dest.writeLong(this.start_time);
        dest.writeLong(this.end_time);

        dest.writeString(this.place);
        dest.writeString(this.insurance_no);
        dest.writeString(this.live_url);
        dest.writeString(this.setting);
        dest.writeString(this.summary_url);
        // members is written near the end and extend after it; createFromParcel reads them in that
        // same order. A null list is written as a null marker and comes back null.
        dest.writeList(members);
        dest.writeString(extend);
    }

    public static final Creator<BearCourse> CREATOR = new Creator<BearCourse>() {

        @Override
        public BearCourse createFromParcel(Parcel source) {
            BearCourse bearCourse = new BearCourse();
            bearCourse.id = source.readString();
            bearCourse.status = source.readInt();
            bearCourse.template_id = source.readString();
            bearCourse.template_name = source.readString();
            bearCourse.course_id = source.readString();
            bearCourse.course_name = source.readString();
            bearCourse.description = source.readString();
            bearCourse.background = source.readString();
            bearCourse.issues = source.readString();
            bearCourse.pay = source.readFloat();
            bearCourse.start_time = source.readLong();
            bearCourse.end_time = source.readLong();

            bearCourse.place = source.readString();
            bearCourse.insurance_no = source.readString();
            bearCourse.live_url = source.readString();
            bearCourse.setting = source.readString();
            bearCourse.summary_url = source.readString();
            // The loader lets the Parcel resolve each CourseMemberInfo element. readArrayList
            // returns an ArrayList, which is stored in the List field.
            bearCourse.members = source.readArrayList(CourseMemberInfo.class.getClassLoader());
            bearCourse.extend = source.readString();
            return bearCourse;
        }

        @Override
        public BearCourse[] newArray(int size) {
            return new BearCourse[size];
        }
    };

    /**
     * If place parses as a JSON object, the result is whatever JSONUtil.getString gives for the
     * "area" key. If parsing fails, the stack trace is printed and the raw place string is
     * returned unchanged. Null or empty place is returned as is without parsing. For example,
     * place "{\"area\":\"Hall A\"}" gives "Hall A", while "Hall A" gives "Hall A".
     */
    public String getPlace() {
        String placeStr = place;
        if (!TextUtils.isEmpty(place)) {

            try {
                JSONObject json = new JSONObject(place);
                placeStr = JSONUtil.getString(json, "area");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return placeStr;
    }


    /**
     * Prints only start_time; other fields do not appear.
     */
    @Override
    public String toString() {
        return "BearCourse{" +
                "start_time=" + start_time +
                '}';
    }
}
