/*
 * Finds carrier and region text for one phone number on a separate thread. The constructor expects
 * a map holding "NUMBER" and "CONTEXT". run first looks up numbers starting with "+79" in the MNP
 * content provider table. On a hit it stores "NumberInfo" as carrier and region on two lines, plus
 * an "MNP_DB" marker. Otherwise resultMap is replaced by the result of Functions.queryFromMainDB.
 * Callers should read getData only after the thread has ended, because run swaps the map.
 */
package com.lorbetix.mobilecarriers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

class ThreadGetDataByNumber extends Thread {

    private String number;
    Map<String, Object> resultMap = new HashMap<>();
    private Context context;

    ThreadGetDataByNumber(Object object) {

        @SuppressWarnings("unchecked")
        Map<String, Object> map = (HashMap<String, Object>) object;

        number = (String) map.get("NUMBER");
        context = (Context) map.get("CONTEXT");
    }

    public Map<String, Object> getData() {
        return resultMap;
    }

    @Override
    public void run() {

        boolean isFoundNumberInMNP_DB = false;

        if (number.startsWith("+79")) {

            Cursor cursor = null;
            // The query matches the stored number without its plus sign, so "+79161234567" is
            // looked up as "79161234567".
            String numberWithoutPlus = number.substring(1);

            try {
                String[] projection = {"carrier", "region"};
                String selection = "[number] = (?)";
                String[] selectionArgs = {numberWithoutPlus};

                ContentResolver contentResolver = context.getContentResolver();

                cursor = contentResolver.query(CarriersDescriptor.def.CONTENT_URI_MNP, projection, selection, selectionArgs, null);

                // Only the first matching row is read; a null cursor or an empty result leaves the
                // flag false.
                if (cursor != null && cursor.moveToFirst()) {

                    resultMap = new HashMap<>();

                    String retrievedCarrier = cursor.getString(cursor.getColumnIndex("carrier")) + "\r\n";
                    String retrievedRegion = cursor.getString(cursor.getColumnIndex("region"));

                    resultMap.put("NumberInfo", retrievedCarrier + retrievedRegion);
                    resultMap.put("MNP_DB", 1);

                    isFoundNumberInMNP_DB = true;
                }

            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // Reached for every number not beginning "+79" as well as for MNP misses.
        if (!isFoundNumberInMNP_DB)
            resultMap = Functions.queryFromMainDB(context, number);
    }
}
