/*
 * Shares state between the reader's classes through static fields. The context is captured in
 * onCreate, so getAppContext and the screen-size helpers return or use null before the application
 * is created. The layout fields are written by the reader activity and others, and reset() clears
 * them between publications.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.TypedValue;

import com.allalin.androidreader.model.Publication;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;

/**
 * Application class holding the reader's shared state: screen size, the page scale and offsets of
 * the open publication, and the reader activity showing it.
 */
public class ReaderApplication extends Application {

    /**
     * The application context, kept for static callers that have no context of their own.
     */
    private static Context context;

    // screen size in pixels
    public static float width;
    public static float height;
    // where the scaled page starts on the screen, and the page scale (screen pixels per page unit)
    public static float offsetX;
    public static float offsetY;
    public static float scale = 1f;

    public static TwixlReaderAndroidActivity readeractivity;
    public static Publication.Type appType = Publication.Type.kiosk;
    public static boolean isKindleFire;
    public static boolean lowMemoryDevice;
    public static String supportEmail = "";
    public static Activity previewTopActivity;

    // index of the page shown in the current article, kept by the reader activity
    static int currentPagePosition;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Matches the manufacturer name without regard to case.
        isKindleFire = android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon");
        // Runs at application start, before any activity can record analytics through the
        // provider.
        TMAnalyticsContentProvider.init(getPackageName());
    }

    public static Context getAppContext() {
        return context;
    }

    public static int getCurrentPagePosition() {
        return currentPagePosition;
    }

    public static int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context ctx) {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no status_bar_height resource.
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getActionBarHeight(Context ctx) {
        TypedValue tv = new TypedValue();
        // Returns 0 when the theme defines no action bar size; otherwise the dimension is
        // converted to pixels with the current display metrics.
        if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, ctx.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Forgets the layout of the publication that was open; the reader activity itself is kept so
     * that it can still be finished.
     */
    public static void reset() {
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
        currentPagePosition = 0;
        // lowMemoryDevice is cleared as well, so the next publication starts from the default.
        lowMemoryDevice = false;
    }
}
