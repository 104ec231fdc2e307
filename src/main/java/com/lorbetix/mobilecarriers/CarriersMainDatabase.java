/*
 * Provides a SQLite helper over a database that ships ready-made in the app's assets rather than
 * being built with SQL. On construction it copies that asset into the app's database folder when
 * the file is missing. If the version recorded in SharedPreferences is lower than
 * DATABASE_VERSION, it first deletes the file and then copies it again. The recorded version is
 * written only after a full copy. onCreate and onUpgrade stay empty because the schema comes with
 * the copied file.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CarriersMainDatabase extends SQLiteOpenHelper {
    private static String DATABASE_NAME = "";
    private static SharedPreferences prefs;
    static final int DATABASE_VERSION = 54;
    private final Context mContext;

    /**
     * DATABASE_NAME and prefs must be set before initialize runs, since its checks and the copy
     * read both; they are static, so each new instance overwrites them.
     */
    CarriersMainDatabase(Context context) {
        super(context, context.getResources().getString(R.string.database_name), null, DATABASE_VERSION);
        prefs = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        DATABASE_NAME = context.getResources().getString(R.string.database_name);
        mContext = context;
        initialize();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void initialize() {
        if (databaseExists()) {
            // A missing preference defaults to DATABASE_VERSION and so never forces a delete; with
            // 53 stored and 54 here, the file is deleted and copied again below.
            if (DATABASE_VERSION > prefs.getInt(mContext.getString(R.string.VER_DB), DATABASE_VERSION))
                mContext.getDatabasePath(DATABASE_NAME).delete();
        }

        if (!databaseExists()) {
            createDatabase();
        }
    }

    /**
     * Проверка, существует ли база данных
     *
     * @return - true, если база данных существует
     */
    private boolean databaseExists() {
        File dbFile = mContext.getDatabasePath(DATABASE_NAME);
        return dbFile.exists();
    }

    /**
     * Копирует базу из папки assets вместо локальной БД
     * Вызывается только если система не видит базу
     */
    private void createDatabase() {
        String parentPath = mContext.getDatabasePath(DATABASE_NAME).getParent();
        String path = mContext.getDatabasePath(DATABASE_NAME).getPath();

        File file = new File(parentPath);
        if (!file.exists()) {
            // mkdir creates only one level, so the copy is skipped when the folder above it is
            // also missing.
            if (!file.mkdir()) {
                //TODO: получить записи ошибок
                return;
            }
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = mContext.getAssets().open(DATABASE_NAME);
            outputStream = new FileOutputStream(path);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();

            // Recorded only once the whole file is written, so a failed copy never marks the file
            // as current.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt(mContext.getString(R.string.VER_DB), DATABASE_VERSION);
            ed.apply();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is removed, so the next start copies the file again.
            new File(path).delete();
            //TODO: получить записи ошибок
        } finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                //TODO: получить записи ошибок
            }
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    //TODO: получить записи ошибок
                }
        }
    }
}
