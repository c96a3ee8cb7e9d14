/*
 * Reads a multistate element: its placement, its autoplay settings and an ordered list of state
 * pages built from the "states" array.
 */
package com.allalin.androidreader.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A multistate: states (pages, each with its image "full" and elements) shown one at a time;
 * autoplay steps through them every interval ms.
 */
public class Multistate {

    private int id;
    private double x, y, w, h;
    private boolean autoplay;
    private int interval;
    private List<Page> states = new ArrayList<>();

    public Multistate(JSONObject o) throws JSONException {
        id = o.getInt("id");
        x = o.getDouble("x");
        y = o.getDouble("y");
        w = o.getDouble("w");
        h = o.getDouble("h");
        autoplay = o.optBoolean("autoplay");
        interval = o.optInt("interval", 1000);
        JSONArray a = o.getJSONArray("states");
        // Each state gets its one-based position as its default page number, so the third state is
        // "3" unless it has its own "number". A malformed state aborts the whole multistate with
        // JSONException.
        for (int i = 0; i < a.length(); i++) states.add(new Page(a.getJSONObject(i), "" + (i + 1)));
    }

    public int getId() { return id; }
    public boolean isAutoplay() { return autoplay; }
    public int getInterval() { return interval; }
    /**
     * Returns the list itself, so changes made by a caller show up here.
     */
    public List<Page> getStates() { return states; }
    public int getScaledX() { return Page.scaled(x); }
    public int getScaledY() { return Page.scaled(y); }
    public int getScaledW() { return Page.scaled(w); }
    public int getScaledH() { return Page.scaled(h); }
}
