/*
 * Watches call broadcasts and, for each call, either blocks it or shows carrier details for the
 * number. New outgoing-call events go straight to onOutgoingCallStarted. Phone-state events are
 * reduced to idle, ringing or off-hook and passed to onCallStateChanged, which turns transitions
 * into start, answer, miss and end callbacks. Static fields keep the last state, saved number,
 * direction and carrier across onReceive calls, while context and tm are reset at the start of
 * each call. Incoming calls pass through handleBlockedCall first; calls that are not blocked get a
 * lookup through getCarrierInfo, whose text is shown by starting MyServiceCardView, and end,
 * answer or a timer stops that service again.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ReceiverHandleCall extends BroadcastReceiver {
	/**
	 * Number of the current call, set from the outgoing extra or on ringing, and handed to the end
	 * callbacks when the state returns to IDLE.
	 */
	private static String savedNumber;
	/**
	 * Starts at 0, which equals CALL_STATE_IDLE, so an IDLE broadcast before any other state
	 * counts as no change and is ignored.
	 */
	private static int lastState;
	/**
	 * Set true on ringing and false on an outgoing-call broadcast; on IDLE it decides between the
	 * incoming and outgoing end callbacks.
	 */
	private static boolean isIncoming;
	/**
	 * Assigned at the start of every onReceive; every other method reads it, so none of them may
	 * run before onReceive.
	 */
	private Context context;
	/**
	 * Default shared preferences, a separate store from the "PREFERENCE" file that holds
	 * black_list_enabled and PROOF_CAll.
	 */
	private static SharedPreferences prefs;
	/**
	 * Lower-cased first line of the lookup text for an outgoing call, cleared to "" at the start
	 * of each outgoing call.
	 */
	private static String carrier;
	TelephonyManager tm;

	final String ATTRIBUTE_NUMBER_INFO = "numberInfo";
	final String ATTRIBUTE_IN_MNP_DB = "in_mnp_db";
	/**
	 * Key in the "PREFERENCE" file; when true, outgoing calls skip the lookup and only arm the
	 * timer. setSharedPrefs(false) clears it when an outgoing call ends or the timer finishes.
	 */
	final String PROOF_CAll = "proof_call";

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent != null) {// принимаем эвент
			// On API 23 and above, nothing runs (not even blocking) unless overlay permission and
			// READ_PHONE_STATE are both granted.
			if (check_all_permissions_M(context)) {

				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);

				// Any action other than a new outgoing call is treated as a phone-state change.
				if (intent.getAction().equals(
						Intent.ACTION_NEW_OUTGOING_CALL)) {// исходящие
					// Kept in the static field so the later IDLE transition can pass it to
					// onOutgoingCallEnded.
					savedNumber = intent
							.getExtras()
							.getString(Intent.EXTRA_PHONE_NUMBER);

					carrier = "";
					isIncoming = false;
					onOutgoingCallStarted(savedNumber);

				} else {// входящие
					String phone_number = "";
					try {

						// A missing extras bundle or a missing number both end up as "", which the
						// blocking code treats as a private number.
						phone_number = intent.getExtras().getString(
								"incoming_number");
						if (phone_number == null) {
							phone_number = "";
						}
					} catch (Exception e) {
						phone_number = "";
					}

					try {

						// If the state extra is absent, equals throws and the empty catch drops
						// the broadcast.
						String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

						if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
							tm.getCallState();
						}

						// Either the broadcast extra or the live call state can raise the state
						// from IDLE. RINGING is checked last, so it wins when both match.
						int call_state = TelephonyManager.CALL_STATE_IDLE;

						if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
							call_state = TelephonyManager.CALL_STATE_OFFHOOK;
						}

						if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
							call_state = TelephonyManager.CALL_STATE_RINGING;
						}

						onCallStateChanged(call_state, phone_number);
					} catch (Exception e) {
					}

				}
			}
		}
	}

	/**
	 * Only real transitions fire callbacks. OFFHOOK counts as answering only when it comes
	 * straight from RINGING, so an outgoing IDLE to OFFHOOK does nothing here. lastState is
	 * updated after the switch, so each callback still sees the previous state.
	 */
	public void onCallStateChanged(int state, String incomingNumber) {

		if (lastState == state) {
			// No change, debounce extras
			return;
		}

		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			isIncoming = true;
			savedNumber = incomingNumber;
			onIncomingCallStarted(incomingNumber);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:

			if (lastState == TelephonyManager.CALL_STATE_RINGING) {
				onOffHookCall();

			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:

			if ((lastState == TelephonyManager.CALL_STATE_RINGING)) {

				// Example: RINGING then IDLE gives onMissedCall; RINGING, OFFHOOK, IDLE gives
				// onOffHookCall and then onIncomingCallEnded.
				onMissedCall(savedNumber);

			} else if (isIncoming) {

				onIncomingCallEnded(savedNumber);
			} else {
				onOutgoingCallEnded(savedNumber);

			}
			break;
		}
		lastState = state;
	}

	/**
	 * Gets the "phone" service binder through a ServiceManager proxy built on a dummy Binder,
	 * wraps it with asInterface from the first member class of ITelephony, then invokes endCall.
	 * Any missing class or method, or any failure, returns false; callers then skip the log entry
	 * but still treat the call as handled.
	 */
	public boolean disconnectCall() {
		try {

			String serviceManagerName = "android.os.ServiceManager";
			String serviceManagerNativeName = "android.os.ServiceManagerNative";
			String telephonyName = "com.android.internal.telephony.ITelephony";
			Class<?> telephonyClass;
			Class<?> telephonyStubClass;
			Class<?> serviceManagerClass;
			Class<?> serviceManagerNativeClass;
			Method telephonyEndCall;
			Object telephonyObject;
			Object serviceManagerObject;
			telephonyClass = Class.forName(telephonyName);
			telephonyStubClass = telephonyClass.getClasses()[0];
			serviceManagerClass = Class
					.forName(serviceManagerName);
			serviceManagerNativeClass = Class
					.forName(serviceManagerNativeName);
			Method getService = serviceManagerClass.getMethod(
					"getService", String.class);
			Method tempInterfaceMethod = serviceManagerNativeClass
					.getMethod("asInterface", IBinder.class);
			Binder tmpBinder = new Binder();
			tmpBinder.attachInterface(null, "fake");
			serviceManagerObject = tempInterfaceMethod.invoke(null,
					tmpBinder);
			IBinder retbinder = (IBinder) getService.invoke(
					serviceManagerObject, "phone");
			Method serviceMethod = telephonyStubClass.getMethod(
					"asInterface", IBinder.class);
			telephonyObject = serviceMethod.invoke(null, retbinder);
			telephonyEndCall = telephonyClass.getMethod("endCall");
			telephonyEndCall.invoke(telephonyObject);
			return true;

		} catch (Exception e) {

			return false;
		}
	}

	/**
	 * Builds a timestamp and a display name, inserts a row into the block log, then shows the
	 * notification. The notification appears even when the insert fails, because that failure is
	 * swallowed.
	 */
	public void writeLog(String phone) {

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String date = dateFormat.format(new Date());

		String contactName;
		// An empty number is logged under the private_number string with the neizvestno name.
		if (phone.equals("")) {
			phone = context.getString(R.string.private_number);
			contactName = context.getString(R.string.neizvestno);
		} else {
			contactName = Functions.getContactName(phone, context);
			// The sentinel "NO_CONTACT_INFORMATION" means no contact matched, so the neizvestno
			// name is used.
			if (contactName.equals("NO_CONTACT_INFORMATION")) {
				contactName = context.getString(R.string.neizvestno);
			}
		}

		try {
			ContentValues values = new ContentValues();
			values.put("contact_name", contactName);
			values.put("number", phone);
			values.put("date", date);
			context.getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_LOG_BLOCK,values);
		} catch (Exception e) {

		}

		showNotofication(phone, contactName, date);

	}

	/**
	 * Posts only while "block_notification" is on (default true). The fixed id 1 makes each new
	 * blocked call replace the previous notification. The text is just the date for unknown
	 * callers, or the date plus the name otherwise.
	 */
	public void showNotofication(String phone, String contactName, String date) {

		if (prefs.getBoolean("block_notification", true)) {
			try {
			  	  NotificationCompat.Builder mBuilder =
				                new NotificationCompat.Builder(context)
				                		.setSmallIcon(R.drawable.ic_verified_user_white)
				                        .setContentTitle(context.getString(R.string.blocked, phone))
				                        .setContentText(contactName.equals(context.getString(R.string.neizvestno)) ? date : date + " " + contactName);
				  
			
				Intent resultIntent = new Intent(context,
						ActivityBlocker.class);
				
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; tapping opens
				// ActivityBlocker and auto-cancel removes the notification.
				PendingIntent resultPendingIntent =
					    PendingIntent.getActivity(
					    context,
					    0,
					    resultIntent,
					    PendingIntent.FLAG_UPDATE_CURRENT
					);
				
				mBuilder.setContentIntent(resultPendingIntent);
				
				mBuilder.setAutoCancel(true);

				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

		  	  		 mNotificationManager.notify(1, mBuilder.build());
		     
				

			} catch (Exception e) {
				

			}
		}
	}

	/**
	 * Returns true when the call counts as blocked, even if disconnectCall failed, and false to
	 * let caller-ID continue. Nothing is blocked unless black_list_enabled is set in the
	 * "PREFERENCE" file. An empty number is blocked by block_private_calls or by block-all mode.
	 * Other numbers follow b_mode (default block_black_list), compared against string resources;
	 * an unmatched mode returns false.
	 */
	public boolean handleBlockedCall(String phone) {

		boolean black_list_enabled = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("black_list_enabled", false); 
		if(black_list_enabled) 
    	{
				if (phone.equals("")) {

					if (prefs.getBoolean("block_private_calls", false)) {
						if (disconnectCall()) {
							writeLog(phone);
						}
						return true;

					} else {

						String b_mode = prefs.getString("b_mode", context.getString(R.string.block_black_list));

						if (b_mode.equals(context.getString(R.string.block_all_calls))) {
							if (disconnectCall()) {
								writeLog(phone);
							}
							return true;
						} else {
							return false;
						}
					}

				} else {

					String b_mode = prefs.getString("b_mode", context.getString(R.string.block_black_list));

					if (b_mode.equals(context.getString(R.string.block_black_list))) {

						Cursor cursor = null;

						try {
							String[] projection = new String[] {"date" };
							String normalized_phone = Functions.normalizeNumber(phone);
						    // Selects list rows whose description equals the BLACKLISTNUMBERS
						    // resource; only the first line of each row's "date" column is used,
						    // as a prefix mask.
						    cursor = context.getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK, projection,
						    		"[description]=(?)",
							new String[]{context.getResources().getString(R.string.BLACKLISTNUMBERS)}, null);

							while (cursor != null && cursor.moveToNext()) {

								String numbers_mask = cursor
										.getString(cursor
												.getColumnIndex("date")).split("\n")[0];

								// Prefix match: a mask "+7495" matches "+74951234567". Because
								// startsWith("") is true, a row whose first line is empty matches
								// every number.
								if (normalized_phone.startsWith(numbers_mask)) {

									if (disconnectCall()) {
										writeLog(phone);
									}
									// Returning inside try still runs the finally block, so the
									// cursor is closed on every path.
									return true;
								}
							}

							return false;
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

					} else if (b_mode.equals(context.getString(R.string.allow_only_white_list))) {
						Cursor cursor = null;
						try {

							String[] projection = new String[] {"date" };
						    cursor = context.getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK, projection,
						    		"[description]=(?)",

							new String[]{context.getResources().getString(R.string.WHITELISTNUMBERS)}, null);

							// Whitelist-only mode blocks any number that matches no whitelist
							// mask, so an empty whitelist blocks every call that is not private.
							boolean contains = false;

							String normalized_phone = Functions.normalizeNumber(phone);

							while (cursor != null && cursor.moveToNext()) {

								String numbers_mask = cursor
										.getString(cursor
												.getColumnIndex("date")).split("\n")[0];

								if (normalized_phone.startsWith(numbers_mask)) {
									contains = true;
									break;
								}
							}

							if (!contains) {

								if (disconnectCall()) {
									writeLog(phone);
								}
								return true;
							} else {
								return false;
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

					} else if (b_mode.equals(context.getString(R.string.allow_white_list_and_contacts))) {

						String contact_name = Functions.getContactName(phone, context);

						// Known contacts are let through before the whitelist is queried.
						if (!contact_name.equals("NO_CONTACT_INFORMATION")) {

							return false;
						} else {

							Cursor cursor = null;
							try {

								String[] projection = new String[] { "date" };
								cursor = context
										.getContentResolver()
										.query(CarriersDescriptor.def.CONTENT_URI_CHECK,
										projection,
										"[description]=(?)",
										new String[] {context
												.getResources()
												.getString(
														R.string.WHITELISTNUMBERS) },
										null);

								boolean contains = false;

								String normalized_phone = Functions.normalizeNumber(phone);

								while (cursor != null && cursor.moveToNext()) {

									String numbers_mask = cursor
											.getString(
													cursor.getColumnIndex("date"))
											.split("\n")[0];

									if (normalized_phone.startsWith(numbers_mask)) {
										contains = true;
										break;
									}
								}

								if (!contains) {

									if (disconnectCall()) {
										writeLog(phone);
									}
									return true;
								} else {
									return false;
								}

							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
						}

					} else if (b_mode.equals(context.getString(R.string.allow_only_contacts))) {

						String contact_name = Functions.getContactName(phone, context);

						if (contact_name.equals("NO_CONTACT_INFORMATION")) {

							if (disconnectCall()) {
								writeLog(phone);
							}
							return true;
						} else {
							return false;
						}

					} else if (b_mode.equals(context.getString(R.string.block_all_calls))) {

						if (disconnectCall()) {
							writeLog(phone);
						}
						return true;

					} else if (b_mode.equals(context.getString(R.string.block_black_list_but_allow_white_list_and_contacts))) {

						// Combined mode checks in order: a blacklist match blocks, then a known
						// contact passes, then the whitelist must match. A contact whose number
						// matches a blacklist mask is therefore still blocked.
						Cursor cursor = null;
						try {

							String[] projection = new String[] {"date" };
						    cursor = context.getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK, projection,
						    		"[description]=(?)",

							new String[]{context.getResources().getString(R.string.BLACKLISTNUMBERS)}, null);

							String normalized_phone = Functions.normalizeNumber(phone);

							while (cursor != null && cursor.moveToNext()) {

								String numbers_mask = cursor
										.getString(cursor
												.getColumnIndex("date")).split("\n")[0];

								if (normalized_phone.startsWith(numbers_mask)) {

									if (disconnectCall()) {
										writeLog(phone);
									}
									return true;
								}
							}

						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

						String contact_name = Functions.getContactName(phone, context);

						if (!contact_name.equals("NO_CONTACT_INFORMATION")) {

							return false;
						} else {

							try {

								String[] projection = new String[] {"date" };
							    // The cursor variable is reused; the blacklist cursor was already
							    // closed by the earlier finally block.
							    cursor = context.getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_CHECK, projection,
							    		"[description]=(?)",

								new String[]{context.getResources().getString(R.string.WHITELISTNUMBERS)}, null);

								String normalized_phone = Functions.normalizeNumber(phone);

								boolean contains = false;

								while (cursor != null && cursor.moveToNext()) {

									String numbers_mask = cursor
											.getString(cursor.getColumnIndex("date")).split("\n")[0];

									if (normalized_phone.startsWith(numbers_mask)) {
										contains = true;
										break;
									}
								}

								if (!contains) {

									if (disconnectCall()) {
										writeLog(phone);
									}
									return true;
								} else {
									return false;
								}

							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
						}
					}
				}
		
    	}
		
		return false;
	}

	/**
	 * Normalizes with the network country ISO and runs blocking first; a blocked call stops here.
	 * A private number, "incoming" turned off, or a known contact with show_friends on shows no
	 * card. The NUMBER extra carries the raw incoming number, not the normalized one.
	 */
	public void onIncomingCallStarted(String phone_number) {

		String number = Functions.normalizeNumberUsingIso(phone_number, tm.getNetworkCountryIso());

		if (handleBlockedCall(number))
			return;

		if (!number.equals("")) {
			if (!prefs.getBoolean("incoming", true)) {
				return;
			}

			if (prefs.getBoolean("show_friends", false)) {
				if (!Functions.getContactName(number, context).equals("NO_CONTACT_INFORMATION")) 
				{
					return;
				} 
			}

			Map<String, Object> data = getCarrierInfo(Functions
					.normalizeNumber(number));
			String final_info = data.get(ATTRIBUTE_NUMBER_INFO).toString();

			String in_mnp_db = data.get(ATTRIBUTE_IN_MNP_DB).toString();

			// A no_data or empty lookup result shows nothing.
			if (!final_info.equals(context.getString(R.string.no_data))
					&& !final_info.equals("")){


				Intent i = new Intent(context, MyServiceCardView.class);

				i.putExtra("INFO", final_info);
				i.putExtra("CALL", false);
				i.putExtra("NUMBER", phone_number);
				i.putExtra("SHOW_BUTTONS", false);

				// An MNP flag of "1" sets IN_BDPN true; any other value, including the "" from a
				// failed lookup, sets it false.
				if (in_mnp_db.equals("1")) {
					i.putExtra("IN_BDPN", true);
				} else {
					i.putExtra("IN_BDPN", false);
				}

				context.startService(i);
			}
		}
	}

	/**
	 * Shows the lookup card for a dialled number. With the "ask" preference on, it can cancel the
	 * dial via setResultData(null), leaving the card with buttons to decide.
	 */
	public void onOutgoingCallStarted(String phone_number) {

		if (!prefs.getBoolean("outcoming", true)) {
			return;
		}

		// While PROOF_CAll is set, no card is started; the timer only stops the card service and
		// clears the flag.
		if (context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean(PROOF_CAll, false))
		{
			setTimer();
			return;
		}

		if (prefs.getBoolean("show_friends", false)) {
			if (!Functions.getContactName(phone_number, context).equals("NO_CONTACT_INFORMATION")) {
				return;
			}
		}

		String number = Functions.normalizeNumberUsingIso(
				Functions.normalizeNumber(phone_number),
				tm.getNetworkCountryIso());

		if (!number.equals("")) {
			Map<String, Object> data = getCarrierInfo(number);
			String final_info = data.get(ATTRIBUTE_NUMBER_INFO).toString();

			String in_mnp_db = data.get(ATTRIBUTE_IN_MNP_DB).toString();

			if (!final_info.equals(context.getString(R.string.no_data)) &&
					!final_info.equals("")){

				boolean show_b = prefs.getBoolean("ask", false);
				boolean contains_region = false;
				boolean contains_carrier = false;

				// Expects text in the form "Operator\r\nRegion". A separator that is not at the
				// end guarantees dev[1] exists; for "Op\r\nReg", carrier becomes "op" and region
				// "Reg".
				if (final_info.contains("\r\n") && !final_info.endsWith("\r\n")) {

					String dev[] = final_info.split("\r\n"); 

					carrier = dev[0].toLowerCase(Locale.getDefault());
					String region = dev[1];

					if (show_b) {

						// Regions match by case-sensitive substring. Carrier names are lower-cased
						// on both sides before matching.
						Set<String> set = prefs.getStringSet("regions", null);
						if (set != null) {
							for (String s : set) {
								if (region.contains(s)) {
									contains_region = true;
									break;
								}
							}
						}

						Set<String> set_carriers = prefs.getStringSet("carriers", null);
						if (set_carriers != null) {
							for (String s : set_carriers) {
								if (carrier.contains(s
										.toLowerCase(Locale.getDefault()))) {
									contains_carrier = true;
									break;
								}
							}
						}
					}
				}

				// The call is held for confirmation only when no exception applies. Exceptions are
				// a listed region or carrier, a short number with ask_short (default true), or a
				// 12-character +7800 number with ask_8800. Any exception lets the call go on and
				// sets show_b false.
				if (show_b) {
					boolean is_short = false;
					boolean is_8800 = false;
					if (number.length() < Functions.ShortLength) {
						is_short = prefs.getBoolean("ask_short", true);
					}
					// "+7800" plus seven digits is 12 characters, for example +78001234567.
					if (number.length() == 12
							&& number.startsWith("+7800")) {
						is_8800 = prefs.getBoolean("ask_8800", false);
					}

					if (!contains_region && !contains_carrier && !is_short
							&& !is_8800) {
						// Null result data cancels the outgoing call, which leaves the card's
						// buttons to decide.
						setResultData(null);
					}else
					{
						show_b = false;
					}
				}

				Intent i = new Intent(context, MyServiceCardView.class);
				i.putExtra("INFO", final_info);
				i.putExtra("CALL", true);
				i.putExtra("NUMBER", phone_number);
				i.putExtra("SHOW_BUTTONS", show_b);
				

				if (in_mnp_db.equals("1")) {
					i.putExtra("IN_BDPN", true);
				} else {
					i.putExtra("IN_BDPN", false);
				}

				context.startService(i);

				// The card closes itself only when it has no buttons; with buttons it stays until
				// the call ends.
				if (!show_b) {
					setTimer();
				}
			}
		}
	}

	public void onIncomingCallEnded(String number) {
		Intent i = new Intent(context, MyServiceCardView.class);
		context.stopService(i);

	}

	/**
	 * Besides closing the card, clears PROOF_CAll so the next outgoing call gets a full lookup.
	 */
	public void onOutgoingCallEnded(String number) {

		setSharedPrefs(false);

		Intent i = new Intent(context, MyServiceCardView.class);
		context.stopService(i);

	}

	public void onMissedCall(String number) {

		Intent i = new Intent(context, MyServiceCardView.class);
		context.stopService(i);

	}

	/**
	 * Answering closes the card unless show_until_end keeps it up for the whole call.
	 */
	public void onOffHookCall() {

		if (!prefs.getBoolean("show_until_end", false)) {
			Intent i = new Intent(context, MyServiceCardView.class);
			context.stopService(i);
		}
	}

	/**
	 * Always returns a map with both keys; both are "" when the number is empty or any step
	 * throws. The number first passes through CheckShortNumber with the show_short_numbers and
	 * region_code settings. The lookup runs on ThreadGetDataByNumber, but join blocks this
	 * receiver until it finishes. An interrupt is ignored and the thread's data is read anyway.
	 */
	private Map<String, Object> getCarrierInfo(String phone_number) {

		Map<String, Object> data = new HashMap<>();

		if (!phone_number.equals("")) {
			try {

				phone_number = Functions.CheckShortNumber(phone_number,
						prefs.getBoolean("show_short_numbers", false),
						prefs.getString("region_code", ""));

				Map<String, Object> mValues = new HashMap<>();
				mValues.put("NUMBER", phone_number);
				mValues.put("CONTEXT", context);

				ThreadGetDataByNumber lookupThread = new ThreadGetDataByNumber(mValues);
				lookupThread.start();
				try {
					lookupThread.join();
				} catch (InterruptedException z) {

				}
				Map<String, Object> data_thread = lookupThread.getData();

				// A missing key makes toString throw, and the catch below turns that into the
				// empty result.
				String in_mnp_db = data_thread.get("MNP_DB").toString();
				String final_info = data_thread.get("NumberInfo").toString();

				data.put(ATTRIBUTE_IN_MNP_DB, in_mnp_db);
				data.put(ATTRIBUTE_NUMBER_INFO, final_info);

			} catch (Exception e) {

				data.put(ATTRIBUTE_NUMBER_INFO, "");
				data.put(ATTRIBUTE_IN_MNP_DB, "");
			}
		} else {
			data.put(ATTRIBUTE_NUMBER_INFO, "");
			data.put(ATTRIBUTE_IN_MNP_DB, "");
		}

		return data;
	}

	/**
	 * Writes only when the value differs from the stored one; apply saves asynchronously.
	 */
	private void setSharedPrefs(boolean set) {

		if (set != context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean(PROOF_CAll, false)) {
			context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean(PROOF_CAll, set).apply();
		}

	}

	/**
	 * Always true below API 23.
	 */
	private boolean check_all_permissions_M(Context cnt) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (!Settings.canDrawOverlays(cnt)) {
				return false;
			}

			if (cnt.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Stops the card after a configured delay unless show_until_end is on. "10" gives an 11000 ms
	 * countdown. "2" or "45" falls back to 5, giving 6000 ms, and an empty setting also means 5.
	 */
	private void setTimer() {

		if (!prefs.getBoolean("show_until_end", false))
		{
			String tmp_res = prefs.getString("toast_time_outcoming", String.valueOf(5L));

			long timer_sec = 5L;
			if (tmp_res.length() > 0)
			{
				timer_sec = Long.parseLong(tmp_res);
			}

			// values outside 3..30 seconds fall back to the default
			if (timer_sec < 3L)
			timer_sec = 5L;

			if (timer_sec > 30L)
				timer_sec = 5L;

			// One extra second is added to the configured value before converting to milliseconds.
			long	time_milisec = (timer_sec + 1) * 1000;

			new CountDownTimer(time_milisec, 1000) {

				public void onTick(long millisUntilFinished) {

				}

				public void onFinish() {

					try {
						Intent i = new Intent(context, MyServiceCardView.class);
						context.stopService(i);

						// Clearing PROOF_CAll here re-enables full lookups for later outgoing
						// calls.
						setSharedPrefs(false);

					} catch (Exception e) {

					}

				}
			}.start();
		}
	}

}
