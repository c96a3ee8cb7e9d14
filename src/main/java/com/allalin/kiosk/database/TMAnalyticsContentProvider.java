/*
 * Exposes two SQLite tables of analytics records, TMAnalyticsView and TMAnalyticsSession, through
 * Android's ContentProvider interface. init must run with the package name before any query,
 * insert, update, delete or getType call, because it builds the authority, CONTENT_URI and the
 * static uriMatcher those methods switch on. onCreate opens one writable database that every
 * method reuses. Rows carry a status column: the "unsend" paths read status 0 on query, while
 * update and delete take the status value from selectionArgs.
 */
package com.allalin.kiosk.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.allalin.androidreader.extra.TMLog;

public class TMAnalyticsContentProvider extends ContentProvider {
    public static final String TAG = "com.allalin.kiosk." + TMAnalyticsContentProvider.class.getSimpleName();
    public static final String VIEW_UNSEND_ALL_PATH = "view/unsend/all";
    public static final String SESSION_UNSEND_ALL_PATH = "session/unsend/all";

    public static final String SESSION_ADD_PATH = "session/add";
    public static final String SESSION_UPDATE_PATH = "session/update";
    public static final String VIEW_ADD_PATH = "view/add";
    // uri matcher
    private static final int ALL_UNSEND_VIEWS = 1;
    private static final int ALL_UNSEND_SESSIONS = 2;
    private static final int SINGLE_VIEW = 3;
    private static final int SINGLE_SESSION_ADD = 4;
    private static final int SINGLE_SESSION_UPDATE = 5;

    /**
     * Static and set only in init, so all provider instances share it and it is null until init
     * runs.
     */
    private static UriMatcher uriMatcher;

    private static String PROVIDER_NAME;

    public static Uri CONTENT_URI;
    private SQLiteDatabase database;

    public TMAnalyticsContentProvider() {
    }

    @Override
    public boolean onCreate() {
        TMDatabaseHelper databaseHelper = new TMDatabaseHelper(getContext());
        database = databaseHelper.getWritableDatabase();

        return database != null;
    }

    public static void init(String inPackageName) {
        PROVIDER_NAME = inPackageName + ".database.TMAnalyticsContentProvider";
        CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/");

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, SESSION_UNSEND_ALL_PATH, ALL_UNSEND_SESSIONS);
        uriMatcher.addURI(PROVIDER_NAME, VIEW_UNSEND_ALL_PATH, ALL_UNSEND_VIEWS);
        uriMatcher.addURI(PROVIDER_NAME, SESSION_ADD_PATH, SINGLE_SESSION_ADD);
        uriMatcher.addURI(PROVIDER_NAME, SESSION_UPDATE_PATH + "/*", SINGLE_SESSION_UPDATE);
        uriMatcher.addURI(PROVIDER_NAME, VIEW_ADD_PATH, SINGLE_VIEW);
    }


    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Stays null for every URI other than the two unsend paths. Projection, selection and
        // sortOrder are ignored, so whole rows come back unsorted.
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case ALL_UNSEND_VIEWS:
                cursor = database.query("TMAnalyticsView", null, "status = 0", null, null, null, null);
                break;

            case ALL_UNSEND_SESSIONS:
                // A caller can ask for sessions of another status by passing it as the first
                // selection argument; views have no such option and always use status 0.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    cursor = database.query("TMAnalyticsSession", null, "status = ?", selectionArgs, null, null, null);
                } else {
                    cursor = database.query("TMAnalyticsSession", null, "status = 0", null, null, null, null);
                }
                break;
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String type;

        switch (uriMatcher.match(uri)) {
            case ALL_UNSEND_VIEWS:
                type = "vnd.android.cursor.dir/" + PROVIDER_NAME;
                break;

            case ALL_UNSEND_SESSIONS:
                type = "vnd.android.cursor.dir/" + PROVIDER_NAME;
                break;

            case SINGLE_VIEW:
                type = "vnd.android.cursor.item/" + PROVIDER_NAME;
                break;

            case SINGLE_SESSION_ADD:
                type = "vnd.android.cursor.item/" + PROVIDER_NAME;
                break;

            case SINGLE_SESSION_UPDATE:
                type = "vnd.android.cursor.item/" + PROVIDER_NAME;
                break;

            default:
                type = null;
        }

        return type;
    }


    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Insert errors are logged and not rethrown. The given uri is returned whatever the
        // outcome, not a URI for the new row, and an unmatched URI inserts nothing.
        switch (uriMatcher.match(uri)) {
            case SINGLE_VIEW:
                try {
                    database.insert("TMAnalyticsView", null, values);
                } catch (Exception e) {
                    TMLog.e(getClass(), "Exception while inserting a pageview into database");
                }
                break;

            case SINGLE_SESSION_ADD:
                try {
                    database.insert("TMAnalyticsSession", null, values);
                } catch (Exception e) {
                    TMLog.e(getClass(), "Exception while inserting a session into database: " + e);
                }
                break;

        }
        return uri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;

        switch (uriMatcher.match(uri)) {
            case ALL_UNSEND_VIEWS:
                // The selection string is ignored. selectionArgs supplies the value for the single
                // status placeholder, so {"1"} deletes the rows whose status is 1.
                rowsDeleted = database.delete("TMAnalyticsView", "status = ?", selectionArgs);
                break;

            case ALL_UNSEND_SESSIONS:
                rowsDeleted = database.delete("TMAnalyticsSession", "status = ?", selectionArgs);
                break;

            default:
                break;
        }

        if (rowsDeleted > 0) {
            TMLog.i(getClass(), "Rows deleted " + rowsDeleted);
        }
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int updatedRows = 0;

        switch (uriMatcher.match(uri)) {
            case ALL_UNSEND_VIEWS:
                // Uses the same status placeholder as delete: the values are written to every row
                // whose status equals the value in selectionArgs.
                updatedRows = database.update("TMAnalyticsView", values, "status = ?", selectionArgs);
                break;

            case ALL_UNSEND_SESSIONS:
                updatedRows = database.update("TMAnalyticsSession", values, "status = ?", selectionArgs);
                break;

            case SINGLE_SESSION_UPDATE:
                // Changes only the session whose sessionId equals the last URI segment; the
                // selection arguments are ignored in this case.
                updatedRows = database.update("TMAnalyticsSession", values, "sessionId = ?", new String[]{uri.getLastPathSegment()});
                break;

            default:
                break;

        }

        if (updatedRows > 0) {
            TMLog.i(getClass(), "Rows updated " + updatedRows);
        }

        return updatedRows;
    }

}
