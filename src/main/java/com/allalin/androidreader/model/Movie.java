/*
 * Reads a movie element from JSON, keeping its placement in page units for the scaled getters, and
 * defines the option strings an Action may carry.
 */
package com.allalin.androidreader.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Movie {

    public static final String START = "start";
    public static final String PLAY = "play";
    public static final String PAUSE = "pause";
    public static final String STOP = "stop";
    public static final String RESUME = "resume";

    private int id;
    private double x, y, w, h;
    private String url;
    private boolean autoplay;

    /**
     * id, position, size and url are required and throw JSONException when missing; autoplay is
     * false when absent.
     */
    public Movie(JSONObject o) throws JSONException {
        id = o.getInt("id");
        x = o.getDouble("x");
        y = o.getDouble("y");
        w = o.getDouble("w");
        h = o.getDouble("h");
        url = o.getString("url");
        autoplay = o.optBoolean("autoplay");
    }

    public int getId() { return id; }
    public String getUrl() { return url; }
    public boolean isAutoplay() { return autoplay; }
    /**
     * Each scaled getter rounds the value times ReaderApplication.scale through Page.scaled.
     */
    public int getScaledX() { return Page.scaled(x); }
    public int getScaledY() { return Page.scaled(y); }
    public int getScaledW() { return Page.scaled(w); }
    public int getScaledH() { return Page.scaled(h); }
}
