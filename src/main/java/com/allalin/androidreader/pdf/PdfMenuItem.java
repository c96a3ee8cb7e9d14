/*
 * Immutable data for one PDF menu row: its title, whether it shows as selected, and its kind
 * string, which the adapter checks to decide whether the row is tappable.
 */
package com.allalin.androidreader.pdf;

// one row of the PDF menu: kind "toc" is an outline entry, "spacer" an empty row below them
public class PdfMenuItem {

    private String title;
    private boolean selected;
    private String kind;

    public PdfMenuItem(String title, boolean selected, String kind) {
        this.title = title;
        this.selected = selected;
        this.kind = kind;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getKind() {
        return kind;
    }
}
