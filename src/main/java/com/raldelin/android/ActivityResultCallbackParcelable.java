/*
 * Parcelable base that lets result callbacks be stored in a Bundle; it carries no fields of its
 * own.
 */
package com.raldelin.android;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivityResultCallbackParcelable implements Parcelable {

	public static final Parcelable.Creator<ActivityResultCallbackParcelable> CREATOR = new Parcelable.Creator<ActivityResultCallbackParcelable>() {
		public ActivityResultCallbackParcelable createFromParcel(Parcel in) {
			return new ActivityResultCallbackParcelable(in);
		}

		public ActivityResultCallbackParcelable[] newArray(int size) {
			return new ActivityResultCallbackParcelable[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are flattened.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {};

	public ActivityResultCallbackParcelable(Parcel in){};
	
	public ActivityResultCallbackParcelable(){}
	
}
