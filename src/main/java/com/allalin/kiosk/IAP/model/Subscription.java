/*
 * Holds one subscription offer parsed from a JSON object. The id is required, while name,
 * description, price and duration fall back to empty text or zero. KioskActivity passes the
 * identifier to the purchase call.
 */
package com.allalin.kiosk.IAP.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One subscription duration of the content reply. An empty price means it cannot be bought.
 */
public class Subscription {

    private String identifier = "";
    private String name = "";
    private String description = "";
    private String price = "";
    private int duration;

    public Subscription() {
    }

    public Subscription(JSONObject json) throws JSONException {
        // getString throws JSONException when "id" is absent, so an entry without an id fails the
        // whole parse; the other fields use opt defaults instead.
        identifier = json.getString("id");
        name = json.optString("name", "");
        description = json.optString("description", "");
        price = json.optString("price", "");
        duration = json.optInt("duration", 0);
    }

    public String getIdentifier() {
        return identifier;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
