/*
 * Passes each received broadcast's context to validateServiceStart of ServiceClientObletia and
 * ServiceOfWorking, in that order.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ReceiverWakeUp extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		ServiceClientObletia.validateServiceStart(context);
	    ServiceOfWorking.validateServiceStart(context);

	}
}
