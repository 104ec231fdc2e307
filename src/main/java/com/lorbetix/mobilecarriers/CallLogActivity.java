/*
 * Lists the device call log, newest first, with each row showing the number, cached name, a
 * call-type icon, the duration and a formatted date. Tapping a row looks up the carrier and region
 * for that number and shows them in a custom toast. onCreate loads the default shared preferences
 * before getCallLog builds the list, because the tap listener reads "show_short_numbers" and
 * "region_code" from them to adjust the number before the lookup. The options menu opens settings,
 * a web page or one of two about screens.
 */
package com.lorbetix.mobilecarriers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CallLogActivity extends Activity {
	/**
	 * Assigned in onCreate before getCallLog runs; the row click listener dereferences it, so it
	 * must be set before any row can be tapped.
	 */
	SharedPreferences prefs = null;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_log);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 // Runs after prefs is assigned, so the listener that getCallLog registers always sees
		 // non-null preferences.
		 getCallLog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_settings:
	        	// The settings screen gets one extra: its key is the XML string resource and its
	        	// value is the short-numbers settings string resource.
	        	Intent settingsIntent = new Intent(this, ActivityPreference.class).putExtra(getString(R.string.XML), getString(R.string.menu_settings_short_numbers));
				startActivity(settingsIntent);
	            break;
	        case R.id.action_mnp:
	        	// ACTION_VIEW with an http URI hands the fixed address to whichever installed app
	        	// handles web links.
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse("http://carriers-download.example/load/38"));
		        startActivity(intent);
	        	break;
	        case R.id.about:
    			Intent aboutIntent = new Intent(this, About.class);
    			startActivity(aboutIntent);
    			break;
	        	case R.id.aboutpro:
    			Intent aboutProIntent = new Intent(this, AboutPro.class);
    			startActivity(aboutProIntent);
    			break;
	        default:
	        	 // Ids not handled here go to the superclass, and its result is returned; every
	        	 // handled id falls through to return true.
	        	 return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	/**
	 * Queries the CallLog.Calls provider on the calling thread and reads the six columns below,
	 * sorted by DATE descending so the newest call comes first. It turns each row into a map keyed
	 * "number", "type", "cached_name", "cached_duration" and "date", then binds the list with a
	 * SimpleAdapter and attaches the tap listener.
	 */
	public void getCallLog() {
	String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
	// Column positions matter: the loop reads columns by name through strFields[1] to
	// strFields[5], so reordering this array changes which value lands in which row field.
	String[] strFields = {
		android.provider.CallLog.Calls._ID,
		android.provider.CallLog.Calls.NUMBER,
		android.provider.CallLog.Calls.TYPE,
		android.provider.CallLog.Calls.CACHED_NAME,
		android.provider.CallLog.Calls.DURATION,
		android.provider.CallLog.Calls.DATE
	};
	
	final ListView listview = findViewById(R.id.listView_call_log);
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	Map<String, Object> m;
	Cursor cur = null;
	try{
	cur = getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, 
			strFields, 
			null,
			null,
			strOrder);	
	while (cur.moveToNext()) {
	    String phNumber = cur.getString(cur.getColumnIndex(strFields[1]));
	    String callType = cur.getString(cur.getColumnIndex(strFields[2]));
	    // DATE holds milliseconds since the epoch; it is read as a string and converted with
	    // Long.valueOf below.
	    String callDate = cur.getString(cur.getColumnIndex(strFields[5]));
	    String cached_name = cur.getString(cur.getColumnIndex(strFields[3]));
	    // Contacts without a cached name get fixed placeholder text, so the row never shows null.
	    if(cached_name==null) cached_name = "Нет имени";
	    Date callDayTime = new Date(Long.valueOf(callDate));
        // The pattern uses kk, an hour from 1 to 24, so times in the first hour after midnight
        // print as 24 rather than 00. Month names come from the default locale. A new formatter is
        // built for every row.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy kk:mm:ss",
        Locale.getDefault());
        String strTime = simpleDateFormat.format(callDayTime);
	    // The duration column is in seconds; it is shown between fixed prefix and suffix text.
	    String callDuration = cur.getString(cur.getColumnIndex(strFields[4]));
	            m = new HashMap<String, Object>();
	            // Only incoming, outgoing and missed calls get an icon. Any other type leaves "type"
	            // out of the row map.
	            switch(Integer.parseInt(callType)){
	      		case android.provider.CallLog.Calls.INCOMING_TYPE:
		        	m.put("type", R.drawable.incoming);
		        	break;
		        case android.provider.CallLog.Calls.OUTGOING_TYPE:
		        	m.put("type", R.drawable.outcoming);
		        	break;
		        case android.provider.CallLog.Calls.MISSED_TYPE:
		        	m.put("type", R.drawable.missed);
		        	break;
		    }
	        	// These keys must match the from array passed to the adapter below.
	        	m.put("number", phNumber); 
	                m.put("cached_name", cached_name);
	        	m.put("cached_duration", "Длительность: " +callDuration+ " сек");
	        	m.put("date", strTime);
	        	        data.add(m);
	    			   
	                    			}}
	finally{
		if(cur != null) cur.close();
	}

	 // The from and to arrays pair up by position, so "number" goes to phone_calls, "type" to
	 // type_call, and so on through "date" to date_call2.
	 SimpleAdapter adapter = new SimpleAdapter(this, data,
	      R.layout.list_layout_calls,
	      new String[] { "number", "type", "cached_name", "cached_duration", "date" },
	      new int[] { R.id.phone_calls, R.id.type_call, R.id.cached_name_call, R.id.duration_call, R.id.date_call2 });
	    listview.setAdapter(adapter);
	    // Set a click listener for the ListView using anonymous listener class
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Display the carrier and region of the touched number
            	Cursor curs = null;
                // The number is read from the row map's "number" entry.
                String cnum = (String) ((Map) parent.getItemAtPosition(position)).get("number");
                String displayText = cnum;        		
        		// The raw number stays as the first line of the toast, while the normalized and
        		// short-number-adjusted copy is used for the lookup. Preference defaults are false
        		// and an empty region code.
        		String right_number = Functions.normalizeNumber(cnum);
        		 right_number = Functions.CheckShortNumber(right_number, 
        			    		  prefs.getBoolean("show_short_numbers", false),
        			    		  prefs.getString("region_code", ""));        		
        		  
        		try{
        		String[] projection = {"carrier", "region" };
        		   // Functions.returnUri picks the content URI to query. The selection keeps rows
        		   // whose first..last range covers the number, and both placeholders receive the
        		   // same number.
        		   curs = getContentResolver().query(Functions.returnUri(right_number), 
        				projection, 
        				"[first] <= (?) and [last] >= (?)", 
        				new String[]{right_number, right_number}, 
        				null);
        		   // Only the first matching row is used, and columns 0 and 1 follow the
        		   // projection order, carrier then region. With no match, fixed no-data text is
        		   // appended instead. "\r\n" places each part on its own line.
        		   if(curs.moveToFirst())
        			   displayText += "\r\n" + curs.getString(0) + "\r\n" + curs.getString(1);
        		   else
        			   displayText += "\r\n" + "Нет данных";
        		}
        		finally{
        			// The cursor is closed in finally, so an exception in the lookup does not leak
        			// it.
        			if(curs != null) curs.close();
        		}
                // makeText supplies the duration only; the view is replaced by the custom TextView
                // at setView below.
                Toast my_toast = Toast.makeText(CallLogActivity.this, displayText,
                        Toast.LENGTH_SHORT);
                
                TextView textView = new TextView(CallLogActivity.this);
                textView.setText(displayText);
                textView.setTextColor(Color.WHITE);
                // LightingColorFilter with black multiply and black add zeroes the red, green and
                // blue channels and keeps alpha, so the shape's colored pixels turn black while
                // its outline and transparency stay.
                Drawable sampleDrawable = getResources().getDrawable(R.drawable.shape);
                sampleDrawable.setColorFilter(new LightingColorFilter(
        			        Color.BLACK, Color.BLACK));
                textView.setBackgroundDrawable(sampleDrawable);
                textView.setGravity(Gravity.CENTER_HORIZONTAL 
                		| Gravity.CENTER_VERTICAL);
                my_toast.setView(textView);
                my_toast.show();
                
            }
        });
    }	
	

}
