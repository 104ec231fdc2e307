/*
 * Looks up the carrier and region of the other party on outgoing and incoming calls, and keeps a
 * custom toast with them on screen by re-showing it every second from a CountDownTimer.
 * currentState, my_toast and countDownTimer are static, so they are shared across receiver
 * instances and broadcasts. A new toast cancels any timer still running. An OFFHOOK state cancels
 * the timer unless the last recorded action was an outgoing call, and IDLE always cancels it.
 * Preferences switch each direction on or off and set how long the outgoing toast lasts.
 */
package com.lorbetix.mobilecarriers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class CallReceiver extends BroadcastReceiver {
	/**
	 * Holds the last recorded action string. It is checked on OFFHOOK to tell an outgoing call
	 * from an answered incoming one.
	 */
	private static String currentState = "";
	private static Toast my_toast;
	private static CountDownTimer countDownTimer;
	Context my_ctx;
	/**
	 * customToast is built from my_ctx, which onReceive sets first; called before any onReceive,
	 * it gets a null context.
	 */
	public Toast getting_toast(String ToastMessage){
    	customToast cT = new customToast(my_ctx);
    	return cT.getCustomToast(ToastMessage);    	
    	
    }
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Must run before getting_toast is called further down.
		my_ctx = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			// When the "outcoming" preference (default true) is off, this returns before
			// currentState changes.
			if(!prefs.getBoolean("outcoming", true)) return;
		        // Recording the outgoing action lets the OFFHOOK that follows the dialed call
		        // leave this toast's timer running.
		        currentState = intent.getAction();       
		        String phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
		        phoneNumber = Functions.normalizeNumber(phoneNumber);
		        // An empty normalized number skips the lookup entirely.
		        if(!phoneNumber.equals("")){
		        // Only the outgoing path applies the short-number adjustment; the incoming path
		        // queries with the normalized number alone.
		        phoneNumber = Functions.CheckShortNumber(phoneNumber, 
		    		    		  prefs.getBoolean("show_short_numbers", false),
		    		    		  prefs.getString("region_code", ""));
		        String[] projection = { "carrier", "region" };
		        Cursor cur = null;
		        try{
		        cur = context.getContentResolver().query(Functions.returnUri(phoneNumber), 
		        		projection, 
		    		    "[first] <= (?) and [last] >= (?)", 
		    		    new String[]{phoneNumber, phoneNumber}, 
		    		    null);
		        if(cur.moveToFirst()){
		        	String message = cur.getString(0) + "\r\n" + cur.getString(1);
		        	    		    		    			    		
		        	my_toast = getting_toast(message);
                        		    	
			    	// The preference sets the toast time in seconds. An empty string keeps 3,
			    	// values below 3 become 3, and values above 30 also fall back to 3 rather than
			    	// 30. For example, "45" gives 3 and "10" gives 10.
			    	long t = 3; 
			    	String duration = prefs.getString("toast_time_outcoming", "3");
			    	if(duration.length() > 0)
			    	t = Long.parseLong(duration);
			    	if(t<3) t = 3;
			    	if(t>30) t = 3;
			    				    					    				    				    	
			    	// Runs t+1 seconds and shows the toast again each second, so it stays up
			    	// longer than one toast would. For example, t=5 runs 6000 ms.
			    	// A timer still running from an earlier call is stopped first.
			    	if(countDownTimer!=null) countDownTimer.cancel();
			    	// The timer ticks every 1000 ms. Because the total is (t + 1) seconds, t=10
			    	// runs 11000 ms.
			    	countDownTimer = new CountDownTimer((t + 1)*1000, 1000) {
			    		@Override
		  			      public void onTick(long millisUntilFinished) {
		  			         my_toast.show();
		  			        }
		  			        @Override
		  			      public void onFinish() {
		  			          my_toast.cancel();
		  			        }
		  			             }.start();           		        			        	
		        }}
		        finally{
		        	if(cur != null && !cur.isClosed())	
		        		cur.close();
		        } 
		        }}
		else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
	            String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	            ///////// INCOMING /////////
	            	if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
	                // Set before the incoming preference check, so even with incoming display off,
	                // a later OFFHOOK sees the PHONE_STATE action and not the outgoing one.
	                currentState= intent.getAction();           	
	            	if(!prefs.getBoolean("incoming", true)) return;               
	                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
	                phoneNumber = Functions.normalizeNumber(phoneNumber);
	                if(!phoneNumber.equals(""))
	                {
	                String[] projection = { "carrier", "region" };
	            	Cursor cur = null;
	                try{
	         		cur = context.getContentResolver().query(Functions.returnUri(phoneNumber), 
	         		    		projection, 
	         		    		"[first] <= (?) and [last] >= (?)", 
	         		    		new String[]{phoneNumber, phoneNumber}, 
	         		    		null
	         		    		);
	         		    	
	         		    if(cur.moveToFirst()){
	         		    	String message = cur.getString(0) + "\r\n" + cur.getString(1);  
	         		    	my_toast = getting_toast(message);
            		    	// Fixed at 60 s. Answering (OFFHOOK) or hanging up (IDLE) cancels it
            		    	// earlier.
            		    	// A timer still running from an earlier call is stopped first.
            		    	if(countDownTimer!=null) countDownTimer.cancel();
            		    	countDownTimer = new CountDownTimer(60000, 1000) {
            		    		@Override
        		  			      public void onTick(long millisUntilFinished) {
        		  			         my_toast.show();
        		  			        }
        		  			        @Override
        		  			      public void onFinish() {
        		  			          my_toast.cancel();
        		  			        }
        		  			             }.start(); 
            		    	   		        		         		       		    		    			    	
	         		    }}
	                finally{
		                if(cur != null && !cur.isClosed()) 
		             	   cur.close();
		             	   
		                }	               
	           }
	            	}
	            else if(phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
	            	// Dialing moves the phone straight to OFFHOOK, so this check keeps the
	            	// outgoing toast alive. Answering an incoming call stops the re-showing.
	            	if(!currentState.equals("android.intent.action.NEW_OUTGOING_CALL") 
	            	&& countDownTimer!=null)
	            		countDownTimer.cancel();
	            }
	            else if(phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
	            	// Any timer stops at the end of a call, whichever direction it was.
	            	if(countDownTimer!=null)
	            		countDownTimer.cancel();
	            }
		}
	}      
}
