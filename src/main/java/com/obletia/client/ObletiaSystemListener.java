package com.obletia.client;

/** Receives the call and data-rate events reported by the service. */
public interface ObletiaSystemListener {
	void onCallStart();

	void onCallEnd(Obletia.ReleaseCause cause);

	void onDownlinkDataRate(double rate, String detail);

	void onUplinkDataRate(double rate, String detail);
}
