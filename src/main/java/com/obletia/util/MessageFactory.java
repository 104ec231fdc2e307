package com.obletia.util;

import android.os.Message;

/** Creates the messages exchanged between client and service. */
public class MessageFactory {
	public static Message create(int what) {
		return Message.obtain(null, what);
	}
}
