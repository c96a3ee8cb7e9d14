/*
 * Parses one page from JSON into its image name, its size and per-kind lists of elements, each
 * built by its own class's JSON constructor. Scrollables and multistates build pages of their own,
 * so parsing recurses through nested content. Every element converts its page-unit coordinates to
 * pixels through the shared scaled helper.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.ReaderApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page: its image ("full", a jpg/png or a ".pdf"), its size in page units and its elements.
 * The content of a scrollable and each state of a multistate are pages too.
 */
public class Page {

    private String number;
    private String full;
    private double width;
    private double height;
    private List<Movie> movies = new ArrayList<>();
    private List<Sound> sounds = new ArrayList<>();
    private List<Webviewer> webviewers = new ArrayList<>();
    private List<ImageSequence> imageSequences = new ArrayList<>();
    private List<Scrollable> scrollables = new ArrayList<>();
    private List<Multistate> multistates = new ArrayList<>();
    private List<TMButton> buttons = new ArrayList<>();

    /**
     * defaultNumber is used only when the JSON has no "number"; callers pass a running count or a
     * position. A missing "full" gives "" and a missing size gives 0 by 0.
     */
    public Page(JSONObject o, String defaultNumber) throws JSONException {
        number = o.optString("number", defaultNumber);
        full = o.optString("full", "");
        width = o.optDouble("width", 0);
        height = o.optDouble("height", 0);
        JSONArray a;
        // A missing array leaves its list empty, never null, while a malformed element throws and
        // abandons the whole page.
        if ((a = o.optJSONArray("movies")) != null) for (int i = 0; i < a.length(); i++) movies.add(new Movie(a.getJSONObject(i)));
        if ((a = o.optJSONArray("sounds")) != null) for (int i = 0; i < a.length(); i++) sounds.add(new Sound(a.getJSONObject(i)));
        if ((a = o.optJSONArray("webviewers")) != null) for (int i = 0; i < a.length(); i++) webviewers.add(new Webviewer(a.getJSONObject(i)));
        if ((a = o.optJSONArray("imagessequences")) != null) for (int i = 0; i < a.length(); i++) imageSequences.add(new ImageSequence(a.getJSONObject(i)));
        if ((a = o.optJSONArray("scrollables")) != null) for (int i = 0; i < a.length(); i++) scrollables.add(new Scrollable(a.getJSONObject(i)));
        if ((a = o.optJSONArray("multistates")) != null) for (int i = 0; i < a.length(); i++) multistates.add(new Multistate(a.getJSONObject(i)));
        if ((a = o.optJSONArray("buttons")) != null) for (int i = 0; i < a.length(); i++) buttons.add(new TMButton(a.getJSONObject(i)));
    }

    // page units to screen pixels
    static int scaled(double v) {
        // Rounds to the nearest pixel: 100.4 units at scale 2.0 gives 200.8, returned as 201. The
        // scale is read on every call, so results follow later changes to it.
        return (int) Math.round(v * ReaderApplication.scale);
    }

    public String getNumber() { return number; }
    public String getFull() { return full; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public List<Movie> getMovies() { return movies; }
    public List<Sound> getSounds() { return sounds; }
    public List<Webviewer> getWebviewers() { return webviewers; }
    public List<ImageSequence> getImageSequences() { return imageSequences; }
    public List<Scrollable> getScrollables() { return scrollables; }
    public List<Multistate> getMultistates() { return multistates; }
    public List<TMButton> getButtons() { return buttons; }
}
