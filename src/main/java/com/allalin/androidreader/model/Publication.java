/*
 * Parses the publication description into articles of pages and the publication's size.
 */
package com.allalin.androidreader.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The publication description ("publication.json" at the publication folder's root):
 * {"width": 768, "height": 1024, "articles": [{"pages": [page, ...]}, ...]}.
 * Articles sit side by side; an article's pages are read top to bottom.
 */
public class Publication {

    public enum Type { kiosk, magazine }

    private double width;
    private double height;
    private List<List<Page>> articles = new ArrayList<>();

    public Publication(JSONObject o) throws JSONException {
        JSONArray a = o.getJSONArray("articles");
        // Page numbers run on across articles: articles of three and two pages give "1" to "3" and
        // then "4" and "5".
        int number = 1;
        for (int i = 0; i < a.length(); i++) {
            JSONArray pages = a.getJSONObject(i).getJSONArray("pages");
            List<Page> article = new ArrayList<>();
            for (int j = 0; j < pages.length(); j++) {
                article.add(new Page(pages.getJSONObject(j), "" + number++));
            }
            articles.add(article);
        }
        // The first article's first page must exist; with no articles, or an empty first article,
        // this get throws IndexOutOfBoundsException. That page's size is the fallback when the top
        // level gives no width or height.
        Page first = articles.get(0).get(0);
        width = o.optDouble("width", first.getWidth());
        height = o.optDouble("height", first.getHeight());
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public List<List<Page>> getArticles() { return articles; }
}
