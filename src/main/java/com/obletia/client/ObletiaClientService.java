package com.obletia.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.obletia.service.ObletiaService;

/** The static side of the library: context, started flag, commands, shared client, alarms. */
class ObletiaClientService {
	private static Context context_;
	private static ObletiaClient client_;

	/** Keeps the application context and binds the shared client once. */
	static void init(Context ctx) {
		context_ = ctx.getApplicationContext();
		if (client_ == null) {
			client_ = new ObletiaClient(context_);
			client_.bindService();
		}
	}

	static Context context() { return context_; }

	static ObletiaClient client() { return client_; }

	private static SharedPreferences prefs() {
		return context_.getSharedPreferences("obletia", Context.MODE_PRIVATE);
	}

	/** The flag survives restarts, so init() can start again. */
	static boolean isStarted() { return prefs().getBoolean("started", false); }

	static void setStarted(boolean started) { prefs().edit().putBoolean("started", started).apply(); }

	/** "START" and "STOP" start and stop positioning through the shared client. */
	static void sendCommand(String command) {
		if ("START".equals(command))
			client_.startPositioning();
		else if ("STOP".equals(command))
			client_.stopPositioning();
	}

	/** A repeating alarm starts the service again every checktime ms, so it keeps running. */
	static void wakeupByAlarms(boolean enable, int checktime) {
		PendingIntent pi = PendingIntent.getService(context_, 0, new Intent(context_, ObletiaService.class), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context_.getSystemService(Context.ALARM_SERVICE);
		if (enable)
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + checktime, checktime, pi);
		else
			am.cancel(pi);
	}
}
