/*
 * Exercises the app's data layer directly. Content-provider calls through the resolver cover both
 * URI shapes, the collection URI and the single-item URI returned by insert, while static
 * Functions helpers are called without any UI. count opens a cursor, reads its row count and
 * closes it, and most checks go through it. The first provider access is expected to have
 * installed both databases, so every test relies on that side effect.
 */
package com.lorbetix.mobilecarriers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The provider, the two databases and the rules the number lookup rests on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * With no selection arguments the varargs array is empty, not null; try-with-resources closes
     * the cursor even when getCount throws.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void firstStartInstallsBothDatabasesWithUpgradeTables() {
        // Exactly one range row must satisfy first ≤ n ≤ last for the plus-less number
        // 79161234567.
        assertEquals(1, count(CarriersDescriptor.def.CONTENT_URI_9, "[first] <= (?) and [last] >= (?)", "79161234567", "79161234567"));
        assertTrue(context.getDatabasePath(context.getString(R.string.database_name)).exists());
        assertEquals(CarriersMainDatabase.DATABASE_VERSION, context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                .getInt(context.getString(R.string.VER_DB), 0));
        assertEquals(0, count(CarriersDescriptor.def.CONTENT_URI_LOG_BLOCK, null));
        assertEquals(0, count(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, null));
        // The second database, "mnpdb", is opened read-only only to read its schema version.
        SQLiteDatabase mnp = SQLiteDatabase.openDatabase(context.getDatabasePath("mnpdb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(6, mnp.getVersion());
        mnp.close();
    }

    @Test
    public void insertQueryUpdateDeleteOnListAndIdPaths() {
        ContentValues values = new ContentValues();
        values.put("date", "79161234567\nВася");
        values.put("description", context.getString(R.string.BLACKLISTNUMBERS));
        // Insert returns the item URI. Its type is the item type, while the collection URI has the
        // directory type.
        Uri row = resolver.insert(CarriersDescriptor.def.CONTENT_URI_CHECK, values);
        assertEquals(CarriersDescriptor.def.CONTENT_ITEM_TYPE, resolver.getType(row));
        assertEquals(CarriersDescriptor.def.CONTENT_TYPE_DIR, resolver.getType(CarriersDescriptor.def.CONTENT_URI_CHECK));
        assertEquals(1, count(row, null));
        // The "date" column begins with the number, so the trailing % matches that row.
        assertEquals(1, count(CarriersDescriptor.def.CONTENT_URI_CHECK, "[date] LIKE (?)", "79161234567%"));

        values.put("date", "79161234567\nПетя");
        assertEquals(1, resolver.update(row, values, null, null));
        try (Cursor c = resolver.query(CarriersDescriptor.def.CONTENT_URI_CHECK, new String[]{"date"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("79161234567\nПетя", c.getString(0));
        }
        Uri other = resolver.insert(CarriersDescriptor.def.CONTENT_URI_CHECK, values);
        // Deleting by item URI removes only that row, so the copy inserted just before survives
        // until the selection-based delete on the collection URI.
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(1, count(CarriersDescriptor.def.CONTENT_URI_CHECK, null));
        assertEquals(1, resolver.delete(CarriersDescriptor.def.CONTENT_URI_CHECK, "[description] = (?)", new String[]{context.getString(R.string.BLACKLISTNUMBERS)}));
        assertEquals(0, count(other, null));
    }

    @Test
    public void numberRules() {
        // Separators are stripped and a leading 8 on an 11-digit number becomes +7. "8-123" is too
        // short for that rewrite and only loses its dash; null gives "".
        assertEquals("+79161234567", Functions.normalizeNumber("8 (916) 123-45-67"));
        assertEquals("8123", Functions.normalizeNumber("8-123"));
        assertEquals("", Functions.normalizeNumber(null));

        // The country code and plus are added only when the flag is true and the code is
        // non-empty; a full international number is left as it is.
        assertEquals("+712345", Functions.CheckShortNumber("12345", true, "7"));
        assertEquals("12345", Functions.CheckShortNumber("12345", false, "7"));
        assertEquals("12345", Functions.CheckShortNumber("12345", true, ""));
        assertEquals("+79161234567", Functions.CheckShortNumber("+79161234567", true, "7"));

        // A 10-digit national number with "ru" gains +7, an international number is kept, and
        // "123" is too short to change.
        assertEquals("+79161234567", Functions.normalizeNumberUsingIso("9161234567", "ru"));
        assertEquals("+380671234567", Functions.normalizeNumberUsingIso("+380671234567", "ru"));
        assertEquals("123", Functions.normalizeNumberUsingIso("123", "ru"));
    }

    @Test
    public void returnUriPicksTheRangeTable() {
        // The table is picked from the digit after 7, with or without a plus. The +7840, +76, +77
        // and non-+7 cases go to CONTENT_URI_INO, while "+75" and "" fall back to CONTENT_URI_9.
        assertEquals(CarriersDescriptor.def.CONTENT_URI_9, Functions.returnUri("+79161234567"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_INO, Functions.returnUri("+79401234567"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_3, Functions.returnUri("73431234567"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_4, Functions.returnUri("+74951234567"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_8, Functions.returnUri("+78121234567"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_INO, Functions.returnUri("+78401234567"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_INO, Functions.returnUri("+76123"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_INO, Functions.returnUri("+77012345678"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_INO, Functions.returnUri("+380671234567"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_9, Functions.returnUri("+75"));
        assertEquals(CarriersDescriptor.def.CONTENT_URI_9, Functions.returnUri(""));
    }

    @Test
    public void queryFromMainDbFallsBackToLibphonenumberThenNoData() {
        // A range hit reports MNP_DB 0 and "carrier\r\nregion". An unknown foreign number is
        // described by libphonenumber with MNP_DB -1. With no match at all the no_data text is
        // returned.
        Map<String, Object> hit = Functions.queryFromMainDB(context, "+79251234567");
        assertEquals(0, hit.get("MNP_DB"));
        assertEquals("ПАО \"МегаФон\"\r\nг. Москва и Московская область", hit.get("NumberInfo"));

        Map<String, Object> library = Functions.queryFromMainDB(context, "+14155552671");
        assertEquals(-1, library.get("MNP_DB"));
        assertEquals("San Francisco, CA", library.get("NumberInfo"));

        Map<String, Object> none = Functions.queryFromMainDB(context, "+999");
        assertEquals(-1, none.get("MNP_DB"));
        assertEquals(context.getString(R.string.no_data), none.get("NumberInfo"));
    }

    @Test
    public void portedNumberIsReadFromTheMnpTable() throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", "Вася");
        values.put("number", "79161234567");
        values.put("carrier", "Билайн");
        values.put("region", "Москва");
        resolver.insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);
        java.util.HashMap<String, Object> input = new java.util.HashMap<>();
        input.put("NUMBER", "+79161234567");
        input.put("CONTEXT", context);
        java.util.HashMap<String, Object> other = new java.util.HashMap<>(input);
        other.put("NUMBER", "+79251234567");
        ThreadGetDataByNumber thread = new ThreadGetDataByNumber(input);
        // Constructing a second lookup must not replace the first one's input: run() is called
        // synchronously and still reports the ported record for +79161234567 (MNP_DB 1).
        new ThreadGetDataByNumber(other); // a second lookup made before the first one runs
        thread.run();
        assertEquals(1, thread.getData().get("MNP_DB"));
        assertEquals("Билайн\r\nМосква", thread.getData().get("NumberInfo"));
        assertEquals("Билайн", Functions.getDataInBDPN("79161234567"));
        assertEquals("", Functions.getDataInCheckedUnmigratedNumbers("79161234567"));
        // A number with no ported record gives an empty string.
        assertFalse(Functions.getDataInBDPN("79250000000").length() > 0);
    }
}
