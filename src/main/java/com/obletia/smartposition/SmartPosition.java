package com.obletia.smartposition;

/** Positioning mode and state of the service. */
public class SmartPosition {
	/** LOW_POWER uses the passive provider, BALANCED the network, HIGH_ACCURACY the GPS. */
	public enum Mode { LOW_POWER, BALANCED, HIGH_ACCURACY }

	/** OFF while positioning is stopped, ON while the service asks for locations. */
	public enum State {
		OFF, ON;

		/** Returns null for an unmatched value. */
		public static State fromInt(int value) {
			return value >= 0 && value < values().length ? values()[value] : null;
		}
	}
}
