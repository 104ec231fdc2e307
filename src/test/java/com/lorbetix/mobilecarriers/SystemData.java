/*
 * install() must run before any query. It creates a new in-memory database in the static db field,
 * builds the four tables, and registers one provider instance for each of three authorities, all
 * reading that same database. Tests then add rows, either through contact() or directly with
 * db.execSQL. Each query is answered from the table named by the URI's first path segment, except
 * phone lookups, and inserts, updates and deletes through the provider change nothing.
 */
package com.lorbetix.mobilecarriers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Stands for the system's contacts, call log and SMS providers: one in-memory table per path
 * (data, raw_contacts, calls, inbox) answering the queries the screens make.
 */
public class SystemData extends ContentProvider {
    /**
     * Static, so every registered instance and the tests share it; each install() replaces it with
     * an empty database.
     */
    static SQLiteDatabase db;

    static void install() {
        // A null path gives an in-memory database that is discarded with the instance.
        db = SQLiteDatabase.create(null);
        // The defaults let contact() insert only four columns while each row still has the phone
        // mimetype and has_phone_number 1.
        db.execSQL("create table data(contact_id, raw_contact_id, display_name, data1, data2 default 2, data3,"
                + " mimetype default 'vnd.android.cursor.item/phone_v2', has_phone_number default 1, sort_key_alt)");
        db.execSQL("create table raw_contacts(_id, account_type)");
        db.execSQL("create table calls(number, type, date, countryiso default 'RU', subscription_id)");
        // An integer primary key makes _id the rowid, so inserts that leave it out get ascending
        // ids.
        db.execSQL("create table inbox(_id integer primary key, address, date, body)");
        for (String authority : new String[]{"com.android.contacts", "call_log", "sms"}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            // Each create call makes a separate provider instance registered under one authority.
            // All of them work against the db field above.
            Robolectric.buildContentProvider(SystemData.class).create(info);
        }
    }

    static void contact(long id, String account, String name, String number) {
        // The raw contact id is the contact id plus 10, so contact 1 links data row raw_contact_id
        // 11 to raw_contacts row 11 with its account type.
        db.execSQL("insert into raw_contacts values(?,?)", new Object[]{id + 10, account});
        db.execSQL("insert into data(contact_id, raw_contact_id, display_name, data1) values(?,?,?,?)",
                new Object[]{id, id + 10, name, number});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("phone_lookup")) {
            // Ignores the caller's projection and returns _id, number and display_name. It matches
            // only when data1 equals the last path segment exactly, so a number stored in another
            // format is not found.
            return db.rawQuery("select contact_id _id, data1 number, display_name from data where data1 = ?",
                    new String[]{uri.getLastPathSegment()});
        }
        // The projection, selection, arguments and sort order go straight to SQLite, with no
        // grouping.
        return db.query(table, projection, selection, args, null, null, sort);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
