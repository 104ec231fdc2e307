package com.obletia.client;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obletia.service.ObletiaService;
import com.obletia.smartposition.SmartLocation;

/**
 * The entry point of the library.
 * {@hide}
 */

public class Obletia {
	/**
	 * Release cause of an established connection of the system.
	 * It passes a cause value to onCallEnd() of ObletiaSystemListener.<br/>
	 * 
	 * Example:
	 * <pre>
	 * {@code
	 * public void onCallEnd(Obletia.ReleaseCause cause) {
	 *   switch (cause) {
	 *     case FAILURE_TOO_SHORT:
	 *       break;
	 *   }
	 * }
	 * }
	 * </pre>
	 * 
	 * @see ReleaseCause#FAILURE_TOO_SHORT
	 * @see ReleaseCause#FAILURE_DROP_SERVICE
	 * @see ReleaseCause#FAILURE_DROP_QUALITY
	 * @see ReleaseCause#FAILURE_BAD_QUALITY
	 * @see ReleaseCause#FAILURE_DOWNGRADE
	 */
	public static enum ReleaseCause {
		/**
		 * Successful release cause.
		 */
		NORMAL(0),
		/**
		 * Failure because of too short session.
		 */
		FAILURE_TOO_SHORT(1),
		/**
		 * Failure because of a drop with no service.
		 */
		FAILURE_DROP_SERVICE(2),
		/**
		 * Failure because of a drop with bad quality.
		 */
		FAILURE_DROP_QUALITY(3),
		/**
		 * Failure because of bad quality.
		 */
		FAILURE_BAD_QUALITY(4),
		/**
		 * Failure because of downgrading the network type of a call.
		 */
		FAILURE_DOWNGRADE(5);
		
		/**
		 * Returns -1 for a null cause.
		 */
		public static int toInt(ReleaseCause cause) {
			if (cause != null)
				return cause.toInt();
			return -1;
		}
		
		/**
		 * Returns null for an unmatched value, so callers must handle null.
		 */
		public static ReleaseCause fromInt(int value) {
			for (ReleaseCause cause : values())
				if (cause.toInt() == value)
					return cause;
			return null;
		}
		
		public final int toInt() { return this.value; }

		/**
		 * FAILURE_TOO_SHORT counts as a drop. FAILURE_BAD_QUALITY and FAILURE_DOWNGRADE do not.
		 */
		public final boolean isCallDrop() {
			switch (this) {
			case FAILURE_TOO_SHORT:
			case FAILURE_DROP_SERVICE:
			case FAILURE_DROP_QUALITY:
				return true;
			default:
			}
			return false;
		}
		
		private final int value;

		private ReleaseCause(int v) {
			this.value = v;
		}
	}

	/**
	 * Cause of a measurement.
	 *  
	 * @see MeasurementCause#MEAS_PING_TIME
	 * @see MeasurementCause#MEAS_DOWNLOAD
	 * @see MeasurementCause#MEAS_UPLOAD
	 */
	public static enum MeasurementCause {
		/**
		 * The measurement is a ping time.
		 */
		MEAS_PING_TIME(1000),
		/**
		 * The measurement is a download rate.
		 */
		MEAS_DOWNLOAD(1001),
		/**
		 * The measurement is an upload rate.
		 */
		MEAS_UPLOAD(1002);

		public static int toInt(MeasurementCause cause) {
			if (cause != null)
				return cause.toInt();
			return -1;
		}

		public static MeasurementCause fromInt(int value) {
			for (MeasurementCause cause : values())
				if (cause.toInt() == value)
					return cause;
			return null;
		}

		public final int toInt() { return this.value; }

		private final int value;

		private MeasurementCause(int v) {
			this.value = v;
		}
	}
	
	/**
	 * Cause of a user feedback.
	 *  
	 * @see FeedbackCause#NETWORK_NO_COVERAGE
	 * @see FeedbackCause#CALL_NO_ACCESS
	 * @see FeedbackCause#CALL_BAD_QUALITY
	 * @see FeedbackCause#CALL_DROPPED
	 * @see FeedbackCause#DATA_NO_ACCESS
	 * @see FeedbackCause#DATA_SLOW_CONNECTION
	 * @see FeedbackCause#DATA_UNSTABLE_CONNECTION
	 */
	public static enum FeedbackCause {
		NETWORK_NO_COVERAGE(1),
		CALL_NO_ACCESS(2),
		CALL_BAD_QUALITY(3),
		CALL_DROPPED(4),
		DATA_NO_ACCESS(5),
		DATA_SLOW_CONNECTION(6),
		DATA_UNSTABLE_CONNECTION(7);

		public static int toInt(FeedbackCause cause) {
			if (cause != null)
				return cause.toInt();
			return -1;
		}

		public static FeedbackCause fromInt(int value) {
			for (FeedbackCause cause : values())
				if (cause.toInt() == value)
					return cause;
			return null;
		}

		/**
		 * NORMAL maps to null. A null cause throws NullPointerException in the switch.
		 */
		public static FeedbackCause fromReleaseCause(ReleaseCause cause) {
			switch (cause) {
			case NORMAL:
				return null;
			case FAILURE_TOO_SHORT:
				return CALL_NO_ACCESS;
			case FAILURE_DROP_SERVICE:
			case FAILURE_DROP_QUALITY:
				return CALL_DROPPED;
			case FAILURE_BAD_QUALITY:
			case FAILURE_DOWNGRADE:
				return CALL_BAD_QUALITY;
			}
			return null;
		}

		public final int toInt() { return this.value; }

		private final int value;

		private FeedbackCause(int v) {
			this.value = v;
		}
	}
	
	/**
	 * Initializes the library with the given context, starts positioning and
	 * measurements again if they were started before and enables the wakeup by alarms.
	 * 
	 * @param ctx context to use
	 * @see #isStarted
	 */
	public static void init(Context ctx) {
		// Runs first, because the isStarted() and start() calls below go through
		// ObletiaClientService.
		ObletiaClientService.init(ctx);
		
		// Restores the started state kept across restarts by sending START again.
		if (isStarted())
			start();
		
		// Alarms are spaced 60 * 1000 ms, one minute apart.
		wakeupByAlarms(true, 60*1000);
	}

	/**
	 * Returns true if the service is supported.
	 */
	public static boolean isSupported() {
		return ObletiaService.isSupported(ObletiaClientService.context());
	}

	/**
	 * Returns all permissions needed to use the library.
	 * Ask for missing permissions at beginning of your applications!
	 */
	public static String[] permissions() {
		return ObletiaService.permissions();
	}

	/**
	 * Starts positioning and measurements.
	 * 
	 * @see #isStarted
	 */
	public static void start() {
		// The flag is stored before the command, and init() reads it back to restart.
		ObletiaClientService.setStarted(true);
		ObletiaClientService.sendCommand("START");
	}

	/**
	 * Stops positioning and measurements.
	 * 
	 * @see #isStarted
	 */
	public static void stop() {
		ObletiaClientService.setStarted(false);
		ObletiaClientService.sendCommand("STOP");
	}
	
	/**
	 * Returns true if positioning and measurements are started. False otherwise.
	 * 
	 * @return true if positioning and measurements are started
	 * @see #start
	 * @see #stop
	 */
	public static boolean isStarted() {
		return ObletiaClientService.isStarted();
	}

	/**
	 * Returns true if the service reports that it is running. False otherwise.
	 * 
	 * @return true if the service is running
	 * @see #start
	 * @see #stop
	 */
	public static boolean isRunning() {
		return client().isServiceRunning();
	}
	
	/**
	 * Returns the client.
	 * 
	 * @return the client
	 */
	public static ObletiaClient client() {
		return ObletiaClientService.client();
	}
	
	/**
	 * Enables or disables the wakeup by alarms.
	 *  
	 * @param enable set true to enable the wakeup by alarms
	 * @param checktime time in milliseconds between the alarms
	 */
	public static void wakeupByAlarms(boolean enable, int checktime) {
		ObletiaClientService.wakeupByAlarms(enable, checktime);
	}
	
	/**
	 * Returns the URL of the KPI maps with position and operator values.
	 */
	public static String urlKPIMaps(Context context) {
		String params = "";
		
		try {
			String network = "";
			try {
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// Without a ready SIM, the network part is left out.
				if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
					String simOperator = tm.getSimOperator();
					// The first three digits are MCC and the rest MNC. Both are parsed as
					// integers, so leading zeros are dropped: "12301" gives "network=123.1". Any
					// parse failure leaves the part out.
					network = "network="+Integer.parseInt(simOperator.substring(0,3))+"."+Integer.parseInt(simOperator.substring(3));
				}
			} catch (Exception e) { }
			params = network;
		} catch (Exception e) { params = ""; }

		try {
			String gps = "";
			try {
				SmartLocation loc = ObletiaClient.lastKnownLocation();
				// Adds the last known position with a fixed zoom of 10. Any failure here leaves
				// the position out.
				gps = "lat="+loc.getLatitude()+"&lon="+loc.getLongitude()+"&zoom="+10;
			} catch (Exception e) { }
			params += gps.isEmpty() ? "" : "&"+gps;
		} catch (Exception e) { }
		
		// With no parameters at all, the query string is omitted.
		return "https://kpi-maps.example/map" + (params.isEmpty() ? "" : "?"+params);
	}
}
