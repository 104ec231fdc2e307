/*
 * Shows each phone number of one contact with the carrier and region looked up for it, one
 * provider query per number. onCreate takes the numbers and the contact name from the launching
 * intent's extras. onClickContacts lets the user pick another contact. onActivityResult then reads
 * that contact's numbers from the Contacts provider and rebuilds the same list in place, or shows
 * a custom toast if there are none. Both paths build rows the same way and bind them through a
 * SimpleAdapter to the range, carrier and region views. The back key finishes the activity, and
 * the options menu offers the same items as the call log screen.
 */
package com.lorbetix.mobilecarriers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FromContactActivity extends Activity {
	/**
	 * These keys are shared by the row maps and the adapter's from array; they must stay identical
	 * in both places.
	 */
	final String ATTRIBUTE_NAME_PHONE = "phone";
	final String ATTRIBUTE_NAME_CARRIER = "carrier";
	final String ATTRIBUTE_NAME_REGION = "region";
	/**
	 * Request code for the contact picker; onActivityResult only acts on results carrying it.
	 */
	private static final int PICK_CONTACT_FROM_CONTACTS = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_from_contact);
		
		// The launching intent must carry a "CONTACT_LIST_ARRAY" string array and a "NAME" string.
		// Without extras, bundle is null and the next line throws.
		Bundle bundle = getIntent().getExtras();
		String[] mas = bundle.getStringArray("CONTACT_LIST_ARRAY");
		String name = bundle.getString("NAME");
		setTitle(name);
		final ListView listview = findViewById(R.id.listView_from_contact);
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(mas.length);
		Map<String, Object> m;
		 for (int i = 0; i < mas.length; i++) {
	        // The lookup uses the result of Functions.normalizeNumber, while the row shows the number
	        // as stored in the contact.
	        String right_number = Functions.normalizeNumber(mas[i]);
	     	m = new HashMap<String, Object>();
	     	m.put(ATTRIBUTE_NAME_PHONE, mas[i]);
	     	// Each number is queried on the main thread; the provider URI comes from
	     	// Functions.returnUri for that number.
	     	String[] projection = { "carrier", "region" };
	     	Cursor cur = 
	     			getContentResolver().query(Functions.returnUri(right_number), 
	     					projection, 
	     		    		"[first] <= (?) and [last] >= (?)", 
	     		    		new String[]{right_number, right_number}, 
	     		    		null);
	     	// Only the first matching row is used. With no match, the carrier shows "..." and the
	     	// region shows fixed no-data text.
	     	if(cur.moveToFirst())
	     	{
	     	m.put(ATTRIBUTE_NAME_CARRIER, cur.getString(0));
	     	m.put(ATTRIBUTE_NAME_REGION, cur.getString(1));
	     	}
	     	else{
	     		m.put(ATTRIBUTE_NAME_CARRIER, "...");
		     	m.put(ATTRIBUTE_NAME_REGION, "Нет данных");
	     	}
	     	// Closed inside the loop, so only one cursor is open at a time.
	     	cur.close();
	     	data.add(m);
	 }
    SimpleAdapter adapter = new SimpleAdapter(this, data,
      R.layout.list_layout,
      new String[] { ATTRIBUTE_NAME_PHONE, ATTRIBUTE_NAME_CARRIER, ATTRIBUTE_NAME_REGION },
      new int[] { R.id.range, R.id.carrier, R.id.region });
    listview.setAdapter(adapter);
    // Rows are separated by a 1-pixel dark gray divider.
    listview.setDivider(new ColorDrawable(Color.DKGRAY));
    listview.setDividerHeight(1);
    // The animation controller comes from an XML resource and plays as the rows are laid out.
    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);
                listview.setLayoutAnimation(controller);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is called first, but its result is ignored. BACK finishes the activity and returns
		// true, and every other key returns false.
		super.onKeyDown(keyCode, event);
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			result = false;
			break;			
		}
		return result;
	}
	public void onClickContacts(View v) {
		// ACTION_PICK on Contacts.CONTENT_URI returns the chosen contact's URI as the result
		// intent's data.
		Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactIntent, PICK_CONTACT_FROM_CONTACTS);
	}
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(reqCode, resultCode, resultIntent);
		switch (reqCode) {
		case (PICK_CONTACT_FROM_CONTACTS):
	    // A cancelled pick leaves the current list and title as they were.
	    if (resultCode == Activity.RESULT_OK) {
	    	ArrayList<String> CONTACT_LIST = new ArrayList<String>();
	    	String name = "";
	        Uri contactData = resultIntent.getData();
	        Cursor mycur = null;
	        Cursor pCur = null;
	        try{
	        // A null projection reads every column of the picked contact's row.
	        mycur = getContentResolver().query(contactData, null, null, null, null);
	        String id = "";
	        // Stays 0 when the contact cursor is empty, which skips the phone query and leads to
	        // the empty-list toast.
	        int IS_NUMBER = 0;
	    	if (mycur.moveToFirst()) {
	            id = mycur.getString(mycur.getColumnIndex(ContactsContract.Contacts._ID));	  
	            // get the contact's display name
		         name = mycur.getString(mycur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		         // check whether the contact has phone numbers
		         String num = mycur.getString(mycur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		         // HAS_PHONE_NUMBER is read as a string and parsed, so any value above 0 counts as
		         // having numbers.
		         IS_NUMBER = Integer.parseInt(num);
	        }
	        // Closed early here; the finally block checks isClosed so the cursor is not closed
	        // twice.
	        mycur.close();
	    	if (IS_NUMBER > 0) { 
	    		// Phone rows are matched by CONTACT_ID, one row per stored number, so the same
	    		// number stored twice appears twice.
	    		pCur = getContentResolver().query(
	    			    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	    			    null,
	    			    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
	    			    new String[]{id}, null);
	    			    while (pCur.moveToNext()) {
	    			       	        	
	    			        String currentNumber = pCur.getString(pCur.getColumnIndex(
	    			                          ContactsContract.CommonDataKinds.Phone.NUMBER));
	    			        
	    			     CONTACT_LIST.add(currentNumber);
	    			           
	    			    }
	    			    pCur.close();
	    	}
	    	else{	    		  		      						    		
	    		CONTACT_LIST.clear();
	    	}
	    }
	    finally{	    	
	    	// Closes whichever cursor an exception left open.
	    	if(mycur != null && !mycur.isClosed()) mycur.close(); 
	    	if(pCur != null && !pCur.isClosed()) pCur.close();	    	
	    }    	
	    // With no numbers, a custom toast is shown and the switch is left, so the previous list
	    // and title remain on screen.
	    if(CONTACT_LIST.isEmpty()) {
				// name stays "" if the contact cursor had no rows.
				String message = "В данных контакта\r\n" + name + "\r\nнет телефонных номеров";
				Toast my_toast = Toast.makeText(FromContactActivity.this, message,
                        Toast.LENGTH_LONG);
				
				TextView textView = new TextView(FromContactActivity.this);
				textView.setText(message);
                textView.setTextColor(Color.WHITE);
                // The same black lighting filter as the call log toast turns the shape's colors
                // black and keeps its alpha.
                Drawable sampleDrawable = getResources().getDrawable(R.drawable.shape);
                sampleDrawable.setColorFilter(new LightingColorFilter(
        			        Color.BLACK, Color.BLACK));
                textView.setBackgroundDrawable(sampleDrawable);
                textView.setGravity(Gravity.CENTER_HORIZONTAL 
                		| Gravity.CENTER_VERTICAL);
                my_toast.setView(textView);
                my_toast.show();
                break;
			}
	    // Copying into an array lets the row loop below match the one in onCreate.
	    String[] mas = new String[CONTACT_LIST.size()];
    	for(int i =0; i < CONTACT_LIST.size(); i++)
    		mas[i] = CONTACT_LIST.get(i);
		// The title switches to the picked contact only once at least one number exists.
		setTitle(name);
		final ListView listview = findViewById(R.id.listView_from_contact);
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(mas.length);
		Map<String, Object> m;
		 for (int i = 0; i < mas.length; i++) {
	        String right_number = Functions.normalizeNumber(mas[i]);
	     	m = new HashMap<String, Object>();
	     	m.put(ATTRIBUTE_NAME_PHONE, mas[i]);
	     	String[] projection = { "carrier", "region" };
	     	Cursor cur = 
	     			getContentResolver().query(Functions.returnUri(right_number), 
	     					projection, 
	     		    		"[first] <= (?) and [last] >= (?)", 
	     		    		new String[]{right_number, right_number}, 
	     		    		null);
	     	if(cur.moveToFirst())
	     	{
	     	m.put(ATTRIBUTE_NAME_CARRIER, cur.getString(0));
	     	m.put(ATTRIBUTE_NAME_REGION, cur.getString(1));
	     	}
	     	else{
	     		m.put(ATTRIBUTE_NAME_CARRIER, "...");
		     	m.put(ATTRIBUTE_NAME_REGION, "Нет данных");
	     	}
	     	cur.close();
	     	data.add(m);
	 }
	SimpleAdapter adapter = new SimpleAdapter(this, data,
	      R.layout.list_layout,
	      new String[] { ATTRIBUTE_NAME_PHONE, ATTRIBUTE_NAME_CARRIER, ATTRIBUTE_NAME_REGION },
	      new int[] { R.id.range, R.id.carrier, R.id.region });
	    // Setting a new adapter replaces all rows from the earlier contact.
	    listview.setAdapter(adapter);	    
	   
	    //layout divider
	    listview.setDivider(new ColorDrawable(Color.DKGRAY));
	    listview.setDividerHeight(1);
	    //layout animation from xml
	    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);
	                listview.setLayoutAnimation(controller);
	    }
	    break;
		}
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_settings:
	        	// The menu handling mirrors CallLogActivity: settings with the short-numbers
	        	// extra, the fixed web address, and the two about screens.
	        	Intent settingsIntent = new Intent(this, ActivityPreference.class).putExtra(getString(R.string.XML), getString(R.string.menu_settings_short_numbers));
				startActivity(settingsIntent);
	            break;
	        case R.id.action_mnp:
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
	        	 return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
}
