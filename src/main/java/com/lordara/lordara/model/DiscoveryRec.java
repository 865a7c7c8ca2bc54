/*
 * Holds a list of Discovery items together with a title id diti and a string ditt, and implements
 * Parcelable with its own CREATOR.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 精选推荐
 */
public class DiscoveryRec implements Parcelable {
	public int diti;// 精选标题id
	/**
	 * May be null; nothing in this class initializes it.
	 */
	public List<Discovery> dia;
	public String ditt;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

	public static final Parcelable.Creator<DiscoveryRec> CREATOR = new Creator<DiscoveryRec>() {

		@Override
		public DiscoveryRec[] newArray(int size) {
			return new DiscoveryRec[size];
		}

		@Override
		public DiscoveryRec createFromParcel(Parcel source) {
			DiscoveryRec action = new DiscoveryRec();
			return action;
		}
	};

}
