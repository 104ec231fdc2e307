/*
 * Keeps an ObletiaClient positioning session running in the foreground while the OBLETIA_LOCATION
 * flag in the "PREFERENCE" file is set. Commands arrive as a CMD extra through sendCommand;
 * START_FOREGROUND or STOP override the stored flag for that start only and are not saved. When
 * active, it shows an ongoing notification, arms a five-minute repeating alarm, and starts
 * positioning in the mode chosen in preferences. Otherwise it cancels the alarm, stops positioning
 * and stops itself. The client is bound in onCreate and unbound in onDestroy.
 */
package com.lorbetix.mobilecarriers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.obletia.client.ObletiaClient;
import com.obletia.smartposition.SmartPosition;

public class ServiceClientObletia extends Service {

	/**
	 * Created and bound in onCreate, used by every onStartCommand, unbound in onDestroy.
	 */
	private ObletiaClient mClient;
	
	static final String MODE = "MODE";
	
	/**
	 * Starts the service only when the stored flag is set; it never stops it.
	 */
	public static void validateServiceStart(Context context)
    {
		
		if (context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean(ActivityMainDrawer.OBLETIA_LOCATION, false)) 
		{
    	       sendCommand(context,"START_FOREGROUND");
    	} 
	}
	
	public static void sendCommand(Context context, String command)
	{
		Intent intent = new Intent(context, ServiceClientObletia.class);
		intent.putExtra("CMD", command);
		context.startService(intent);
	}
	
	@Override
	public void onCreate() {
		mClient = new ObletiaClient(this);
		mClient.bindService();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		SharedPreferences pref = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		
		boolean started = pref.getBoolean(ActivityMainDrawer.OBLETIA_LOCATION, false);
		
	     	// A null intent, as on a sticky restart, leaves only the stored flag in effect.
	     	if (intent != null)
	     	{
	     	  String command = intent.getStringExtra("CMD");
	     	  if (command != null)
	     	  {
	     		
	     		if (command.equals("START_FOREGROUND"))
	     		{
	     			started = true;
	     		}
	     		
	     		if (command.equals("STOP")) 
	     		{
	     		    started = false;
	     		} 
	     	  }   	   
	     	}
		
		if(started) 
			{
			     Intent notificationIntent = new Intent(this,ActivityMapObletia.class);
			     PendingIntent contentIntent=PendingIntent.getActivity(this,0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			       
				 NotificationCompat.Builder bc = new NotificationCompat.Builder(this)
                 .setContentTitle(getString(R.string.app_name))
                 .setTicker(getString(R.string.service_start))
                 .setContentText(getString(R.string.service_statistic)).setContentIntent(contentIntent)
                 .setSmallIcon(R.drawable.ic_network_check_white_48dp);
				 
				 Notification notification = bc.build();
				// Foreground id 101 holds the service in the foreground with this notification
				// until stopForeground is called.
				startForeground(101,notification);
					
			} else 
				{
					stopForeground(true);
				}
		
		
		  if(started) 
		  {
			  // While active, a repeating wake-up alarm fires every 300000 ms (5 minutes), first
			  // 5 minutes from now. It is cancelled on stop.
			  setRepeatingAlarm(this, true);
			  
			    // Mode is applied only when positioning is not already running. The default is
			    // mode_balanced, and a stored value matching none of the three modes leaves the
			    // client's mode unchanged.
			    if (!mClient.isServiceRunning())
			    {
			    	String mode = pref.getString(MODE, getString(R.string.mode_balanced));
				   
				     if (mode.equals(getString(R.string.mode_low))) {mClient.setPositionMode(SmartPosition.Mode.LOW_POWER);}
					
				     if (mode.equals(getString(R.string.mode_balanced))) {mClient.setPositionMode(SmartPosition.Mode.BALANCED);}
				    
				     if (mode.equals(getString(R.string.mode_high))) {mClient.setPositionMode(SmartPosition.Mode.HIGH_ACCURACY);}
				    
				     
				     mClient.startPositioning();
			    }
			 
			  // START_STICKY lets the system restart the service, which then falls back to the
			  // stored flag.
			  return START_STICKY;
		  } else {
			  setRepeatingAlarm(this, false);  
			  mClient.stopPositioning();
			  stopSelf();
		  }
		 	 
		// Returns START_NOT_STICKY after stopSelf, so the system does not restart the stopped
		// service.
		return START_NOT_STICKY;
	}
	
	
	static void setRepeatingAlarm(Context context,boolean enable) {

		Intent alarmIntent = new Intent(context,WakeUpReceiver.class);
		// The same request code 100 and intent each time let cancel match an alarm set earlier,
		// and FLAG_CANCEL_CURRENT replaces any previous PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,100,alarmIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		if(enable)
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000, 300000, pendingIntent);
		else
			alarmManager.cancel(pendingIntent);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding here balances the bindService call in onCreate.
		mClient.unbindService();
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
