/*
 * Runs a bound service that takes requests through a Messenger. Its handler changes the
 * positioning flag, the mode or the client list, and then update() asks the LocationManager again
 * and sends the state to every registered client. Locations from the LocationManager reach
 * onLocationChanged and go to the same clients as 103 messages with latitude and longitude.
 */
package com.obletia.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obletia.smartposition.SmartPosition;
import com.obletia.util.MessageFactory;

import java.util.ArrayList;

/**
 * Bound service that positions with the LocationManager in the mode asked while positioning is
 * on, and replies to its registered clients with the state (102) and each location (103).
 */
public class ObletiaService extends Service implements LocationListener {
	/**
	 * Holds the reply Messengers of registered clients; send() drops a client as soon as a send to
	 * it fails.
	 */
	private final ArrayList<Messenger> clients_ = new ArrayList<>();
	private boolean positioning_;
	private SmartPosition.Mode mode_ = SmartPosition.Mode.BALANCED;

	public static boolean isSupported(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && !lm.getAllProviders().isEmpty();
	}

	public static String[] permissions() {
		return new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
	}

	private final Messenger messenger_ = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ServiceMessage request = new ServiceMessage();
			request.message = msg;
			switch (msg.what) {
			case 1: positioning_ = true; break;
			case 2: positioning_ = false; break;
			case 3: mode_ = request.mode(); break;
			case 5:
				// Removing first keeps each client in the list at most once: registering twice
				// leaves one entry, and a request with register false only removes it.
				clients_.remove(msg.replyTo);
				if (msg.getData().getBoolean("register"))
					clients_.add(msg.replyTo);
				break;
			default: return; // user data (4) and other messages do not change positioning
			}
			update();
		}
	});

	/** Asks for updates from the provider of the mode while positioning is on, then reports the state. */
	private void update() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Old updates are always removed first, so a mode change swaps providers and a stop leaves
		// no listener behind.
		lm.removeUpdates(this);
		try {
			// Asks for at most one fix per 10000 ms with no minimum distance; HIGH_ACCURACY uses
			// GPS, BALANCED uses the network, and any other mode uses the passive provider.
			if (positioning_)
				lm.requestLocationUpdates(mode_ == SmartPosition.Mode.HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
						: mode_ == SmartPosition.Mode.BALANCED ? LocationManager.NETWORK_PROVIDER
						: LocationManager.PASSIVE_PROVIDER, 10000, 0, this);
		} catch (SecurityException e) {
			// Without location permission the request throws, and the state reported below is then
			// OFF.
			positioning_ = false;
		}
		// The state reply reuses the mode message, so it carries the current mode name under
		// "mode" as well as the state ordinal.
		Message state = ServiceMessage.setMode(mode_);
		state.what = 102;
		state.getData().putInt("state", (positioning_ ? SmartPosition.State.ON : SmartPosition.State.OFF).ordinal());
		send(state);
	}

	private void send(Message msg) {
		// Iterates over a copy so that failing clients can be removed from clients_ inside the
		// loop.
		for (Messenger client : new ArrayList<>(clients_)) {
			try {
				// Each client gets its own copy, because one Message instance cannot be sent
				// twice.
				client.send(Message.obtain(msg));
			} catch (RemoteException e) {
				clients_.remove(client);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Message msg = MessageFactory.create(103);
		msg.getData().putDouble("latitude", location.getLatitude());
		msg.getData().putDouble("longitude", location.getLongitude());
		send(msg);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public IBinder onBind(Intent intent) {
		return messenger_.getBinder();
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}
}
