/*
 * Loads assets/settings.plist once into a map from key to text and exposes its entries through
 * named getters. getProperties walks the XML start tags and pairs each key with the value tag that
 * follows it. true and false are stored as their tag name, and strings and numbers as their text.
 * A missing key reads as null, or as false for a boolean.
 */
package com.allalin.androidreader.extra;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.staticlib.TwixlPublisherAPI;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings: the dict of assets/settings.plist, read once. Each getter names its key.
 */
public class PlistProperties {

    /**
     * Set only after a full parse; until then each call parses the file again.
     */
    private static Map<String, String> properties;

    /**
     * Synchronized, so two threads never parse at the same time.
     */
    private static synchronized Map<String, String> getProperties() {
        if (properties == null) {
            Map<String, String> dict = new HashMap<>();
            try {
                InputStream is = ReaderApplication.getAppContext().getAssets().open("settings.plist");
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                String key = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) continue;
                    String tag = parser.getName();
                    // A new key replaces one that is still waiting for a value.
                    if (tag.equals("key")) {
                        key = parser.nextText();
                    } else if (key != null && (tag.equals("true") || tag.equals("false"))) {
                        // A true or false tag has no text, so its name is the value: key DebugMode
                        // followed by a true tag stores DebugMode = "true".
                        dict.put(key, tag);
                        key = null;
                    } else if (key != null && (tag.equals("string") || tag.equals("integer") || tag.equals("real"))) {
                        dict.put(key, parser.nextText());
                        key = null;
                    }
                }
                is.close();
                properties = dict;
            } catch (Exception e) {
                TMLog.e(PlistProperties.class, "Could not read settings.plist", e);
                // The entries read before the failure are returned but not kept, so the next call
                // tries the file again.
                return dict;
            }
        }
        return properties;
    }

    private static String get(String key) {
        return getProperties().get(key);
    }

    private static boolean getBoolean(String key) {
        // Only the text "true" counts; a missing key or a false tag gives false.
        return "true".equals(get(key));
    }

    public static String getServerUrl() { return get("ServerUrl"); }

    public static String getAppKey() { return get("AppKey"); }

    public static String getTwixlUuid() { return get("AppUuid"); }

    public static String getEntitlementsUrl() { return get("EntitlementsUrl"); }

    public static String getEntitlementsUrlStyle() { return get("EntitlementsUrlStyle"); }

    public static boolean isEntitlementsRequired() { return getBoolean("EntitlementsRequired"); }

    public static String getNavigationBarBackgroundColor() { return get("NavigationBarBackgroundColor"); }

    public static String getNavigationBarForegroundColor() { return get("NavigationBarForegroundColor"); }

    public static String getStoreTextColor() { return get("StoreTextColor"); }

    public static boolean showInteractiveElements() { return getBoolean("ShowInteractiveElements"); }

    public static boolean isDebugMode() { return getBoolean("DebugMode"); }

    public static String getPushToken() { return get("PushToken"); }

    /**
     * The versionName from the app's package info, not from the plist; "" when the package is not
     * found.
     */
    public static String getAppVersion() {
        Context c = ReaderApplication.getAppContext();
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TMLog.e(PlistProperties.class, "No package info", e);
            return "";
        }
    }

    /**
     * These come from TwixlPublisherAPI constants, not from plist entries.
     */
    public static String getTwixlPublisherVersion() { return TwixlPublisherAPI.VERSION; }

    public static String getTwixlPublisherBuild() { return TwixlPublisherAPI.BUILD; }
}
