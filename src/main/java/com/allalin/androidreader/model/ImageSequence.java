/*
 * Holds the placement and playback settings of an image sequence read from JSON. Position and size
 * stay in page units, and the scaled getters turn them into pixels through Page.scaled.
 */
package com.allalin.androidreader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image sequence: frames basepath_000.format to basepath_(count-1).format, played every
 * interval ms (after delay ms) when autoPlay, or scrubbed by swiping when allowSwiping.
 */
public class ImageSequence {

    private double x, y, w, h;
    private String basepath;
    private String format;
    private int count;
    private boolean loop, autoPlay, allowSwiping, tapPlayPause, reverse;
    private long interval, delay;
    private String analyticsName;

    /**
     * Only x, y, w, h, basepath and count are required. The rest take defaults: format "png",
     * swiping on, interval 100 ms, delay 0, the other flags false, and the analytics name falls
     * back to basepath.
     */
    public ImageSequence(JSONObject o) throws JSONException {
        x = o.getDouble("x");
        y = o.getDouble("y");
        w = o.getDouble("w");
        h = o.getDouble("h");
        basepath = o.getString("basepath");
        format = o.optString("format", "png");
        count = o.getInt("count");
        loop = o.optBoolean("loop");
        autoPlay = o.optBoolean("autoPlay");
        allowSwiping = o.optBoolean("allowSwiping", true);
        tapPlayPause = o.optBoolean("tapPlayPause");
        reverse = o.optBoolean("reverse");
        interval = o.optLong("interval", 100);
        delay = o.optLong("delay");
        analyticsName = o.optString("analyticsName", basepath);
    }

    /**
     * Frames are numbered with three digits, so basepath "seq" and format "jpg" give
     * "seq_000.jpg".
     */
    public String getFirstImageUrl() { return basepath + "_000." + format; }
    public String getBasepath() { return basepath; }
    public String getFormat() { return format; }
    public int getCount() { return count; }
    public boolean isLoop() { return loop; }
    public boolean isAutoPlay() { return autoPlay; }
    public boolean isAllowSwiping() { return allowSwiping; }
    public boolean isTapPlayPause() { return tapPlayPause; }
    public boolean isReverse() { return reverse; }
    public long getInterval() { return interval; }
    public long getDelay() { return delay; }
    public String getAnalyticsName() { return analyticsName; }
    /**
     * Unscaled width in page units, unlike the scaled getters below.
     */
    public double getW() { return w; }
    public int getScaledX() { return Page.scaled(x); }
    public int getScaledY() { return Page.scaled(y); }
    public int getScaledW() { return Page.scaled(w); }
    public int getScaledH() { return Page.scaled(h); }
}
