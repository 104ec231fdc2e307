package com.obletia.client;

import com.obletia.smartposition.SmartLocation;

/** Receives the state and the locations reported by the service. */
public interface ObletiaPositionListener {
	void onStateChanged();

	void onLocationChanged(SmartLocation location);
}
