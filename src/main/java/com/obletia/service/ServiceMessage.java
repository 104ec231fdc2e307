/*
 * Builds the client's request messages with their Bundle keys and reads those keys back from a
 * received message held in message. ObletiaService also reuses setMode as the base of its state
 * reply.
 */
package com.obletia.service;

import android.os.Message;
import android.os.Messenger;

import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;
import com.obletia.util.MessageFactory;

/**
 * Builders of the client's requests (1 start, 2 stop, 3 mode, 4 user data, 5 register) and
 * readers of the service's replies held in {@link #message}.
 */
public class ServiceMessage {
	public Message message;

	public static Message register(Messenger client, boolean register) {
		Message msg = MessageFactory.create(5);
		// The service replies to replyTo, so this must be the client's own Messenger.
		msg.replyTo = client;
		msg.getData().putBoolean("register", register);
		return msg;
	}

	public static Message setMode(SmartPosition.Mode mode) {
		Message msg = MessageFactory.create(3);
		msg.getData().putString("mode", mode.name());
		return msg;
	}

	public static Message setUserData(String userdata) {
		Message msg = MessageFactory.create(4);
		msg.getData().putString("userdata", userdata);
		return msg;
	}

	public SmartPosition.Mode mode() {
		String mode = message.getData().getString("mode");
		// An absent key gives null, and a name that is not a Mode constant makes valueOf throw
		// IllegalArgumentException.
		return mode == null ? null : SmartPosition.Mode.valueOf(mode);
	}

	public SmartLocation location() {
		// Bundle.getDouble yields 0.0 for an absent key, so a message without coordinates reads as
		// latitude 0, longitude 0.
		return new SmartLocation(message.getData().getDouble("latitude"), message.getData().getDouble("longitude"));
	}

	public double rate() {
		return message.getData().getDouble("rate");
	}

	public String rateDetail() {
		return message.getData().getString("ratedetail");
	}
}
