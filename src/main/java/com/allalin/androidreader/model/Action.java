/*
 * Reads a button's movie action from JSON: a movie number and an option string, both required, so
 * a missing key throws JSONException.
 */
package com.allalin.androidreader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a button does to a movie of its page: option is one of Movie.START, PLAY, PAUSE, STOP, RESUME.
 */
public class Action {

    private int movie;
    private String option;

    public Action(JSONObject o) throws JSONException {
        movie = o.getInt("movie");
        option = o.getString("option");
    }

    public int getMovie() { return movie; }
    public String getOption() { return option; }
}
