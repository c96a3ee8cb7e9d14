/*
 * Tells whether a string is an http or https URL, using Android's URLUtil.
 */
package com.allalin.androidreader.model;

import android.webkit.URLUtil;

public class TwixlElement {

    // true for an http or https url
    public static boolean isValidWebUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }
}
