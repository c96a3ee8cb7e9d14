/*
 * Reads a sound element. Only url is required, and placement defaults to 0, so a sound without a
 * box scales to a zero-size area at the origin.
 */
package com.allalin.androidreader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sound; "auto" sounds start when the page shows, "delay" ms later.
 */
public class Sound {

    private double x, y, w, h;
    private String url;
    private boolean auto;
    private int delay;

    public Sound(JSONObject o) throws JSONException {
        x = o.optDouble("x", 0);
        y = o.optDouble("y", 0);
        w = o.optDouble("w", 0);
        h = o.optDouble("h", 0);
        url = o.getString("url");
        auto = o.optBoolean("auto");
        // When absent, auto falls back to false and delay to 0.
        delay = o.optInt("delay");
    }

    public String getUrl() { return url; }
    public boolean isAuto() { return auto; }
    public int getDelay() { return delay; }
    public int getScaledX() { return Page.scaled(x); }
    public int getScaledY() { return Page.scaled(y); }
    public int getScaledW() { return Page.scaled(w); }
    public int getScaledH() { return Page.scaled(h); }
}
