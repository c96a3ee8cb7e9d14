/*
 * Reads a scrollable element: its window in page units, its content image and size, the starting
 * offset, the zoom flag and a content page holding elements of its own.
 */
package com.allalin.androidreader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scrollable: a w x h window on a contentW x contentH content image ("file"), first showing
 * the content at contentX, contentY; the content may carry elements of its own ("content", a page).
 */
public class Scrollable {

    private double x, y, w, h;
    private double contentW, contentH, contentX, contentY;
    private String file;
    private boolean enableZooming;
    private Page content;

    public Scrollable(JSONObject o) throws JSONException {
        x = o.getDouble("x");
        y = o.getDouble("y");
        w = o.getDouble("w");
        h = o.getDouble("h");
        // The content size defaults to the window size, and the starting offset defaults to 0, 0.
        contentW = o.optDouble("contentW", w);
        contentH = o.optDouble("contentH", h);
        contentX = o.optDouble("contentX", 0);
        contentY = o.optDouble("contentY", 0);
        file = o.getString("file");
        enableZooming = o.optBoolean("enableZooming");
        JSONObject c = o.optJSONObject("content");
        // Without "content", an empty page is built, numbered "1", with image "", size 0 by 0 and
        // no elements, so getContent never returns null.
        content = new Page(c != null ? c : new JSONObject(), "1");
    }

    public boolean isEnableZooming() { return enableZooming; }
    /**
     * The unscaled getters return page units; only position and window size have scaled forms.
     */
    public double getW() { return w; }
    public double getH() { return h; }
    public double getContentW() { return contentW; }
    public double getContentH() { return contentH; }
    public double getContentX() { return contentX; }
    public double getContentY() { return contentY; }
    public String getFile() { return file; }
    public Page getContent() { return content; }
    public int getScaledX() { return Page.scaled(x); }
    public int getScaledY() { return Page.scaled(y); }
    public int getScaledW() { return Page.scaled(w); }
    public int getScaledH() { return Page.scaled(h); }
}
