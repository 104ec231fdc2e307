package com.obletia.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obletia.service.ObletiaService;
import com.obletia.service.ServiceMessage;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;
import com.obletia.util.MessageFactory;

/**
 * Client which binds to the service to get the current
 * location and state of the positioning.
 * {@hide}
 */

public class ObletiaClient {
	/**
	 * Creates the client.
	 * 
	 * @param context of the client
	 */
	public ObletiaClient(Context context) {
		// Field initializers run before this body, so handler_ already exists here. Its
		// no-argument Handler binds to this thread's Looper, which must exist, and replies are
		// handled on that thread.
		context_ = context;
		bound_ = false;
		serviceconnected_ = false;
		offline_values_ = new OfflineValues();
		online_values_ = new OnlineValues();
		pos_listener_ = null;
		sys_listener_ = null;
		service_messenger_ = null;
		reply_messenger_ = new Messenger(handler_);
	}

	/**
	 * Returns the context of the client.
	 * 
	 * @return	Context of the client
	 */
	public Context context() {
		return context_;
	}

	/**
	 * Binds to the service.
	 * 
	 * The function does nothing if already bound.
	 */
	public void bindService() {
		if (bound_ == true)
			return;
		// Set before binding, so a repeated call returns early and onServiceDisconnected knows to
		// rebind.
		bound_ = true;
		bindToService();
	}

	/**
	 * Unbinds from the service.
	 * 
	 * The function does nothing if already unbound.
	 */
	public void unbindService() {
		if (bound_ == false)
			return;
		bound_ = false;
		if (serviceconnected_) {
			// Registration is withdrawn while the messenger still exists, and before unbinding, so
			// the service stops replying to this client.
			sendMessage(ServiceMessage.register(reply_messenger_, false));
			context_.unbindService(service_connection_);
		}
		serviceconnected_ = false;
		// Values reported by the service are discarded. The offline requests are kept for the next
		// bind.
		online_values_ = new OnlineValues();
		service_messenger_ = null;
	}
	
	/**
	 * Returns true if the service reported a state other than OFF.
	 * 
	 * @return running state of the service
	 */
	public boolean isServiceRunning() {
		return online_values_.serviceRunning;
	}

	/**
	 * Returns the current positioning mode reported by the service.
	 * 
	 * @return mode of the service
	 */
	public SmartPosition.Mode locationMode() {
		return online_values_.mode;
	}
	
	/**
	 * Returns the current positioning state reported by the service.
	 * 
	 * @return state of the service
	 */
	public SmartPosition.State locationState() {
		return online_values_.state;
	}

	/**
	 * Returns the last location received from the service.
	 * 
	 * @return The location as a Location object.
	 */
	public static SmartLocation lastKnownLocation() {
		// Returns the single shared instance. Each location reply overwrites it in place.
		synchronized (lastLocation_) {
			return lastLocation_;
		}
	}
	
	/**
	 * Requests the service to start positioning.
	 * 
	 * If the service is not connected, the request is sent on connect.
	 * 
	 * @see #bindService
	 * @see #unbindService
	 * @see #stopPositioning
	 * @see #setPositionListener
	 */
	public void startPositioning() {
		// A Boolean, so null means no request was made. Only the latest request is replayed on
		// connect.
		offline_values_.positionRequested = true;
		if (!serviceconnected_)
			return;
		// Code 1 starts positioning and code 2 stops it.
		sendMessage(MessageFactory.create(1));
	}

	/**
	 * Requests the service to stop positioning.
	 * 
	 * If the service is not connected, the request is sent on connect.
	 * 
	 * @see #bindService
	 * @see #unbindService
	 * @see #startPositioning
	 * @see #setPositionListener
	 */
	public void stopPositioning() {
		offline_values_.positionRequested = false;
		if (!serviceconnected_)
			return;
		sendMessage(MessageFactory.create(2));
	}
	
	/**
	 * Sets the listener for position and state of the service.
	 * 
	 * Setting NULL disables the calling of the callbacks.
	 * 
	 * @see #bindService
	 * @see #unbindService
	 * @see #startPositioning
	 * @see #stopPositioning
	 */
	public void setPositionListener(ObletiaPositionListener listener) {
		pos_listener_ = listener;
	}

	/**
	 * Sets the listener for system events of the service
	 * (call start, call end, data rates).
	 * 
	 * Setting NULL disables the calling of the callbacks.
	 * 
	 * @see #bindService
	 * @see #unbindService
	 * @see #startPositioning
	 * @see #stopPositioning
	 */
	public void setSystemListener(ObletiaSystemListener listener) {
		sys_listener_ = listener;
	}
	
	/**
	 * Sets the positioning mode of the service.
	 * If the service is not connected, the mode is sent on connect.
	 * 
	 * @param mode to set
	 */
	public void setPositionMode(SmartPosition.Mode mode) {
		offline_values_.mode = mode;
		if (!serviceconnected_)
			return;
		sendMessage(ServiceMessage.setMode(mode));
	}

	/**
	 * Sends a feedback to the service. The method immediately returns.
	 * 
	 * {@hide}
	 * @param feedback is the feedback to send
	 * @return true if the service is connected and the feedback is sent
	 */
	public boolean sendFeedback(ObletiaFeedback feedback) {
		if (!serviceconnected_ || service_messenger_ == null)
			return false;
		Message msg = MessageFactory.create(201);
		msg.getData().putParcelable("feedback", feedback);
		sendMessage(msg);
		return true;
	}

	/**
	 * Sends a measurement to the service. The method immediately returns.
	 * 
	 * {@hide}
	 * @param measurement is the measurement to send
	 * @return true if the service is connected and the measurement is sent
	 */
	public boolean sendMeasurement(ObletiaMeasurement measurement) {
		if (!serviceconnected_ || service_messenger_ == null)
			return false;
		Message msg = MessageFactory.create(202);
		msg.getData().putParcelable("measurement", measurement);
		sendMessage(msg);
		return true;
	}

	/**
	 * Sets the application specific user data
	 * as an additional free text value.
	 * 
	 * The value has a maximum length of 255 characters.
	 * 
	 * @param userdata to set as the user-data
	 * @return true on success
	 */
	public boolean setUserData(String userdata) {
		// A null value or one over 255 characters is rejected. An accepted value is stored even
		// while disconnected and sent on connect.
		if (userdata == null || userdata.length() > 255)
			return false;
		offline_values_.userData = userdata;
		if (!serviceconnected_)
			return true;
		sendMessage(ServiceMessage.setUserData(userdata));
		return true;
	}

	private void sendMessage(Message msg) {
		// Messages are dropped silently until onServiceConnected provides the messenger. A
		// RemoteException is ignored.
		if (service_messenger_ == null || msg == null)
			return;
		try {
			service_messenger_.send(msg);
		} catch (RemoteException e) {
		}
	}

	private void bindToService() {
		try {
			Intent intent = new Intent(context_, ObletiaService.class);
			// Intents that differ in their data are not filterEquals, so each client instance gets
			// its own binding rather than a binder cached for another.
			intent.setData(Uri.parse("hivexclient://"+Integer.toHexString(hashCode())));
			// True as soon as the bind is started, before a messenger exists. Requests made in
			// between reach only the offline values and are replayed on connect.
			serviceconnected_ = context_.bindService(intent, service_connection_, Context.BIND_AUTO_CREATE);
			online_values_ = new OnlineValues();
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Requests made by this client, replayed on every connect. The fields stay null until first
	 * set.
	 */
	private class OfflineValues {
		private Boolean positionRequested = null;
		private SmartPosition.Mode mode = null;
		private String userData = null;
	}

	/**
	 * State reported by the service. It is replaced with defaults on every bind and unbind.
	 */
	private class OnlineValues {
		private boolean serviceRunning = false;
		private SmartPosition.Mode mode = null;
		private SmartPosition.State state = null;
	}
	
	private static final SmartLocation lastLocation_ = new SmartLocation();
	
	private final Context context_;
	private Messenger service_messenger_;
	private final Messenger reply_messenger_;
	private boolean bound_, serviceconnected_;
	
	private final OfflineValues offline_values_;
	private OnlineValues online_values_;

	private ObletiaPositionListener pos_listener_;
	private ObletiaSystemListener sys_listener_;

	private final ServiceConnection service_connection_ = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The replay order is position request, mode, user data, and registration last.
			service_messenger_ = new Messenger(service);

			// pass the requests made while not connected
			if (offline_values_.positionRequested != null) {
				if (offline_values_.positionRequested)
					sendMessage(MessageFactory.create(1));
				else sendMessage(MessageFactory.create(2));
			}
			
			if (offline_values_.mode != null)
				sendMessage(ServiceMessage.setMode(offline_values_.mode));

			if (offline_values_.userData != null)
				sendMessage(ServiceMessage.setUserData(offline_values_.userData));

			sendMessage(ServiceMessage.register(reply_messenger_, true));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Rebinds only if the client has not been unbound in the meantime.
			serviceconnected_ = false;
			service_messenger_ = null;
			if (bound_)
				bindToService();
		}
	};

	private final Handler handler_ = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		ServiceMessage reply = new ServiceMessage();
    		
    		reply.message = msg;

    		// 102: state, 103: location, 301/302: call start/end, 304/305: downlink/uplink rate
    		if (reply.message != null && reply.message.what == 102) {
    			online_values_.state = SmartPosition.State.fromInt(reply.message.getData().getInt("state"));
    			online_values_.mode = reply.mode();
    			// Running means any reported state other than OFF.
    			online_values_.serviceRunning = online_values_.state != SmartPosition.State.OFF;
        		if (pos_listener_ != null)
        			pos_listener_.onStateChanged();
    		} else if (reply.message != null && reply.message.what == 103) {
        		// The shared location is updated before the listener runs, so lastKnownLocation()
        		// already returns the new fix inside the callback.
        		lastLocation_.copyLocation(reply.location());
        		if (pos_listener_ != null)
        			pos_listener_.onLocationChanged(reply.location());
    		} else if (reply.message != null && reply.message.what == 301) {
        		if (sys_listener_ != null)
        			sys_listener_.onCallStart();
    		} else if (reply.message != null && reply.message.what == 302) {
        		// A missing key reads as 0, which is NORMAL. An unknown value reaches the listener
        		// as null.
        		if (sys_listener_ != null)
        			sys_listener_.onCallEnd(Obletia.ReleaseCause.fromInt(reply.message.getData().getInt("releasecause")));
    		} else if (reply.message != null && reply.message.what == 304) {
        		if (sys_listener_ != null)
        			sys_listener_.onDownlinkDataRate(reply.rate(), reply.rateDetail());
    		} else if (reply.message != null && reply.message.what == 305) {
        		if (sys_listener_ != null)
        			sys_listener_.onUplinkDataRate(reply.rate(), reply.rateDetail());
    		}
    	}
    };
}
