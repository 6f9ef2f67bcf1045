/*
 * Creates the app's SQLite file on first open with a whitelist table and a key/value user_settings
 * table; the schema version is 1.
 */
package com.valbelia.sp.classesArtist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * アプリ内データベース (ホワイトリスト、ユーザ設定値)
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "widgetta.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after rows are deleted.
        db.execSQL("CREATE TABLE whitelist (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, type INTEGER)");
        // value must stay the second column: NpfApplication.getUserSettingValue reads index 1.
        db.execSQL("CREATE TABLE user_settings (key TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
