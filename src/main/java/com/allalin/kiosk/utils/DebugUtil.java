/*
 * Reports whether debug mode is on by reading the debug flag in the app's settings; the store uses
 * it to decide whether to show the debug menu entry.
 */
package com.allalin.kiosk.utils;

import com.allalin.androidreader.extra.PlistProperties;

/**
 * Debug mode comes from the settings' debug flag.
 */
public class DebugUtil {

    public static boolean isDebugMode() {
        return PlistProperties.isDebugMode();
    }
}
