/*
 * Fills a multi-select preference at construction with the distinct region names read from
 * CONTENT_URI_9, sorted ascending. Each name serves as both the shown title and the saved value.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.database.Cursor;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class MyListRegions extends MultiSelectListPreference {

    public MyListRegions(Context context, AttributeSet attrs) {
        super(context, attrs);
        final List<String> titles = new ArrayList<>();
        final List<String> values = new ArrayList<>();
        Cursor cursor = null;

        try {
            // DISTINCT in the projection asks for one row per region name.
            String[] projection = {"DISTINCT " + CarriersDescriptor.def.Cols.REGION};
            String sortBy = CarriersDescriptor.def.Cols.REGION + " ASC";
            cursor = context.getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_9,
                    projection, null, null, sortBy);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String regionName = cursor.getString(cursor.getColumnIndex(
                            CarriersDescriptor.def.Cols.REGION));
                    titles.add(regionName);
                    values.add(regionName);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A null cursor leaves both arrays empty, so the list has no choices; titles and values
        // stay paired by index.
        setEntries(titles.toArray(new CharSequence[0]));
        setEntryValues(values.toArray(new CharSequence[0]));
    }
}
