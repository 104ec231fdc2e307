/*
 * Carries one measurement, a cause and its double value, across processes as a Parcelable.
 */
package com.obletia.client;

import android.os.Parcel;
import android.os.Parcelable;

/** A measurement (ping time, download or upload rate) sent to the service. */
public class ObletiaMeasurement implements Parcelable {
	public final Obletia.MeasurementCause cause;
	public final double value;

	public ObletiaMeasurement(Obletia.MeasurementCause cause, double value) {
		this.cause = cause;
		this.value = value;
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The int cause is written before the double, and createFromParcel reads them in that same
		// order; changing the order on one side only would mix the fields up.
		dest.writeInt(Obletia.MeasurementCause.toInt(cause));
		dest.writeDouble(value);
	}

	public static final Creator<ObletiaMeasurement> CREATOR = new Creator<ObletiaMeasurement>() {
		public ObletiaMeasurement createFromParcel(Parcel in) { return new ObletiaMeasurement(Obletia.MeasurementCause.fromInt(in.readInt()), in.readDouble()); }

		public ObletiaMeasurement[] newArray(int size) { return new ObletiaMeasurement[size]; }
	};
}
