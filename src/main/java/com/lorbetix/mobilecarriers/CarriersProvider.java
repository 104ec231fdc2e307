/*
 * Each call matches the URI with CarriersDescriptor.sUriMatcher, maps the code to a table name and
 * picks a helper by table: the four user tables go to CarriersMnpDatabase, every other table to
 * CarriersMainDatabase. Both helpers are created lazily under the provider's lock. Id URIs narrow
 * the selection to that _id, writes notify observers of the URI, and queries register their cursor
 * for those notices.
 */
package com.lorbetix.mobilecarriers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Serves the tables of CarriersDescriptor: the range tables, carriers and regions from
 * CarriersMainDatabase, the user's lists and logs from CarriersMnpDatabase.
 */
public class CarriersProvider extends ContentProvider {
    /** The call method that closes the main database, so the next query opens the file now in its place. */
    static final String RELOAD_MAIN = "reload_main";
    /**
     * Null until first needed and again after RELOAD_MAIN; helper then creates a new one.
     */
    private CarriersMainDatabase mainDatabase;
    private CarriersMnpDatabase mnpDatabase;

    @Override
    public boolean onCreate() {
        // No database opens at startup; each opens on first access through helper.
        return true;
    }

    /**
     * Synchronized like call, so choosing a helper and clearing the main one do not interleave.
     */
    private synchronized SQLiteOpenHelper helper(String table) {
        switch (table) {
            case CarriersDescriptor.def.TABLE_NAME_MNP:
            case CarriersDescriptor.def.TABLE_NAME_CHECK:
            case CarriersDescriptor.def.TABLE_NAME_LOG_BLOCK:
            case CarriersDescriptor.def.TABLE_NAME_UNMIGRATED_NUMBERS:
                if (mnpDatabase == null) {
                    try {
                        mnpDatabase = new CarriersMnpDatabase(getContext());
                    } catch (java.sql.SQLException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return mnpDatabase;
            default:
                // Every table not listed above, the range tables, carriers and regions included,
                // comes from the main database.
                if (mainDatabase == null) mainDatabase = new CarriersMainDatabase(getContext());
                return mainDatabase;
        }
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        // An unknown method or a main database not yet opened does nothing; null is returned
        // either way.
        if (RELOAD_MAIN.equals(method) && mainDatabase != null) {
            mainDatabase.close();
            mainDatabase = null;
        }
        return null;
    }

    /**
     * The list code and the id code of a table both map to the same name.
     */
    private static String table(int match) {
        switch (match) {
            case CarriersDescriptor.def.uriMatcher_for_3:
            case CarriersDescriptor.def.uriMatcher_for_3_id:
                return CarriersDescriptor.def.TABLE_NAME_3;
            case CarriersDescriptor.def.uriMatcher_for_4:
            case CarriersDescriptor.def.uriMatcher_for_4_id:
                return CarriersDescriptor.def.TABLE_NAME_4;
            case CarriersDescriptor.def.uriMatcher_for_8:
            case CarriersDescriptor.def.uriMatcher_for_8_id:
                return CarriersDescriptor.def.TABLE_NAME_8;
            case CarriersDescriptor.def.uriMatcher_for_9:
            case CarriersDescriptor.def.uriMatcher_for_9_id:
                return CarriersDescriptor.def.TABLE_NAME_9;
            case CarriersDescriptor.def.uriMatcher_for_ino:
            case CarriersDescriptor.def.uriMatcher_for_ino_id:
                return CarriersDescriptor.def.TABLE_NAME_INO;
            case CarriersDescriptor.def.uriMatcher_for_carriers:
            case CarriersDescriptor.def.uriMatcher_for_carriers_id:
                return CarriersDescriptor.def.TABLE_NAME_CARRIERS;
            case CarriersDescriptor.def.uriMatcher_for_regions:
            case CarriersDescriptor.def.uriMatcher_for_regions_id:
                return CarriersDescriptor.def.TABLE_NAME_REGIONS;
            case CarriersDescriptor.def.uriMatcher_for_mnp:
            case CarriersDescriptor.def.uriMatcher_for_mnp_id:
                return CarriersDescriptor.def.TABLE_NAME_MNP;
            case CarriersDescriptor.def.uriMatcher_for_check:
            case CarriersDescriptor.def.uriMatcher_for_check_id:
                return CarriersDescriptor.def.TABLE_NAME_CHECK;
            case CarriersDescriptor.def.uriMatcher_for_log_block:
            case CarriersDescriptor.def.uriMatcher_for_log_block_id:
                return CarriersDescriptor.def.TABLE_NAME_LOG_BLOCK;
            case CarriersDescriptor.def.uriMatcher_for_unmigrated_numbers:
            case CarriersDescriptor.def.uriMatcher_for_unmigrated_numbers_id:
                return CarriersDescriptor.def.TABLE_NAME_UNMIGRATED_NUMBERS;
            default:
                // Also reached for a URI the matcher does not know, since UriMatcher.NO_MATCH is
                // -1.
                throw new IllegalArgumentException("Unknown URI code " + match);
        }
    }

    /** Id paths have even codes; they add "_id = <last segment>" to the selection. */
    private static boolean isIdPath(int match) {
        // Example: in Java -1 % 2 is -1, so an unmatched URI counts as a directory in getType.
        return match % 2 == 0;
    }

    private static String selection(Uri uri, int match, String selection) {
        if (!isIdPath(match)) return selection;
        // Long.parseLong throws NumberFormatException on a non-numeric segment, so only a number
        // enters the SQL; .../5 with "number = ?" becomes "_id = 5 AND (number = ?)".
        String byId = "_id = " + Long.parseLong(uri.getLastPathSegment());
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = CarriersDescriptor.sUriMatcher.match(uri);
        String table = table(match);
        Cursor cursor = helper(table).getReadableDatabase().query(table, projection,
                selection(uri, match, selection), selectionArgs, null, null, sortOrder);
        // Lets observers of this URI hear the notifyChange calls made by inserts, updates and
        // deletes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return isIdPath(CarriersDescriptor.sUriMatcher.match(uri))
                ? CarriersDescriptor.def.CONTENT_ITEM_TYPE : CarriersDescriptor.def.CONTENT_TYPE_DIR;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(CarriersDescriptor.sUriMatcher.match(uri));
        // SQLiteDatabase.insert returns -1 on failure; then null is returned and no observer is
        // notified.
        long id = helper(table).getWritableDatabase().insert(table, null, values);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row's URI is the given URI with the row id appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = CarriersDescriptor.sUriMatcher.match(uri);
        String table = table(match);
        int count = helper(table).getWritableDatabase().delete(table, selection(uri, match, selection), selectionArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = CarriersDescriptor.sUriMatcher.match(uri);
        String table = table(match);
        // On an id URI only that row is updated, as with delete.
        int count = helper(table).getWritableDatabase().update(table, values, selection(uri, match, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
