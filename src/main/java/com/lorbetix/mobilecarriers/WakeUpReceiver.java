/*
 * Treats every broadcast only as a trigger and ignores its contents. startWakefulService is never
 * called, so no wake lock is taken.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class WakeUpReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only delegates the start decision to ServiceClientObletia.validateServiceStart.
        ServiceClientObletia.validateServiceStart(context);
    }
}
