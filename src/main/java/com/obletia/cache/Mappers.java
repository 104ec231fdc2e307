/*
 * Nested classes that turn measurement, location and network readings into integer codes or
 * rounded buckets stored through the inherited mapper set and clear calls, and that convert codes
 * to and from labels. The event-driven filters only call set when the input passes their check.
 * The name mappers use Integer.MAX_VALUE for an unknown label and "?" for an unknown code.
 * OperatorCode holds an MCC/MNC pair whose fields UploadPayload reads directly.
 */
package com.obletia.cache;

import android.os.Build;

import com.obletia.client.Obletia;
import com.obletia.client.ObletiaFeedback;
import com.obletia.client.ObletiaMeasurement;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;

/*
 * mappers and filters for
 * the values of measurements
 */

public final class Mappers {

	public static final class MeasurementFilter extends CauseMapper {
		/**
		 * Starts as a default-built measurement, so the first incoming sample is compared against
		 * that default.
		 */
		private ObletiaMeasurement lastDataSample = new ObletiaMeasurement();

		public final void onMeasurement(ObletiaMeasurement measurement) {
			// ignore a repeated sample within 10 seconds
			if (measurement.getCause() == lastDataSample.getCause() &&
				measurement.getValue() == lastDataSample.getValue() &&
				measurement.getTimestamp() < lastDataSample.getTimestamp()+10*1000L)
				return;
			// Only accepted samples become the reference, so a steady stream of equal values gets
			// through once per 10 seconds, counted from the last accepted sample rather than the
			// last one seen.
			lastDataSample = measurement;

			super.set((int)measurement.getValue());
		}
	}

	public static final class FeedbackCauseMapper extends CauseMapper {
		public ObletiaFeedback feedback = new ObletiaFeedback();

		@Override
		public final String toName(int i) {
			try {
				// FeedbackCause.fromInt returns null for an unknown code, and the toString call on
				// null then throws, which the catch turns into "?".
				return Obletia.FeedbackCause.fromInt(i).toString();
			} catch (Exception e) { return "?"; }
		}

		@Override
		public final int fromName(String feedbackcause) {
			try {
				// valueOf throws for a null or unknown name; both cases give Integer.MAX_VALUE,
				// the same unknown marker the other mappers return.
				return Obletia.FeedbackCause.valueOf(feedbackcause).toInt();
			} catch (Exception e) { return Integer.MAX_VALUE; }
		}
	}

	public static final class CallSessionMapper extends ValueMapper {
		/**
		 * Any non-zero call counts, but only a session value of exactly 2 counts. For example,
		 * call=1 and session=2 store 3, while call=0 and session=1 clear the value.
		 */
		public final void applyCallSession(int call, int session) {
			if (!super.isValid(call) || !super.isValid(session)) {
				this.clear();
				return;
			}

			boolean has_call = (call != 0 ? true : false);
			boolean has_session = (session == 2 ? true : false);
			if (has_call && !has_session)
				super.set(1);
			if (!has_call && has_session)
				super.set(2);
			if (has_call && has_session)
				super.set(3);
			if (!has_call && !has_session)
				this.clear();
		}

		@Override
		public final int fromName(String v) {
			if (v == null)
				return Integer.MAX_VALUE;
			else if (v.equals("CALL"))
				return 1;
			else if (v.equals("SESSION"))
				return 2;
			else if (v.equals("CALL+SESSION"))
				return 3;
			return Integer.MAX_VALUE;
		}

		@Override
		public final String toName(int i) {
			switch (i) {
			case 1:
				return "CALL";
			case 2:
				return "SESSION";
			case 3:
				return "CALL+SESSION";
			}
			return "?";
		}
	}

	/**
	 * The numeric codes match the android.telephony.TelephonyManager NETWORK_TYPE constants, which
	 * is why they skip from 3 to 8.
	 */
	public static final class NetworkTypeMapper extends ValueMapper {
		@Override
		public final int fromName(String v) {
			if (v == null)
				return Integer.MAX_VALUE;
			else if (v.equals("GPRS"))
				return 1;
			else if (v.equals("EDGE"))
				return 2;
			else if (v.equals("UMTS"))
				return 3;
			else if (v.equals("HSDPA"))
				return 8;
			else if (v.equals("HSUPA"))
				return 9;
			else if (v.equals("HSPA"))
				return 10;
			else if (Build.VERSION.SDK_INT >= 13) {
				// These two labels only parse from API level 13 on; on older devices they give
				// Integer.MAX_VALUE, while toName still maps 13 and 15.
				if (v.equals("HSPA+"))
					return 15;
				else if (v.equals("LTE"))
					return 13;
			}
			return Integer.MAX_VALUE;
		}

		@Override
		public final String toName(int i) {
			switch (i) {
			case 1:
				return "GPRS";
			case 2:
				return "EDGE";
			case 3:
				return "UMTS";
			case 8:
				return "HSDPA";
			case 9:
				return "HSUPA";
			case 10:
				return "HSPA";
			case 13:
				return "LTE";
			case 15:
				return "HSPA+";
			}
			return "?";
		}
	}

	public static final class DataSizeRounder extends ValueMapper {
		@Override
		public final boolean isValid(int i) {
			// Zero and negative sizes are rejected on top of the inherited check.
			if (super.isValid(i) && i > 0)
				return true;
			return false;
		}

		@Override
		public final int round(int i) {
			if (i == 0)
				return 0;
			// Bytes become whole KiB, which are then rounded up to a step of 10, 100, 500 or 1000.
			// For example, 300000 bytes gives n=292 and r=100, so 292+8=300. A value already on a
			// step moves up a full step: n=300 gives 400. Anything under 1024 bytes but above 0
			// gives 10.
			int n = i / 1024; // bytes to kbytes
			int r = 10;
			if (n >= 100 && n < 1000)
				r = 100;
			else if (n >= 1000 && n < 5000)
				r = 500;
			else if (n >= 5000)
				r = 1000;
			return n + (r - (n % r)); // round
		}
	}

	public static final class PositiveValueMapper extends IntegerMapper {
		@Override
		public final boolean isValid(int i) {
			if (super.isValid(i) && i > 0)
				return true;
			return false;
		}
	}

	/**
	 * Only locations from the source type given at construction are recorded, so one instance per
	 * source is needed.
	 */
	public static final class LocationAccuracyFilter extends ValueMapper {
		private SmartPosition.SourceType sourceType;

		public LocationAccuracyFilter(SmartPosition.SourceType source) {
			super();
			sourceType = source;
		}

		public final void onLocation(SmartLocation location) {
			if (!location.isValid())
				return;
			if (sourceType == location.getSource())
				super.set((int)location.getAccuracy());
		}

		@Override
		public final int round(int i) {
			if (i == 0)
				return 0;
			int s = 1000;
			if (i <= 50)
				s = 10;
			else if (i > 50 && i <= 1000)
				s = 100;
			// Steps are 10 up to 50 m, 100 up to 1000 m and 1000 above. For example, 37 gives 40,
			// 420 gives 500 and 1500 gives 2000.
			return i + (s - (i % s));
		}
	}

	public static final class SpeedFilter extends ValueMapper {
		public final void onLocation(SmartLocation location) {
			if (!location.isValid())
				return;
			// The speed is truncated before the compare, so anything under 5 km/h is dropped and
			// the previous value is kept.
			if ((long)location.getSpeedKMPH() >= 5L)
				super.set((int)location.getSpeedKMPH());
		}

		@Override
		public final int round(int i) {
			if (i == 0)
				return 0;
			int s = 100;
			if (i <= 50)
				s = 5;
			else if (i > 50 && i <= 100)
				s = 10;
			else if (i > 100 && i <= 200)
				s = 20;
			// Steps are 5, 10, 20 or 100 km/h by range. For example, 63 gives 70, 150 gives 160
			// and 230 gives 300.
			return i + (s - (i % s));
		}
	}

	public static final class RadioGenerationMapper extends NameMapper {
		@Override
		public final int fromName(String v) {
			if (v == null)
				return Integer.MAX_VALUE;
			else if (v.equals("GSM"))
				return 1;
			else if (v.equals("UMTS"))
				return 2;
			else if (v.equals("LTE"))
				return 3;
			return Integer.MAX_VALUE;
		}

		@Override
		public final String toName(int i) {
			switch (i) {
			case 1:
				return "GSM";
			case 2:
				return "UMTS";
			case 3:
				return "LTE";
			}
			return "?";
		}
	}

	public static final class OperatorCode {
		String mcc, mnc;

		public final void parse(String code) {
			/* format: MCCMNC*/
			try {
				// The first three characters are the MCC and the rest the MNC, so "26201" gives
				// "262" and "01". A null or shorter string throws and clears both parts. "262"
				// leaves an empty MNC, which isComplete rejects.
				mcc = code.substring(0, 3);
				mnc = code.substring(3);
			} catch (Exception e) { this.clear(); }
		}

		public final void set(String mcc, String mnc) {
			this.mcc = mcc;
			this.mnc = mnc;
		}

		public final void copyFrom(OperatorCode v) {
			mcc = v.mcc;
			mnc = v.mnc;
		}

		public final void clear() {
			mcc = null;
			mnc = null;
		}

		public final boolean isComplete() {
			if (mcc == null)
				return false;
			if (mcc.isEmpty())
				return false;
			if (mnc == null)
				return false;
			if (mnc.isEmpty())
				return false;
			return true;
		}

		public final String getCode() {
			// Returns null unless both parts are non-null and non-empty.
			if (this.isComplete())
				return mcc+mnc;
			return null;
		}
	}

	/**
	 * These subclasses add no behaviour of their own; they give the inherited mapper types
	 * distinct names.
	 */
	public static final class CellMapper extends IntegerMapper {}

	public static final class DefaultRoundingMapper extends ValueMapper {}

	public static final class PresetValueMapper extends ValueMapper {
		public PresetValueMapper() {}

		public PresetValueMapper(byte preset) {
			value = 10;
		}
	}

	public static final class FallbackMeasurementFilter extends IntegerMapper {}

	public static final class StateMapper extends AccumulatingValue {}

	public static final class DefaultNameMapper extends NameMapper {}
}
