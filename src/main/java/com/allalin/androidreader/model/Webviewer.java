/*
 * Reads a web viewer element; all four placement values and url are required, so a missing one
 * throws JSONException. Unlike the other elements, it exposes only raw page-unit coordinates and
 * has no scaled getters.
 */
package com.allalin.androidreader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web viewer: a web page, a page of the publication's folder, or a ".pdf" shown in a PDF view.
 */
public class Webviewer {

    private double x, y, w, h;
    private String url;

    public Webviewer(JSONObject o) throws JSONException {
        x = o.getDouble("x");
        y = o.getDouble("y");
        w = o.getDouble("w");
        h = o.getDouble("h");
        url = o.getString("url");
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getW() { return w; }
    public double getH() { return h; }
    public String getUrl() { return url; }
}
