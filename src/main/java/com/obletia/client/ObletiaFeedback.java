/*
 * Carries one feedback cause across processes as a Parcelable: the cause goes out as a single int
 * and comes back through the cause's fromInt, so toInt and fromInt must map the same causes to the
 * same values.
 */
package com.obletia.client;

import android.os.Parcel;
import android.os.Parcelable;

/** A user feedback sent to the service. */
public class ObletiaFeedback implements Parcelable {
	public final Obletia.FeedbackCause cause;

	public ObletiaFeedback(Obletia.FeedbackCause cause) {
		this.cause = cause;
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Obletia.FeedbackCause.toInt(cause));
	}

	public static final Creator<ObletiaFeedback> CREATOR = new Creator<ObletiaFeedback>() {
		public ObletiaFeedback createFromParcel(Parcel in) { return new ObletiaFeedback(Obletia.FeedbackCause.fromInt(in.readInt())); }

		public ObletiaFeedback[] newArray(int size) { return new ObletiaFeedback[size]; }
	};
}
