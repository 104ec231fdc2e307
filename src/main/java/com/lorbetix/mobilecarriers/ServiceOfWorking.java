/*
 * Runs a foreground service while the boolean "WORKING" in the "PREFERENCE" file is true.
 * validateServiceStart starts it only when that flag is set. onStartCommand reads the flag again
 * on every start. If it is set, the service posts a persistent notification that opens
 * ActivityMainDrawer and returns START_STICKY so the system restarts it. If it is clear, the
 * service drops its foreground state and asks not to be restarted. Nothing binds to it.
 */
package com.lorbetix.mobilecarriers;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class ServiceOfWorking extends Service {

    public static void validateServiceStart(Context context) {
        //запускаем сервис, если нужно
        if (context.getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("WORKING", false))
            context.startService(new Intent(context, ServiceOfWorking.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Read again here rather than trusted from the caller, since the flag can change between
        // validateServiceStart and this start being delivered.
        SharedPreferences sharedPref = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        boolean isWorking = sharedPref.getBoolean("WORKING", false);

        if (isWorking) {

            Intent notificationIntent = new Intent(this, ActivityMainDrawer.class);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(getString(R.string.service_start))
                    .setContentText(getString(R.string.detection_work))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_perm_phone_msg_white_48dp).build();

            // The id 100 is fixed, so repeated starts update the same notification instead of
            // stacking new ones.
            startForeground(100, notification);
            return START_STICKY;
        } else {
            // Only the foreground status and its notification are removed; stopSelf is not called
            // here.
            stopForeground(true);
            return START_NOT_STICKY;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
