/*
 * Small helpers: a color from a hex string and an opacity, and a plain GET request for OkHttp.
 */
package com.allalin.androidreader;

import android.graphics.Color;

import com.squareup.okhttp.Request;

public class Util {

    // "#RRGGBB" (the "#" may be left out) with the given opacity (0..1) as alpha
    public static int getColorFromStringWithOpacity(String color, double opacity) {
        int rgb = Color.parseColor(color.startsWith("#") ? color : "#" + color);
        // Alpha is opacity * 255 rounded: 0.5 gives 128 and 1 gives 255.
        return Color.argb((int) Math.round(opacity * 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    public static Request getRequest(String url) {
        return new Request.Builder().url(url).get().build();
    }
}
