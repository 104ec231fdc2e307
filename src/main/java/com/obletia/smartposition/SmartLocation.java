package com.obletia.smartposition;

/** A position. Before the first fix the getters throw, so callers leave the position out. */
public class SmartLocation {
	private Double latitude_, longitude_;

	public SmartLocation() {
	}

	public SmartLocation(double latitude, double longitude) {
		latitude_ = latitude;
		longitude_ = longitude;
	}

	public double getLatitude() { return latitude_; }

	public double getLongitude() { return longitude_; }

	public synchronized void copyLocation(SmartLocation other) {
		latitude_ = other.latitude_;
		longitude_ = other.longitude_;
	}
}
