/*
 * Builds entitlement-page URLs from the configured base URL by appending query parameters in a
 * fixed order: do, then style when one is set, then the optional key. For example, action "login",
 * style "dark", key "token" and a null value append do=login&style=dark&token= after any query the
 * base URL already has.
 */
package com.allalin.kiosk.entitlements;

import android.content.Context;
import android.net.Uri;

import com.allalin.androidreader.extra.PlistProperties;

/**
 * Builds the entitlements URLs: the settings' entitlements URL with the action as "do", the style
 * and an optional extra key and value, all url-encoded.
 */
public class EntitlementsUtil {

    public static String urlForAction(String action, Context context) {
        return urlForAction(action, null, null, context);
    }

    public static String urlForAction(String action, String key, String value, Context context) {
        Uri.Builder builder = Uri.parse(PlistProperties.getEntitlementsUrl()).buildUpon()
                .appendQueryParameter("do", action);
        String style = PlistProperties.getEntitlementsUrlStyle();
        if (style != null && !style.isEmpty()) {
            builder.appendQueryParameter("style", style);
        }
        // A null key adds nothing, while a key with a null value is added with an empty value.
        if (key != null) {
            builder.appendQueryParameter(key, value == null ? "" : value);
        }
        return builder.build().toString();
    }
}
