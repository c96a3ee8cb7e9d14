/*
 * Creates and versions the local SQLite database that holds analytics page views and reading
 * sessions until they are sent. New rows start at status 0 through the column default. sessionId
 * is unique in the session table, so a second row with the same session id is rejected.
 */
package com.allalin.kiosk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The analytics database: page views and reading sessions, each with a status (0 = unsent,
 * 1 = sent, 2 = being sent).
 */
public class TMDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tmanalytics.db";
    /**
     * Raising this number makes existing installs run onUpgrade the next time the database is
     * opened.
     */
    private static final int DATABASE_VERSION = 1;

    public TMDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TMAnalyticsView (_id INTEGER PRIMARY KEY AUTOINCREMENT, sessionId TEXT, "
                + "type TEXT, issueId TEXT, name TEXT, page INTEGER, orientation TEXT, userId TEXT, "
                + "timestamp INTEGER, status INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE TMAnalyticsSession (_id INTEGER PRIMARY KEY AUTOINCREMENT, sessionId TEXT UNIQUE, "
                + "issueId TEXT, userId TEXT, startTime INTEGER, endTime INTEGER, "
                + "status INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them empty, so rows not yet sent are
        // lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS TMAnalyticsView");
        db.execSQL("DROP TABLE IF EXISTS TMAnalyticsSession");
        onCreate(db);
    }
}
