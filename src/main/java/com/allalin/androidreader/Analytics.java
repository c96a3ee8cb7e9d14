/*
 * Stores reading events as rows in a content provider and uploads them in batches. Static state
 * ties the calls together: onPdfStart opens a session id that every view recorded before onPdfStop
 * carries. The user id set at sign-in is copied into each row when the row is written, so later
 * sign-ins do not change rows already stored. Uploads run when the reader opens (initAnalytics)
 * and after each session closes. All writes go through ReaderApplication's context, so the
 * application must have been created first.
 */
package com.allalin.androidreader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.analytics.AnalyticsApiCall;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Records page views and reading sessions through TMAnalyticsContentProvider and sends the unsent
 * ones in one body through AnalyticsApiCall. Rows being sent have status 2; they become sent (1)
 * when the post succeeds and unsent (0) again when it fails.
 */
public class Analytics {

    /**
     * Set by onPdfStart and cleared by onPdfStop; while it is null, views are stored with a null
     * session id.
     */
    private static String sessionId;
    /**
     * Empty while signed out; never null, because signout restores "" rather than null.
     */
    private static String userId = "";

    public static void initAnalytics(Context context) {
        send(context.getApplicationContext());
    }

    public static void trackPdfPageView(String issueId, int page, boolean portrait, String pdfName) {
        ContentValues v = view("pdfpage", issueId, pdfName);
        v.put("page", page);
        v.put("orientation", portrait ? "portrait" : "landscape");
        insert(TMAnalyticsContentProvider.VIEW_ADD_PATH, v);
    }

    public static void trackPageView(boolean isPage, String[] path) {
        insert(TMAnalyticsContentProvider.VIEW_ADD_PATH, view(isPage ? "page" : "event", null, TextUtils.join("/", path)));
    }

    public static void onPdfStart(String issueId) {
        sessionId = UUID.randomUUID().toString();
        ContentValues v = new ContentValues();
        v.put("sessionId", sessionId);
        v.put("issueId", issueId);
        v.put("userId", userId);
        v.put("startTime", System.currentTimeMillis());
        v.put("status", 0);
        insert(TMAnalyticsContentProvider.SESSION_ADD_PATH, v);
    }

    public static void onPdfStop(String issueId) {
        // Without an open session there is no row to close, and nothing is sent.
        if (sessionId == null) return;
        ContentValues v = new ContentValues();
        v.put("endTime", System.currentTimeMillis());
        // Setting endTime is what makes the session eligible for rows(), so the send that follows
        // includes the session just closed.
        resolver().update(uri(TMAnalyticsContentProvider.SESSION_UPDATE_PATH + "/" + sessionId), v, null, null);
        sessionId = null;
        send(ReaderApplication.getAppContext());
    }

    public static void signinWithUserID(String token) {
        userId = token;
    }

    public static void signout() {
        userId = "";
    }

    private static ContentValues view(String type, String issueId, String name) {
        ContentValues v = new ContentValues();
        v.put("sessionId", sessionId);
        v.put("type", type);
        v.put("issueId", issueId);
        v.put("name", name);
        v.put("userId", userId);
        v.put("timestamp", System.currentTimeMillis());
        v.put("status", 0);
        return v;
    }

    private static ContentResolver resolver() {
        return ReaderApplication.getAppContext().getContentResolver();
    }

    private static Uri uri(String path) {
        return Uri.parse(TMAnalyticsContentProvider.CONTENT_URI + path);
    }

    private static void insert(String path, ContentValues v) {
        resolver().insert(uri(path), v);
    }

    private static ContentValues status(int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        return v;
    }

    /**
     * With closedSessions null, every row becomes one JSON object. With a list, rows lacking
     * endTime are skipped, so open sessions wait for a later send, and the ids of the kept rows
     * are collected so that only those get marked. _id, status and null columns are left out;
     * integer columns go out as numbers and everything else as strings.
     */
    private static JSONArray rows(Cursor c, List<String> closedSessions) throws Exception {
        JSONArray rows = new JSONArray();
        while (c.moveToNext()) {
            if (closedSessions != null) {
                if (c.isNull(c.getColumnIndex("endTime"))) continue;
                closedSessions.add(c.getString(c.getColumnIndex("sessionId")));
            }
            JSONObject o = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                String name = c.getColumnName(i);
                if (name.equals("_id") || name.equals("status") || c.isNull(i)) continue;
                o.put(name, c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i));
            }
            rows.put(o);
        }
        c.close();
        return rows;
    }

    /**
     * Sends the unsent views and the finished unsent sessions.
     */
    private static void send(Context context) {
        final ContentResolver r = context.getContentResolver();
        final String[] sendingStatus = {"2"};
        JSONObject body = new JSONObject();
        try {
            List<String> sessionIds = new ArrayList<>();
            JSONArray views = rows(r.query(uri(TMAnalyticsContentProvider.VIEW_UNSEND_ALL_PATH), null, null, null, null), null);
            JSONArray sessions = rows(r.query(uri(TMAnalyticsContentProvider.SESSION_UNSEND_ALL_PATH), null, null, new String[]{"0"}, null), sessionIds);
            // Nothing pending means no request is made and no status changes.
            if (views.length() == 0 && sessions.length() == 0) return;
            body.put("uuid", DeviceUtil.getUUID(context));
            body.put("views", views);
            body.put("sessions", sessions);
            // Rows are marked only after the body is fully built, so an exception while reading
            // leaves them at status 0 to be picked up next time.
            r.update(uri(TMAnalyticsContentProvider.VIEW_UNSEND_ALL_PATH), status(2), null, new String[]{"0"});
            // Sessions are marked one by one by id, so still-open sessions that rows() skipped
            // keep status 0.
            for (String id : sessionIds) {
                r.update(uri(TMAnalyticsContentProvider.SESSION_UPDATE_PATH + "/" + id), status(2), null, null);
            }
        } catch (Exception e) {
            TMLog.e(Analytics.class, "Could not read the analytics events", e);
            return;
        }
        new AnalyticsApiCall(context) {
            @Override
            protected void onPostExecute(Boolean success) {
                TMLog.i(Analytics.class, "Analytics sent: " + success);
                // On failure the batch returns to 0 and is retried by the next send. The "2"
                // argument limits the update to this batch, so views recorded during the request
                // keep status 0.
                ContentValues done = status(success ? 1 : 0);
                r.update(uri(TMAnalyticsContentProvider.VIEW_UNSEND_ALL_PATH), done, null, sendingStatus);
                r.update(uri(TMAnalyticsContentProvider.SESSION_UNSEND_ALL_PATH), done, null, sendingStatus);
            }
        }.execute(body.toString());
    }
}
