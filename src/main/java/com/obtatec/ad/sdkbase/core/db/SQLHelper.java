/*
 * Opens the app's SQLite database at version 2 and creates two tables: trackers, which holds a URL
 * with its last request time, and eroChache, which holds message text. Any version change runs
 * onUpgrade, which drops and recreates both tables, so stored rows are discarded rather than
 * migrated.
 */
package com.obtatec.ad.sdkbase.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "gionee_ad.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * The "if not exists" clause lets onCreate and onUpgrade share the same statements.
     */
    private static final String CREAT_TRACKERS_TABLE = "create table if not exists trackers( _id integer primary key autoincrement, url text not null , last_reque_time text not null );";
    private static final String CREAT_ERO_CHACHE_TABLE = "create table if not exists eroChache( _id integer primary key autoincrement, ero_msg text not null);";

    public SQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREAT_TRACKERS_TABLE);
        db.execSQL(CREAT_ERO_CHACHE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS trackers");
        db.execSQL("DROP TABLE IF EXISTS eroChache");
        db.execSQL(CREAT_TRACKERS_TABLE);
        db.execSQL(CREAT_ERO_CHACHE_TABLE);
    }
}
