/*
 * Reads a button element and keeps one piece of mutable state: which of its two images is showing.
 * toggle flips it, reset returns to the normal image, and normalIsVisible reports it.
 */
package com.allalin.androidreader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button: its normal image, the image shown after a tap ("click", may be empty) and an
 * optional movie action ("action": {"movie": id, "option": "play"}).
 */
public class TMButton {

    private double x, y, w, h;
    private String normal;
    private String click;
    private Action action;
    private boolean normalVisible = true;

    public TMButton(JSONObject o) throws JSONException {
        x = o.getDouble("x");
        y = o.getDouble("y");
        w = o.getDouble("w");
        h = o.getDouble("h");
        // Missing image names become empty strings, never null.
        normal = o.optString("normal", "");
        click = o.optString("click", "");
        JSONObject a = o.optJSONObject("action");
        // action stays null when the JSON has none.
        if (a != null) action = new Action(a);
    }

    public void reset() { normalVisible = true; }
    public void toggle() { normalVisible = !normalVisible; }
    public boolean normalIsVisible() { return normalVisible; }

    public String getNormal() { return normal; }
    public String getClick() { return click; }
    public Action getAction() { return action; }
    /**
     * Truncates the page-unit size, so 99.8 gives 99, while the scaled getters round after
     * scaling.
     */
    public int getW() { return (int) w; }
    public int getH() { return (int) h; }
    public int getScaledX() { return Page.scaled(x); }
    public int getScaledY() { return Page.scaled(y); }
    public int getScaledW() { return Page.scaled(w); }
    public int getScaledH() { return Page.scaled(h); }
}
