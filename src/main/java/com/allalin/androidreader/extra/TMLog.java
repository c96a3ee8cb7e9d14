/*
 * Writes each log line to logcat and, when the app context and its external files directory are
 * available, appends the same line to a log file there with a timestamp and a priority letter. The
 * public methods only choose the priority and build the message text. All of them go through the
 * synchronized write, which opens, appends to and closes the file on every call, so no file handle
 * is kept between calls and lines from several threads are never interleaved.
 */
package com.allalin.androidreader.extra;

import android.content.Context;
import android.util.Log;

import com.allalin.androidreader.ReaderApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and appends every line to getExternalFilesDir(null)/twixl-publisher.log, the file a
 * problem report sends.
 */
public class TMLog {

    private static final String LOG_FILE = "twixl-publisher.log";

    public static void ed(Class<?> c, String msg) {
        write(Log.DEBUG, c, msg);
    }

    public static void d(Class<?> c, String msg) {
        write(Log.DEBUG, c, msg);
    }

    public static void i(Class<?> c, String msg) {
        write(Log.INFO, c, msg);
    }

    /**
     * A JSONObject is pretty-printed with a two-space indent, and that call is what can throw
     * JSONException; any other object, null included, goes through String.valueOf.
     */
    public static void i(Class<?> c, String msg, Object o) throws JSONException {
        write(Log.INFO, c, msg + " " + (o instanceof JSONObject ? ((JSONObject) o).toString(2) : String.valueOf(o)));
    }

    public static void e(Class<?> c, String msg) {
        write(Log.ERROR, c, msg);
    }

    public static void e(Class<?> c, Throwable t) {
        write(Log.ERROR, c, Log.getStackTraceString(t));
    }

    public static void e(Class<?> c, String msg, Throwable t) {
        write(Log.ERROR, c, msg + "\n" + Log.getStackTraceString(t));
    }

    /**
     * Logs the free and total space of the app's storage.
     */
    public static void diskUsage() {
        Context ctx = ReaderApplication.getAppContext();
        if (ctx == null) return;
        File dir = ctx.getFilesDir();
        // Integer division truncates to whole mebibytes: 5,000,000,000 usable bytes shows as 4768.
        i(TMLog.class, "Disk usage: " + (dir.getUsableSpace() / (1024 * 1024)) + " MB free of "
                + (dir.getTotalSpace() / (1024 * 1024)) + " MB");
    }

    private static synchronized void write(int priority, Class<?> c, String msg) {
        // Anonymous classes have an empty simple name, so they fall back to the full binary name
        // as the tag.
        String tag = c.getSimpleName().isEmpty() ? c.getName() : c.getSimpleName();
        Log.println(priority, tag, msg);
        Context ctx = ReaderApplication.getAppContext();
        // With no context, or with external storage unavailable, the line still reaches logcat;
        // only the file append is skipped.
        File dir = ctx == null ? null : ctx.getExternalFilesDir(null);
        if (dir == null) return;
        try {
            FileWriter w = new FileWriter(new File(dir, LOG_FILE), true);
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg + "\n");
            w.close();
        } catch (Exception e) {
            Log.e("TMLog", "Cannot write the log file: " + e);
        }
    }
}
