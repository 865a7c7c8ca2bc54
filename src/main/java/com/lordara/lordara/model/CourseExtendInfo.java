/*
 * Parcelable holder for two survey URL strings. Its only constructor rebuilds an instance from a
 * Parcel, and CREATOR delegates to it.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CourseExtendInfo implements Parcelable {
  private String survey_url1;
  private String survey_url2;

  public String getSurvey_url1() {
    return survey_url1;
  }

  public void setSurvey_url1(String survey_url1) {
    this.survey_url1 = survey_url1;
  }

  public String getSurvey_url2() {
    return survey_url2;
  }

  public void setSurvey_url2(String survey_url2) {
    this.survey_url2 = survey_url2;
  }

  /**
   * Reads survey_url1 then survey_url2, the same order writeToParcel writes them; swapping either
   * side would swap the two URLs.
   */
  protected CourseExtendInfo(Parcel in) {
    survey_url1 = in.readString();
    survey_url2 = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(survey_url1);
    dest.writeString(survey_url2);
  }

  /**
   * Exposes the Parcel constructor to the Android parceling machinery.
   */
  public static final Parcelable.Creator<CourseExtendInfo> CREATOR = new Creator<CourseExtendInfo>() {
    @Override
    public CourseExtendInfo createFromParcel(Parcel in) {
      return new CourseExtendInfo(in);
    }

    @Override
    public CourseExtendInfo[] newArray(int size) {
      return new CourseExtendInfo[size];
    }
  };
}
