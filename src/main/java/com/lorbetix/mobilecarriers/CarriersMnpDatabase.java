/*
 * Manages the mnpdb database. On construction it opens an existing file through the helper, or
 * copies a prebuilt file from the assets when none can be opened, and then closes it. Schema
 * version 6 drives onUpgrade, which adds the log_block and unmigrated_numbers tables to older
 * files. Those table layouts match ColsLogBlock and ColumnsCheckedUnmigratedNumbers in
 * CarriersDescriptor.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

class CarriersMnpDatabase extends SQLiteOpenHelper {
    private static String DB_NAME = "mnpdb";
    private static final int DATABASE_VERSION = 6;
    private static String FULL_PATH = "";
    private final Context myContext;

    private static final String DATABASE_CREATE_TABLE_BLOCK =
            "create table log_block(_id integer primary key autoincrement not null, " +
                    "date text not null, number text not null, contact_name text)";

    private static final String DATABASE_CREATE_TABLE_CHECKED_UNMIGRATED_NUMBERS =
            "create table unmigrated_numbers(_id integer primary key autoincrement not null, " +
                    "number text not null, date text not null)";

    /**
     * An IOException from createDataBase is ignored, but a failed copy is thrown as an Error and
     * leaves the constructor.
     */
    CarriersMnpDatabase(Context context) throws SQLException {
        super(context, DB_NAME, null, DATABASE_VERSION);
        myContext = context;
        FULL_PATH = myContext.getDatabasePath(DB_NAME).getPath();
        try {
            createDataBase();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    private void createDataBase() throws IOException {
        // Opening an existing file for writing lets the helper run onUpgrade when the file's
        // stored version is below 6.
        if (checkDataBase()) getWritableDatabase();
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // Creates the file and its folder through the helper; copyDataBase then overwrites
            // that file at FULL_PATH with the asset.
            this.getReadableDatabase();
            try {
                copyDataBase();

            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
        this.close();
    }

    /**
     * Any SQLiteException on open, such as a missing file, counts as absent; a database that does
     * open is closed straight away.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(FULL_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            // database doesn't exist yet.
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    private void copyDataBase() throws IOException {
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        OutputStream myOutput = new FileOutputStream(FULL_PATH);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are keyed on oldVersion, so every later step runs in order. From version 3 both
        // tables are created; from versions 4 and 5, only unmigrated_numbers.
        if (oldVersion < 4) {
            // Plain CREATE TABLE, so this step assumes the table is not yet in the file.
            db.execSQL(DATABASE_CREATE_TABLE_BLOCK);
        }
        if (oldVersion < 6) {
            db.execSQL(DATABASE_CREATE_TABLE_CHECKED_UNMIGRATED_NUMBERS);
        }
    }

    @Override
    public synchronized void close() {
        super.close();

    }
}
