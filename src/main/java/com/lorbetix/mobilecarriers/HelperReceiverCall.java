/*
 * Decides what to do with a phone call and records the result. It checks overlay and phone-state
 * permissions, tests an incoming number against the mode stored under "b_mode", ends the call by
 * reflection, logs each ended call and raises a status-bar notification. It also looks up carrier
 * details for a number on a helper thread. In handleBlockedCall, every branch that blocks calls
 * endCall, and writeLog runs only when endCall returns true; writeLog in turn calls
 * showNotofication. The "black_list_enabled" switch and the "proof_call" flag live in the private
 * "PREFERENCE" file, while the other settings come from the SharedPreferences passed in.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HelperReceiverCall {
    /**
     * Keys of the map returned by getCarrierInfo; both keys are always present in that map.
     */
    static final String ATTRIBUTE_NUMBER_INFO = "numberInfo";
    static final String ATTRIBUTE_IN_MNP_DB = "in_mnp_db";

    /**
     * On API 23 and above both the overlay permission and READ_PHONE_STATE are required, and the
     * overlay check runs first. Below API 23 permissions are granted at install time, so the
     * method returns true.
     */
    public static boolean checkPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                return false;
            } else {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Ends the current call through the telephony service that TelephonyManager keeps behind its
     * non-public getITelephony method. Any failure returns false, whether a missing method, denied
     * access or a null service object, and callers then skip logging.
     */
    public static boolean endCall(TelephonyManager tm) {
        try {
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            // setAccessible lets the non-public method be invoked; without it invoke throws and
            // the method returns false.
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);
            // getDeclaredMethod only searches methods declared on that exact class, so endCall is
            // looked up on the concrete runtime class of the returned service object.
            c = Class.forName(telephonyService.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.setAccessible(true);
            m.invoke(telephonyService);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clears "proof_call" at once. Unless "show_until_end" is set, it then stops MyServiceCardView
     * after the configured number of seconds.
     */
    public static void setTimer(SharedPreferences p, final Context context) {
        //Запись в базу признака того, что сейчас звонок не отображается
        setSharedPrefs(false,context);

        // Если уведомляем обо всех исходящих звонках, то таймер не нужен
        boolean showUntilEnd = p.getBoolean("show_until_end", false);

        if (!showUntilEnd){
            // The stored value must be empty or a whole number. An empty string keeps the default
            // of 5, and non-numeric text makes parseLong throw out of this method.
            String str_Toast_Time = p.getString("toast_time_outcoming", String.valueOf(5L));
            long toast_Time = 5;
            if (str_Toast_Time.length() > 0) toast_Time = Long.parseLong(str_Toast_Time);
            // Values outside 3..30 fall back to 5: "2" or "45" gives 5, while "10" stays 10.
            if (toast_Time<3) toast_Time = 5;
            if (toast_Time>30) toast_Time = 5;
            // The timer runs one second longer than the setting, so "10" gives 11000 ms. Ticks do
            // nothing; only onFinish acts.
            new CountDownTimer((toast_Time + 1) * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    //В конце таймера мы всегда отменяем сервис (если он есть, конечно).
                    try {
                        // Any exception from stopping the service is swallowed, so the timer
                        // callback never throws.
                        context.stopService(new Intent(context, MyServiceCardView.class));
                    } catch (Exception ignored) {
                    }
                }
            }.start();
        }
    }

    /**
     * Returns true whenever a rule decides to block, even if endCall failed to end the call.
     * Nothing is checked unless "black_list_enabled" is on in the "PREFERENCE" file rather than in
     * p.
     */
    public static boolean handleBlockedCall(String incomingNumber, Context context, SharedPreferences p,
                                            TelephonyManager tm) {
        boolean isBlocked = false;

        if (context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("black_list_enabled", false)) {
            // An empty number means a hidden caller. "block_private_calls" blocks it outright;
            // otherwise only the block-all-calls mode blocks it, and every other mode lets it
            // through.
            if (incomingNumber.equals("")) {
                if (p.getBoolean("block_private_calls", false)) {
                    //Блокируем звонок, если включен режим "Блокировать частные номера"
                    if (endCall(tm)) {
                        writeLog(incomingNumber, context, p);
                    }
                    isBlocked = true;
                } else {
                    // With no stored mode, black-list mode is assumed.
                    String b_mode = p.getString("b_mode", context.getString(R.string.block_black_list));
                    if (b_mode.equals(context.getString(R.string.block_all_calls))) {
                        if (endCall(tm)) {
                            writeLog(incomingNumber, context, p);
                        }
                        isBlocked = true;
                    }
                }
            } else {
                String b_mode = p.getString("b_mode", context.getString(R.string.block_black_list));
                if (b_mode.equals(context.getString(R.string.block_black_list))) {
                    // Проверяем только в черном списке
                    final Uri uri = CarriersDescriptor.def.CONTENT_URI_CHECK;
                    // Number masks are read from the "date" column, in rows whose "[description]"
                    // equals the list's category string. Each mode repeats this query with
                    // BLACKLISTNUMBERS or WHITELISTNUMBERS.
                    final String COLUMN_NAME = "date";
                    final String CATEGORY_NAME = "[description]";
                    Cursor cursor = null;
                    String incoming_with_7 = "";
                    try {
                        String[] projection = new String[]{COLUMN_NAME};
                        //Читаем список: если контакт попал под маску, то помечаем то что надо блокировать
                        incoming_with_7 = Functions.normalizeNumber(incomingNumber);
                        cursor = context.getContentResolver().query(uri, projection, CATEGORY_NAME + "=(?)",
                                new String[]{context.getResources().getString(R.string.BLACKLISTNUMBERS)}, null);
                        while (cursor != null && cursor.moveToNext()) {
                            // Only the first line of the stored value acts as the mask:
                            // "123\nnote" yields "123".
                            String numberMask = cursor.getString(cursor.getColumnIndex(COLUMN_NAME)).split("\n")[0];
                            // Находим совпадение
                            if (incoming_with_7.startsWith(numberMask)) {
                                //Блокируем звонок
                                if (endCall(tm)) {
                                    writeLog(incomingNumber, context, p);
                                }
                                isBlocked = true;
                                // The first match is enough; breaking stops endCall and writeLog
                                // from running again for the same call.
                                break;
                            }
                        }
                    } finally {
                        // The cursor is closed even when the query or a read throws; the exception
                        // still leaves the method.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                } else {
                    if (b_mode.equals(context.getString(R.string.allow_only_white_list))) {
                        // White-list-only mode blocks unless some mask matches. An empty list or a
                        // null cursor therefore blocks every caller with a visible number.
                        boolean isInWhitelistFound = false;
                        // Проверяем только в белом списке
                        final Uri uri = CarriersDescriptor.def.CONTENT_URI_CHECK;
                        final String COLUMN_NAME = "date";
                        final String CATEGORY_NAME = "[description]";

                        Cursor cursor = null;
                        try {
                            String[] projection = new String[]{COLUMN_NAME};
                            cursor = context.getContentResolver().query(uri, projection, CATEGORY_NAME + "=(?)",
                                    new String[]{context.getResources().getString(R.string.WHITELISTNUMBERS)}, null);
                            String incoming_with_7 = Functions.normalizeNumber(incomingNumber);
                            while (cursor != null && cursor.moveToNext()) {
                                String numberMask = cursor.getString(cursor.getColumnIndex(COLUMN_NAME)).split("\n")[0];
                                // Находим совпадение
                                if (incoming_with_7.startsWith(numberMask)) {
                                    // Значит, номер найден, и все хорошо по белому списку, просто ничего не делаем
                                    isInWhitelistFound = true;
                                    break;
                                }
                            }
                            // Если не нашли типа не наш номер и не в белом списке, блокируем звонок
                            if (!isInWhitelistFound) {
                                //Блокируем звонок
                                if (endCall(tm)) {
                                    writeLog(incomingNumber, context, p);
                                }
                                isBlocked = true;
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else if (b_mode.equals(context.getString(R.string.allow_white_list_and_contacts))) {
                        // Numbers found in the contacts pass at once. Functions.getContactName
                        // returns "NO_CONTACT_INFORMATION" for unknown numbers, and only those go
                        // on to the white-list check.
                        String contactName = Functions.getContactName(incomingNumber, context);
                        // Если контакт есть в списке контактов, то не блокируем его
                        if (contactName.equals("NO_CONTACT_INFORMATION")) {
                            boolean isInWhitelistFound = false;
                            // Проверяем только в белом списке
                            final Uri uri = CarriersDescriptor.def.CONTENT_URI_CHECK;
                            final String COLUMN_NAME = "date";
                            final String CATEGORY_NAME = "[description]";
                            Cursor cursor = null;
                            try {
                                String[] projection = new String[]{COLUMN_NAME};
                                cursor = context.getContentResolver().query(uri, projection, CATEGORY_NAME + "=(?)",
                                        new String[]{context.getResources().getString(R.string.WHITELISTNUMBERS)}, null);
                                String incoming_with_7 = Functions.normalizeNumber(incomingNumber);
                                while (cursor != null && cursor.moveToNext()) {
                                    String numberMask = cursor.getString(cursor.getColumnIndex(COLUMN_NAME)).split("\n")[0];
                                    // Находим совпадение
                                    if (incoming_with_7.startsWith(numberMask)) {
                                        // Значит, номер найден, и все хорошо по белому списку, просто ничего не делаем
                                        isInWhitelistFound = true;
                                        break;
                                    }
                                }
                                // Если не нашли типа не наш номер и не в белом списке, блокируем звонок
                                if (!isInWhitelistFound) {
                                    //Блокируем звонок
                                    if (endCall(tm)) {
                                        writeLog(incomingNumber, context, p);
                                    }
                                    isBlocked = true;
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    } else if (b_mode.equals(context.getString(R.string.allow_only_contacts))) {
                        // Any number not in the contacts is blocked, whatever the lists hold.
                        String contactName = Functions.getContactName(incomingNumber, context);
                        // Если номера нет в списке контактов, то блокируем его
                        if (contactName.equals("NO_CONTACT_INFORMATION")) {
                            if (endCall(tm)) {
                                writeLog(incomingNumber, context, p);
                            }
                            isBlocked = true;
                        }
                    } else if (b_mode.equals(context.getString(R.string.block_all_calls))) {
                        if (endCall(tm)) {
                            writeLog(incomingNumber, context, p);
                        }
                        isBlocked = true;
                    } else if (b_mode.equals(context.getString(R.string.block_black_list_but_allow_white_list_and_contacts))) {
                        // A black-list match blocks even a contact or white-listed number.
                        // Otherwise an unknown number that is not on the white list is blocked as
                        // well.
                        Cursor cursor = null;
                        try {
                            final Uri uri = CarriersDescriptor.def.CONTENT_URI_CHECK;
                            final String COLUMN_NAME = "date";
                            final String CATEGORY_NAME = "[description]";
                            // Проверяем только в черном списке
                            String[] projection = new String[]{COLUMN_NAME};
                            cursor = context.getContentResolver().query(uri, projection, CATEGORY_NAME + "=(?)",
                                    new String[]{context.getResources().getString(R.string.BLACKLISTNUMBERS)}, null);
                            String incoming_with_7 = Functions.normalizeNumber(incomingNumber);
                            while (cursor != null && cursor.moveToNext()) {
                                String numberMask = cursor.getString(cursor.getColumnIndex(COLUMN_NAME)).split("\n")[0];
                                // Находим совпадение
                                if (incoming_with_7.startsWith(numberMask)) {
                                    //Блокируем звонок
                                    if (endCall(tm)) {
                                        writeLog(incomingNumber, context, p);
                                    }
                                    isBlocked = true;
                                    break;
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // Если не нашли типа не наш номер и не в блек листе, проверяем белый список и контакты
                        if (!isBlocked) {
                            // Runs only when the black list did not match, so a blocked call is
                            // not checked twice.
                            boolean isInWhitelistFound = false;
                            String contactName = Functions.getContactName(incomingNumber, context);
                            // Если контакт есть в списке контактов, то не блокируем его
                            if (contactName.equals("NO_CONTACT_INFORMATION")) {
                                // The earlier cursor was already closed in its finally block;
                                // resetting keeps this finally from closing it again if the next
                                // query throws.
                                cursor = null;
                                try {
                                    final Uri uri = CarriersDescriptor.def.CONTENT_URI_CHECK;
                                    final String COLUMN_NAME = "date";
                                    final String CATEGORY_NAME = "[description]";

                                    String[] projection = new String[]{COLUMN_NAME};
                                    cursor = context.getContentResolver().query(uri, projection, CATEGORY_NAME + "=(?)",
                                            new String[]{context.getResources().getString(R.string.WHITELISTNUMBERS)}, null);
                                    String incoming_with_7 = Functions.normalizeNumber(incomingNumber);

                                    while (cursor != null && cursor.moveToNext()) {
                                        String numberMask = cursor.getString(cursor.getColumnIndex(COLUMN_NAME)).split("\n")[0];
                                        // Находим совпадение
                                        if (incoming_with_7.startsWith(numberMask)) {
                                            // Значит, номер найден, и все хорошо по белому списку, просто ничего не делаем
                                            isInWhitelistFound = true;
                                            break;
                                        }
                                    }
                                    // Если не нашли типа не наш номер и не в белом списке, блокируем звонок
                                    if (!isInWhitelistFound) {
                                        //Блокируем звонок
                                        if (endCall(tm)) {
                                            writeLog(incomingNumber, context, p);
                                        }
                                        isBlocked = true;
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
            }
        }
        // An unrecognised "b_mode" value blocks nothing and returns false.
        return isBlocked;
    }

    /**
     * Writes only when the stored value differs, saving an edit. apply() commits asynchronously.
     */
    public static void setSharedPrefs(boolean b, Context c) {
        //Set local Shared Preferences
        if (b != c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("proof_call",false))
            c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("proof_call",b).apply();
    }

    public static void writeLog(String incomingNumber, Context context, SharedPreferences p) {
        // A fixed-width year-first format, so the logged strings sort in time order.
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String date = df.format(new Date());

        String contactName;
        // A hidden caller is logged as the private_number string with an unknown contact, so
        // neither the log row nor the notification carries an empty number.
        if (incomingNumber.equals("")) {
            incomingNumber = context.getString(R.string.private_number);
            contactName = context.getString(R.string.neizvestno);
        } else {
            contactName = Functions.getContactName(incomingNumber, context);
            if (contactName.equals("NO_CONTACT_INFORMATION")) {
                contactName = context.getString(R.string.neizvestno);
            }
        }

        // A failed insert is swallowed so the notification below is still shown.
        try {
            ContentValues values = new ContentValues();
            values.put("contact_name", contactName);
            values.put("number", incomingNumber);
            values.put("date", date);
            context.getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_LOG_BLOCK, values);
        } catch (Exception ignored) {
        }

        showNotofication(incomingNumber, contactName, date, p, context);
    }

    /**
     * Always returns both attribute keys. Empty strings are returned for an empty number or any
     * failure in the lookup.
     */
    public static Map<String, Object> getCarrierInfo(String incomingNumber, Context context, SharedPreferences p) {
        Map<String, Object> result = new HashMap<>();
        if (incomingNumber.equals("")) {
            result.put(ATTRIBUTE_NUMBER_INFO, "");
            result.put(ATTRIBUTE_IN_MNP_DB, "");
        } else { // Если номер не пустой
            try {
                boolean showShortNumbers = p.getBoolean("show_short_numbers", false);
                String region_code = p.getString("region_code", "");
                // The lookup uses whatever Functions.CheckShortNumber returns for the number,
                // given the "show_short_numbers" flag and "region_code".
                incomingNumber = Functions.CheckShortNumber(incomingNumber, showShortNumbers, region_code);

                Map<String, Object> mapTask = new HashMap<>();
                mapTask.put("NUMBER", incomingNumber);
                mapTask.put("CONTEXT", context);

                // The work runs on ThreadGetDataByNumber, but join blocks the caller, so the
                // method returns only after the thread ends. If the wait is interrupted, getData
                // is read without waiting further.
                ThreadGetDataByNumber lookupThread = new ThreadGetDataByNumber(mapTask);
                lookupThread.start();
                try {
                    lookupThread.join();
                } catch (final InterruptedException ignored) {
                }
                Map<String, Object> readyData = lookupThread.getData();
                // A missing "MNP_DB" or "NumberInfo" entry makes toString throw, and the catch
                // below turns that into empty strings.
                result.put(ATTRIBUTE_IN_MNP_DB, readyData.get("MNP_DB").toString());
                result.put(ATTRIBUTE_NUMBER_INFO, readyData.get("NumberInfo").toString());

            } catch (final Exception ignored) {
                // Если вставлен нечисловой номер с буквами, то программа вылетает с ошибкой, значит,
                // такие случаи обрабатываем отдельно
                result.put(ATTRIBUTE_NUMBER_INFO, "");
                result.put(ATTRIBUTE_IN_MNP_DB, "");
            }
        }
        return result;
    }

    /**
     * Notifications are on unless "block_notification" is stored as false. Any error while
     * building or posting is swallowed.
     */
    public static void showNotofication(String incomingNumber, String contactName, String date,
                                        SharedPreferences p, Context context) {
        // нотификация в статус бар
        if (p.getBoolean("block_notification", true)) {
            try {
                NotificationCompat.Builder builder;
                // The text shows only the date for an unknown caller, otherwise the date followed
                // by the contact name.
                builder = new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.blocked, incomingNumber))
                        .setContentText(contactName.equals(context.getString(R.string.neizvestno)) ? date : date + " " + contactName)
                        .setSmallIcon(R.drawable.ic_verified_user_white)
                        .setAutoCancel(true);

                Notification notification = builder.build();

                Intent intent = new Intent(context, ActivityBlocker.class);
                // CLEAR_TOP with SINGLE_TOP reuses an ActivityBlocker already at the top of its
                // task instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notification.contentIntent = PendingIntent.getActivity(context, 0, intent,0);

                NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNM != null) {
                    // A fixed id means each new block notification replaces the previous one
                    // instead of adding another.
                    mNM.notify(841, notification);
                }
            } catch (Exception ignored) {
            }
        }
    }

    // Ищем, запущен ли сервис в режиме foreground
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        // The first running service whose class name matches decides the result through its
        // foreground flag. A service that is not running gives false.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }
}
