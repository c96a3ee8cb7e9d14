/*
 * Records analytics tags as info lines in the app log: tagEvent("Open", "id1") logs "tagEvent Open
 * product=id1". Nothing is sent anywhere.
 */
package com.allalin.kiosk.analytics;

import com.allalin.androidreader.extra.TMLog;

/**
 * The tagging service cannot be had here: tags are written to the log.
 */
public class LocalyticsHelper {

    public static void tagEvent(String name, String productId) {
        TMLog.i(LocalyticsHelper.class, "tagEvent " + name + " product=" + productId);
    }

    public static void tagScreen(String name) {
        TMLog.i(LocalyticsHelper.class, "tagScreen " + name);
    }
}
